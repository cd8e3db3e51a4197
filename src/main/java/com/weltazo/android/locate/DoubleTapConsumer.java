/*
 * Receives TapEvent objects through the generic event consumer contract.
 */
package com.weltazo.android.locate;

import com.weltazo.wflibrary.support.EventConsumer;

public interface DoubleTapConsumer extends EventConsumer<TapEvent> {
}
