/*
 * Holds one building of a venue with its ids, name and geographic position, filled by Gson from
 * the snake_case keys or assembled through the nested Builder. The Builder edits a private
 * template instance, and build() copies that template, so later builder calls never alter an
 * entity already built. Equality and hashing look at buildingId alone.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.analytics.AnalyticsCmsObject;

import java.io.Serializable;

@Keep
public final class BuildingEntity implements AnalyticsCmsObject, WFBuilding, Serializable {

    /**
     * Built once from the Builder defaults, so its ids are -1, its coordinates 0 and its name
     * empty. Because equals compares only buildingId, NULL also equals any other entity whose
     * building id is -1.
     */
    public static final BuildingEntity NULL = new Builder().build();

    @SerializedName("venue_id") private long venueId;
    @SerializedName("building_id") private long buildingId;
    @SerializedName("longitude") private double longitude;
    @SerializedName("latitude") private double latitude;
    @SerializedName("building_name") private String name;

    /**
     * Used by the Builder, and available to Gson as a no-argument constructor; every field stays
     * at the Java default until one of them fills it.
     */
    private BuildingEntity() {
    }

    /**
     * Copies each field, so the entity that build() returns shares no state with the builder's
     * template.
     */
    private BuildingEntity(final BuildingEntity buildingEntity) {
        this.venueId = buildingEntity.venueId;
        this.buildingId = buildingEntity.buildingId;
        this.name = buildingEntity.name;
        this.longitude = buildingEntity.longitude;
        this.latitude = buildingEntity.latitude;
    }

    public final long getVenueId() {
        return venueId;
    }

    @Override public final long getId() {
        return buildingId;
    }

    @Override public final double getLongitude() {
        return longitude;
    }

    @Override public final double getLatitude() {
        return latitude;
    }

    public final String getName() {
        return name;
    }

    /**
     * Only buildingId decides equality, so entities with the same building id but a different
     * venue, name or position are equal; hashCode uses the same field to stay consistent.
     */
    @Override public final boolean equals(final Object o) {
        return o == this || o instanceof BuildingEntity
                && buildingId == (((BuildingEntity) o).buildingId);
    }

    @Override public final int hashCode() {
        return Long.valueOf(buildingId).hashCode();
    }

    @Override public final String toString() {
        return "name: " + name + "\nvenueId: " + venueId + "\nbuildingId: " + buildingId +
                "\nlongitude: " + longitude + "\nlatitude: " + latitude + '\n';
    }

    public static final class Builder {

        final BuildingEntity buildingEntity;

        /**
         * Presets the template, so build() on an unconfigured builder gives the same values as
         * NULL.
         */
        public Builder() {
            this.buildingEntity = new BuildingEntity();
            this.buildingEntity.venueId = -1;
            this.buildingEntity.buildingId = -1;
            this.buildingEntity.longitude = 0;
            this.buildingEntity.latitude = 0;
            this.buildingEntity.name = "";
        }

        public final BuildingEntity build() {
            return new BuildingEntity(buildingEntity);
        }

        public final Builder withVenueId(final long venueId) {
            this.buildingEntity.venueId = venueId;
            return this;
        }

        public final Builder withBuildingId(final long buildingId) {
            this.buildingEntity.buildingId = buildingId;
            return this;
        }

        public final Builder withLongitude(final double longitude) {
            this.buildingEntity.longitude = longitude;
            return this;
        }

        public final Builder withLatitude(final double latitude) {
            this.buildingEntity.latitude = latitude;
            return this;
        }

        public final Builder withName(final String name) {
            this.buildingEntity.name = name;
            return this;
        }
    }
}
