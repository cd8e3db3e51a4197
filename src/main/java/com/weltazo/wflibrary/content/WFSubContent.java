/*
 * Contract for serializable sub-content linked to a cell: an id, a title, a description and its
 * URL, and coordinates given as a Point.
 */
package com.weltazo.wflibrary.content;

import android.graphics.Point;
import android.support.annotation.Keep;

import com.weltazo.wflibrary.analytics.AnalyticsCmsObject;

import java.io.Serializable;

@Keep
public interface WFSubContent extends AnalyticsCmsObject, Serializable {

    @Override
    long getId();

    long getCellId();

    String getTitle();

    String getDescription();

    String getDescriptionUrl();

    Point getCoordinates();

}
