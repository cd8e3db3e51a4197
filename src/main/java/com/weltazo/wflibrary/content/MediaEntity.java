/*
 * Holds one media item placed on a map cell at x/y coordinates, either parsed by Gson from the
 * annotated keys or made through the twelve-argument constructor, which turns the numeric type
 * code into a MediaType. Getters expose the values, with an empty title when the name is null.
 */
package com.weltazo.wflibrary.content;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Entity for Media category.
 *
 */
@Keep
public class MediaEntity implements WFMedia, Serializable {
    @SerializedName("multimedia_id")
    private long id;
    @SerializedName("venue_id")
    private int venueId;
    @SerializedName("map_id")
    private long mapId;
    @SerializedName("cell_id")
    private long cellId;

    /**
     * These have no annotation, so Gson matches them by field name; getCoordinates wraps them in a
     * new Point on each call.
     */
    private int x;
    private int y;
    @SerializedName("facility_id")
    private long facilityID;
    /**
     * Filled only by parsing; the constructor sets the converted type field instead.
     */
    @SerializedName("m_type")
    private long typeId;
    private MediaType type;
    @SerializedName("m_description")
    private String description;
    @SerializedName("m_asset_url")
    private String url;
    @SerializedName("name")
    private String name;
    @SerializedName("category_id")
    private int categoryId;

    /**
     * Codes passed as the constructor's type argument; the constructor converts the code to a
     * MediaType and does not keep the number.
     */
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_PICTURE = 3;

    /**
     * Placeholder with every id and coordinate -1 and empty strings; its type code of -1 falls
     * through to VIDEO.
     */
    public static final MediaEntity NULL = new MediaEntity(-1, -1, -1,
            "", "", -1, -1, -1, -1, -1, -1, "");


    public MediaEntity(long id, int type, int categoryId, String description, String url, long mapId,
                       int venueId, long cellId, int x, int y, long facilityId, String name) {
        this.id = id;
        this.type = WFMedia.MediaType.getMediaType(type);
        this.categoryId = categoryId;
        this.description = description;
        this.url = url;
        this.mapId = mapId;
        this.venueId = venueId;
        this.cellId = cellId;
        this.facilityID = facilityId;
        this.x = x;
        this.y = y;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getDescriptionUrl() {
        return url;
    }

    @Override
    public MediaType getType() {
        return type;
    }

    public long getTypeId() {
        return typeId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    @Override
    public String getTitle() {
        return name == null ? "" : name;
    }

    public Bitmap getThumbnail() {
        return null;
    }

    @Override
    public long getMapId() {
        return mapId;
    }

    @Override
    public long getCellId() {
        return cellId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public Point getCoordinates() {
        return new Point(x, y);
    }

    public long getFacilityID() {
        return facilityID;
    }

    public String getUrl() {
        return url;
    }

    public long getVenueId() {
        return venueId;
    }
}
