/*
 * Holds one floor map's metadata, parsed by Gson from the keys named in each annotation or
 * assembled by the nested Builder, and exposes it through read-only getters. Identity rests on the
 * map id alone: equals, hashCode and the indoor/outdoor checks all read mapId. Each Anchor pairs a
 * gps coordinate with a map_xy coordinate, and each Coordinates object holds a float array.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.analytics.AnalyticsCmsObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity for the Map of a Floor
 *
 */
@Keep
@SuppressWarnings("WeakerAccess")
public final class MapEntity implements AnalyticsCmsObject, WFMapEntity, Serializable {
    @SerializedName("venue_id")
    private long venueId;
    @SerializedName("building_id")
    private long buildingId;
    @SerializedName("map_id")
    private long mapId;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    @SerializedName("scaling_factor")
    private float scalingFactor;
    @SerializedName("template_url")
    private String templateURL;
    @SerializedName("map_name")
    private String name;
    /**
     * Starts at Integer.MIN_VALUE rather than 0, so floor 0 can be told apart from a floor never
     * given; the no-argument constructor, NULL and the Builder all keep this value until one is
     * set.
     */
    @SerializedName("floor")
    private int floorNumber = Integer.MIN_VALUE;
    @SerializedName("map_code")
    private String mapCode;
    @SerializedName("tile_size")
    private int tileSize;
    @SerializedName("modified")
    private long modified;

    /**
     * Public and mutable, and getAnchors returns this same list, so changes made through it reach
     * the entity.
     */
    @SerializedName("anchor_points")
    public List<Anchor> anchors;

    /**
     * Shared placeholder with every field zero or null except floorNumber, which is
     * Integer.MIN_VALUE; because mapId is 0, NULL.isOutdoor() returns true.
     */
    public static final MapEntity NULL = new MapEntity();

    private MapEntity() {
    }

    /**
     * Used by Builder.build(); anchors go into a new ArrayList, so adding or removing anchors on
     * the builder later leaves the built map's list unchanged, though the Anchor objects are
     * shared.
     */
    private MapEntity(MapEntity other) {
        venueId = other.venueId;
        buildingId = other.buildingId;
        mapId = other.mapId;
        width = other.width;
        height = other.height;
        name = other.name;
        floorNumber = other.floorNumber;
        scalingFactor = other.scalingFactor;
        templateURL = other.templateURL;
        mapCode = other.mapCode;
        if (other.anchors != null) {
            anchors = new ArrayList<>(other.anchors);
        }
    }

    public final long getVenueId() {
        return venueId;
    }

    public final long getBuildingId() {
        return buildingId;
    }

    @Override
    public final long getId() {
        return mapId;
    }

    public final int getWidth() {
        return width;
    }


    public final int getHeight() {
        return height;
    }

    public final float getScalingFactor() {
        return scalingFactor;
    }

    public final String getTemplateURL() {
        return templateURL;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int getFloorNumber() {
        return floorNumber;
    }

    @Override
    public final String getMapCode() {
        return mapCode;
    }

    public final int getTileSize() {
        return tileSize;
    }

    public final long getModified() {
        return modified;
    }

    /**
     * An id of exactly 0 marks an outdoor map and a positive id an indoor one; a negative id, such
     * as the Builder default of -1, makes both isOutdoor and isIndoor false.
     */
    public final boolean isOutdoor() {
        return mapId == 0;
    }

    public final boolean isIndoor() {
        return mapId > 0;
    }

    public final List<Anchor> getAnchors() {
        return anchors;
    }

    /**
     * Two maps are equal when their map ids match, whatever their names or floors hold.
     */
    @Override
    public final boolean equals(Object other) {
        return other == this || other instanceof MapEntity && mapId == ((MapEntity) other).mapId;
    }

    /**
     * The cast keeps only the low 32 bits of the id; equal ids still give equal hashes, as equals
     * requires.
     */
    @Override
    public final int hashCode() {
        return (int) mapId;
    }

    @Override
    public final String toString() {
        return "name: " + name + "\nfloorNumber: " + floorNumber + "\nmapId: " +
               mapId + "\nbuildingId: " + buildingId + "\nvenueId: " + venueId + "\ntemplate URL: " + templateURL;
    }

    /**
     * build() copies the working entity, so one builder can produce several maps and later setter
     * calls do not alter maps already built.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class Builder {
        public final MapEntity entity = new MapEntity();

        /**
         * Defaults make the ids -1, the size 0 and the strings empty instead of null; scaling
         * factor, tile size and modified stay 0.
         */
        public Builder() {
            entity.venueId = -1;
            entity.buildingId = -1;
            entity.mapId = -1;
            entity.width = 0;
            entity.height = 0;
            entity.name = "";
            entity.floorNumber = Integer.MIN_VALUE;
            entity.templateURL = "";
            entity.mapCode = "";
        }

        public final Builder setVenueId(long venueId) {
            entity.venueId = venueId;
            return this;
        }

        public final Builder setBuildingId(long buildingId) {
            entity.buildingId = buildingId;
            return this;
        }

        public final Builder setMapId(long mapId) {
            entity.mapId = mapId;
            return this;
        }

        public final Builder setWidth(int width) {
            entity.width = width;
            return this;
        }

        public final Builder setHeight(int height) {
            entity.height = height;
            return this;
        }

        public final Builder setName(String name) {
            entity.name = name;
            return this;
        }

        public final Builder setFloorNumber(int floorNumber) {
            entity.floorNumber = floorNumber;
            return this;
        }

        public final Builder setScalingFactor(float factor) {
            entity.scalingFactor = factor;
            return this;
        }

        public final Builder setTemplateURL(String url) {
            entity.templateURL = url;
            return this;
        }

        public final Builder setMapCode(String code) {
            entity.mapCode = code;
            return this;
        }

        public final MapEntity build() {
            return new MapEntity(entity);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class Anchor implements Serializable {
        @SerializedName("gps")
        public Coordinates outdoor;

        @SerializedName("map_xy")
        public Coordinates indoor;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Coordinates implements Serializable {
        @SerializedName("coordinates")
        public float[] coords;
    }
}
