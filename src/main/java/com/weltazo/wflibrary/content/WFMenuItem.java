/*
 * Holds one node of a menu tree read from JSON through Gson's @SerializedName keys. A node carries
 * an id, a name, an icon URL, a MENU or ITEM type, child items and tag ids. @Keep keeps the names
 * Gson relies on through code shrinking. toString walks the children recursively, so the text it
 * prints covers the whole subtree below this node.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.analytics.AnalyticsCmsObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Keep
public class WFMenuItem implements AnalyticsCmsObject, Serializable, Cloneable {

    @Keep
    public enum MenuItemType {
        @SerializedName("menu") MENU, @SerializedName("item") ITEM;
    }

    private final boolean isRoot;

    @SerializedName("id")
    private final long id;

    @SerializedName("icon_url")
    private final String iconUrl;

    @SerializedName("name")
    private final String name;

    @SerializedName("type")
    private final MenuItemType type;

    @SerializedName("items")
    private final List<WFMenuItem> menuItems;

    @SerializedName("tags")
    private final List<Long> tags;

    public WFMenuItem(long id, String name, String iconUrl, List<WFMenuItem> menuItems, boolean isRoot,
                      List<Long> tagIds, MenuItemType type) {
        this.isRoot = isRoot;
        this.id = id;
        this.iconUrl = iconUrl;
        this.name = name;
        this.menuItems = menuItems;
        this.type = type;
        // When built through this constructor, tags is a fresh list, so a null tagIds gives an
        // empty list and later changes to the caller's list are not seen here.
        this.tags = new ArrayList<>();

        if (tagIds != null) {
            this.tags.addAll(tagIds);
        }
    }

    public boolean isRoot() {
        return isRoot;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getIconUrl() {
        // A missing icon URL comes back as an empty string, so callers need no null check.
        return iconUrl != null ? iconUrl : "";
    }

    public String getName() {
        return name;
    }

    public List<WFMenuItem> getMenuItems() {
        // Returned as given, so this may be null for a leaf item.
        return menuItems;
    }

    public List<Long> getTags() {
        return tags;
    }

    public MenuItemType getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder itemsBuilder = new StringBuilder();
        if (menuItems != null) {
            for (WFMenuItem menuItem : menuItems) {
                // A comma is added only between entries, so none comes before the first or after
                // the last.
                if (itemsBuilder.length() != 0) {
                    itemsBuilder.append(",");
                }
                itemsBuilder.append(menuItem);
            }
        }
        // A null type prints as "null" instead of throwing on name().
        return "id: " + id + "\n name: " + name + "\n type: " + (type != null ? type.name() : null) + "\n is Root: " + isRoot
                + "\n menu items: " + itemsBuilder.toString() + "\n tags: " + tags + "\n ";
    }

}
