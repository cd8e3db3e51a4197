/*
 * Binds the generic event consumer to LocationResult for location listeners.
 */
package com.weltazo.wflibrary.marker;

import com.weltazo.wflibrary.support.EventConsumer;

public interface LocationResultConsumer extends EventConsumer<LocationResult> {

}
