/*
 * Gson-mapped category with an id, a name and an optional icon URL, exposed through WFCategory
 * with fixed values for the parts a category does not have.
 */
package com.weltazo.wflibrary.content;

import android.graphics.Point;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CategoryEntity implements WFCategory {

    private static final long serialVersionUID = 1L;
    @SerializedName("category_id") private final long id;
    @SerializedName("category_name") private final String name;
    @SerializedName("icon_url") private final String iconUrl;

    public CategoryEntity(final long id, final String name, final String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    @Override public long getId() {
        return id;
    }

    @Override public String getTitle() {
        return name;
    }

    /**
     * A category has no description, cell or position, so these methods return an empty string, an
     * empty string, 0 and null.
     */
    @Override public String getDescription() {
        return "";
    }

    @Override public String getDescriptionUrl() {
        return "";
    }

    @Override public long getCellId() {
        return 0;
    }

    @Override public Point getCoordinates() {
        return null;
    }

    /**
     * Turns a missing icon into an empty string so callers need no null check.
     */
    public String getIconUrl() {
        return iconUrl != null ? iconUrl : "";
    }

    /**
     * For id 5 and name Food this yields "[5] Food".
     */
    @Override public String toString() {
        return '[' + String.valueOf(id) + ']' + ' ' + name;
    }
}
