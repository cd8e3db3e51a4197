package com.weltazo.sdk.internal.api;

/**
 * Adds no methods; all calls come from AnyRestService, typed to SessionResponse.
 */
interface SessionService extends AnyRestService<SessionResponse> {

}
