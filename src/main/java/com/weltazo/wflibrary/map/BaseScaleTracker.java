package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.support.ConsumerPublisher;

/**
 * Publishes scale values to {@link FloatListener}s.
 */
abstract class BaseScaleTracker extends ConsumerPublisher<Float, FloatListener> {

}
