package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.support.EventConsumer;

/**
 * Listener for the published scale.
 */
interface FloatListener extends EventConsumer<Float> {

}
