package com.weltazo.wflibrary.marker;

import com.weltazo.wflibrary.support.ConsumerPublisher;

/**
 * This publisher publishes {@link LocationResult} instances to all registered consumers or one
 * specific consumer if requested.
 */
abstract class LocationResultPublisher extends ConsumerPublisher<LocationResult,
    LocationResultConsumer> {

}
