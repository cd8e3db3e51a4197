/*
 * Marker type for saved locations; it adds no members to WFMapContent.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

@Keep
public interface WFSavedLocation extends WFMapContent {
}
