package com.weltazo.wflibrary.content;

import android.graphics.Point;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.database.Database;

import java.io.Serializable;

/**
 * The constructor stores any int as the notice type. The TYPE_ constants are the named values.
 */
@Keep
public class NoticeEntity implements WFSubContent, Serializable {
    public static final int TYPE_ALERT = 1;
    public static final int TYPE_NEWS = 2;
    public static final int TYPE_CUSTOM = -1;

    @SerializedName("notice_id")
    private long id;
    @SerializedName("venue_id")
    private long venueId;
    @SerializedName("notice_type")
    private int noticeType;
    @SerializedName("notice_title")
    private String title;
    @SerializedName("notice_body")
    private String body;
    @SerializedName("url")
    private String url;
    @SerializedName("category_id")
    private long categoryId;
    @SerializedName("display_start")
    private long start;
    @SerializedName("display_end")
    private long end;

    public NoticeEntity(long id, int type, String title, String body, String url, long venueId) {
        this.id = id;
        this.noticeType = type;
        this.title = title;
        this.body = body;
        this.url = url;
        this.venueId = venueId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return body;
    }

    /**
     * Returns null for ids of 0 or below or a missing url. An http URL is returned as it is. Any other url is
     * appended to the venue's base URL, e.g. base "a/" and url "b.html" give "a/b.html". The venue
     * is read from the database on every call, even for http URLs.
     */
    @Nullable
    @Override
    public String getDescriptionUrl() {
        if (id <= 0 || url == null) {
            return null;
        }
        String descriptionUrl = url;
        boolean isHttpUrl = UrlUtils.isHttpUrl(url);
        VenueEntity venueEntity = Database.getVenue(venueId);
        if (!isHttpUrl) {
            descriptionUrl = venueEntity.getBaseURL() + url;
        }
        return descriptionUrl;
    }

    public int getType() {
        return noticeType;
    }

    @Override
    public long getCellId() {
        // Notices have no cell id
        return 0;
    }

    @Nullable
    @Override
    public Point getCoordinates() {
        // Notices have no coordinates
        return null;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
