/*
 * Exposes an id, which custom analytics events store as their second value.
 */
package com.weltazo.wflibrary.analytics;

import android.support.annotation.Keep;

@Keep
public interface AnalyticsCmsObject {

  long getId();
}
