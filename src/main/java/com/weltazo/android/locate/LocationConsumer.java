/*
 * Narrows the generic event consumer to LocationEntity, so location providers register and notify
 * listeners of one type.
 */
package com.weltazo.android.locate;

import android.support.annotation.Keep;

import com.weltazo.wflibrary.support.EventConsumer;

@Keep
public interface LocationConsumer extends EventConsumer<LocationEntity> {
}
