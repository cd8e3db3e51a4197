/*
 * Coupon placed on a map cell, with text, images, redemption codes, an optional online link, tags
 * and a display window. Gson fills it from the snake_case keys, or callers use the twenty-argument
 * constructor. The nested Online and Image classes hold the link and image records. Getters return
 * the stored values and references directly; getDisplayStart and getDisplayEnd convert the dates
 * to epoch milliseconds.
 */
package com.weltazo.wflibrary.content;

import android.graphics.Point;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.analytics.AnalyticsCmsObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Keep
public class CouponEntity implements AnalyticsCmsObject, WFCoupon, Serializable {

    /**
     * Placeholder with id, category, x, y and rank at -1, and venue, facility, cell and map at 0.
     * Its strings are empty, and its dates, lists and link are null, so getDisplayStart and
     * getDisplayEnd throw NullPointerException on it.
     */
    public static final CouponEntity NULL = new CouponEntity(-1, -1, "", "", "",
            "", "", 0, 0, 0, -1, -1, null, null, null, null, -1, false, 0, null);

    @SerializedName("coupon_id") private long id;
    @SerializedName("map_id") private long mapId;
    @SerializedName("venue_id") private long venueId;
    @SerializedName("x") private int x;
    @SerializedName("y") private int y;
    @SerializedName("coupon_name") private String name;
    @SerializedName("coupon_description") private String description;
    @SerializedName("main_image") private String image;
    @SerializedName("images") private List<Image> images;
    @SerializedName("barcode_image") private String barcode;
    @SerializedName("text_redemption_code") private String textCode;
    @SerializedName("online") private Online online;
    @SerializedName("facility_id") private long facilityId;
    /**
     * Stored as an int, although getCategoryId widens it to long.
     */
    @SerializedName("category_id") private int categoryId;
    @SerializedName("tags") private List<Long> tags;
    @SerializedName("display_start") private Date displayStart;
    @SerializedName("display_end") private Date displayEnd;
    @SerializedName("our_pick") private boolean ourPick;

    private long rank;
    private long cellId;

    /**
     * The argument order differs from the field order. For example, mapId is the nineteenth
     * argument and online is the last, so check the positions when adding a call.
     */
    public CouponEntity(final long id, final int categoryId, final String name, final String description,
                        final String image, final String barcode, final String textCode, final long venueId,
                        final long facilityId, final long cellId, final int x, final int y, final Date displayStart,
                        final Date displayEnd, final List<Long> tags, final List<Image> images, final long rank,
                        final boolean ourPick, final long mapId, final Online online) {
        this.id = id;
        this.categoryId = categoryId;
        this.description = description;
        this.name = name;
        this.image = image;
        this.images = images;
        this.barcode = barcode;
        this.textCode = textCode;
        this.mapId = mapId;
        this.venueId = venueId;
        this.facilityId = facilityId;
        this.cellId = cellId;
        this.online = online;
        this.x = x;
        this.y = y;
        this.displayStart = displayStart;
        this.displayEnd = displayEnd;
        this.tags = tags;
        this.rank = rank;
        this.ourPick = ourPick;
    }

    @Override public long getId() {
        return id;
    }

    @Override public String getTitle() {
        return name;
    }

    @Override public String getDescription() {
        return description;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getImageUrl() {
        return image;
    }

    @Override public String getDescriptionUrl() {
        return null;
    }

    @Override public long getCellId() {
        return cellId;
    }

    @Override public long getMapId() {
        return mapId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override public Point getCoordinates() {
        return new Point(x, y);
    }

    public String getBarcode() {
        return barcode;
    }

    public List<Long> getTags() {
        return tags;
    }

    /**
     * Requires a non-null displayEnd; Date.getTime gives milliseconds since the epoch.
     * getDisplayStart below has the same rule for displayStart.
     */
    public long getDisplayEnd() {
        return displayEnd.getTime();
    }

    public long getDisplayStart() {
        return displayStart.getTime();
    }

    public long getFacilityId() {
        return facilityId;
    }

    public long getRank() {
        return rank;
    }

    public boolean isOurPick() {
        return ourPick;
    }

    public List<Image> getImages() {
        return images;
    }

    public long getVenueId() {
        return venueId;
    }

    public String getTextCode() {
        return textCode;
    }

    /**
     * Returns null both when there is no online record and when that record has no url.
     */
    public String getOnlineUrl() {
        return online == null ? null : online.getUrl();
    }

    public Online getOnline() {
        return online;
    }

    /**
     * Wrapper for the coupon's online link, matching the JSON object under the online key.
     */
    @Keep
    public static class Online implements java.io.Serializable {
        @SerializedName("url") private String url;

        public Online(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * One image of the coupon. Width and height come only from JSON or from the setters, so an
     * Image made with the constructor reports 0 for both.
     */
    @Keep
    public static class Image implements java.io.Serializable {
        @SerializedName("absolute_url") private String url;
        @SerializedName("width") private int width;
        @SerializedName("height") private int height;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getWidth() {
            return width;
        }
        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }
        public void setHeight(int height) {
            this.height = height;
        }
    }
}
