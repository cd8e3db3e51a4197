/*
 * Describes one tag with an id, name and icon URL, parsed from the annotated keys or passed to the
 * constructor, and reports its id as an AnalyticsCmsObject through getId.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.analytics.AnalyticsCmsObject;

/**
 * Entity for a tag.
 *
 */
@Keep
public class TagEntity implements AnalyticsCmsObject{
    @SerializedName("id")
    private final long id;
    @SerializedName("name")
    private final String name;
    @SerializedName("icon_url")
    private final String iconUrl;
    /**
     * Has no annotation, so Gson matches it by the field name venueId; the constructor sets it
     * directly.
     */
    private final long venueId;

    public TagEntity(long id, String name, String iconUrl, long venueId) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
        this.venueId = venueId;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the iconUrl corresponding to this tag. Always non-null.
     */
    public String getIconUrl() {
        return iconUrl != null ? iconUrl : "";
    }

    public long getVenueId() {
        return venueId;
    }
}
