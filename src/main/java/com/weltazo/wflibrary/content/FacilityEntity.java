/*
 * Facility on a map cell with a name, logo, links, phone number, category and position, read by
 * Gson and also passed to WFMenuItem. getDescriptionUrl and getLogoUrl turn relative paths into
 * full URLs. The first uses the base URL of the venue found through Database; the second uses the
 * content server address and the active venue id. Equality and hashing use name, id, map id, x and
 * y.
 */
package com.weltazo.wflibrary.content;

import android.graphics.Point;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.database.Database;

import java.util.List;

@Keep public class FacilityEntity extends WFMenuItem implements WFFacility {

    /**
     * Path segment that prepareLogoUrl places between the map id and a relative logo name.
     */
    private static final String FACILITY_LOGO_EXTENSION = "facility/";

    /**
     * Placeholder with -1 ids, category and coordinates, empty strings and null keywords.
     */
    public static final FacilityEntity NULL = new FacilityEntity(-1, -1, -1, -1, -1,
                                                                 "", "", "", "", "", -1, "", null, "");

    @SerializedName("facility_id") private final long id;
    @SerializedName("map_id") private final long mapId;
    @SerializedName("cell_id") private final long cellId;
    @SerializedName("facility_name") private final String name;
    @SerializedName("facility_logo") private final String thumbnailUrl;
    @SerializedName("facility_url") private final String facilityUrl;
    @SerializedName("contact_number") private final String phoneNumber;
    @SerializedName("facility_description") private final String description;
    @SerializedName("category_id") private final long categoryId;
    @SerializedName("x") private final int x;
    @SerializedName("y") private final int y;
    @SerializedName("url") private final String url;

     /**
      * iconUrl and keywords go only to the superclass; no field in this class keeps them.
      */
     public FacilityEntity(final long id, final long mapId, final long cellId, final int x, final int y,
                          final String name, final String thumbnailUrl, final String facilityUrl,
                          final String phoneNumber, final String description, final long categoryId, final String url, final List<Long> keywords, final String iconUrl) {
        super(id, name, iconUrl, null, false, keywords, MenuItemType.ITEM);
        this.id = id;
        this.mapId = mapId;
        this.cellId = cellId;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
        this.facilityUrl = facilityUrl;
        this.phoneNumber = phoneNumber;
        this.description = description;
        this.categoryId = categoryId;
        this.x = x;
        this.y = y;
        this.url = url;
    }

    @Override public long getId() {
        return id;
    }

    @Override public long getCellId() {
        return cellId;
    }

    /**
     * A url that UrlUtils.isHttpUrl accepts is returned as it is. Any other url is appended to the
     * venue's base URL with no separator added, so base B and "desc/5.html" give "Bdesc/5.html".
     * The map and venue lookups run on every call, even when the url is returned as it is.
     */
    @Override public String getDescriptionUrl() {
        boolean isExternalDescription = UrlUtils.isHttpUrl(url);
        VenueEntity venue = Database.getVenue(Database.getMap(mapId).getVenueId());

        return isExternalDescription ? url : venue.getBaseURL() + url;
    }

    public String getExternalUrl() {
        return facilityUrl;
    }

    @Override public String getTitle() {
        return name;
    }

    @Override public String getDescription() {
        return description;
    }

    @Override public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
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

    /**
     * Returns null for a null or empty logo; prepareLogoUrl builds the rest.
     */
    public String getLogoUrl() {
        return prepareLogoUrl(thumbnailUrl, mapId);
    }

    public String getLogo() {
        return thumbnailUrl;
    }

    public String getUrl(){
        return url;
    }

    @Override public long getMapId() {
        return mapId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    /**
     * Combines the same fields that equals compares, folding each long into an int by XORing its
     * two 32-bit halves.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + (int) (mapId ^ (mapId >>> 32));
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    /**
     * cellId, links, description and category are ignored, so entities that differ only in those
     * fields are equal. A null name equals only another null name.
     */
    @Override public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FacilityEntity other = (FacilityEntity) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return id == other.id && mapId == other.mapId && x == other.x && y == other.y;
    }

    @Override public String toString() {
        return "id = " + id      +
        "\nname = " + name      +
        "\ncellId = " + cellId  +
        "\nfacilityUrl = " + facilityUrl +
        "\nthumbnailUrl = " + thumbnailUrl + '\n';
    }

    /**
     * A null or empty logo gives null, and a logo that UrlUtils.isHttpUrl accepts is kept. Any
     * other logo is joined as content base + active venue id + '/' + mapId + "/facility/" + logo,
     * so base C, venue 3, map 9 and "a.png" give "C3/9/facility/a.png". The venue id comes from
     * the active state, not from this facility's map.
     */
    private static String prepareLogoUrl(final String logoUrl, final long mapId) {
        final boolean isExternalLogoUrl = UrlUtils.isHttpUrl(logoUrl);
        String preparedUrl = null;
        if (!TextUtils.isEmpty(logoUrl)) {
            preparedUrl = isExternalLogoUrl ? logoUrl
                    : ServiceProvider.getOptions().getServerConfig().getContent()
                    + Weltazo.getActiveState().getVenueId() + '/'
                    + mapId + '/' + FACILITY_LOGO_EXTENSION + logoUrl;
        }
        return preparedUrl;
    }
}
