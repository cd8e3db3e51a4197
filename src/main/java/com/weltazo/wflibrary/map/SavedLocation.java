/*
 * Value holder for a saved location that implements WFSavedLocation. Instances come only from
 * SavedLocationBuilder, whose build copies its working instance, with ids and coordinates
 * defaulting to -1. Equality and hashing use locationId alone, and the description accessors
 * always return null.
 */
package com.weltazo.wflibrary.map;

import android.graphics.Point;
import android.support.annotation.Keep;

import com.weltazo.wflibrary.content.WFSavedLocation;

@Keep
public class SavedLocation implements WFSavedLocation {
    private static final long serialVersionUID = 1964037540351723029L;

    /**
     * Built from untouched builder defaults, so every id and coordinate is -1; equals treats any
     * other location with id -1 as equal to it.
     */
    public static final SavedLocation NULL = new SavedLocationBuilder().build();

    public long locationId;
    public long venueId;
    public long buildingId;
    public long mapId;
    public long cellId;
    public int xCoordinate;
    public int yCoordinate;
    public String name;


    private SavedLocation() {

    }

    private SavedLocation(SavedLocation s) {
        this.locationId = s.locationId;
        this.venueId = s.venueId;
        this.buildingId = s.buildingId;
        this.mapId = s.mapId;
        this.cellId = s.cellId;
        this.xCoordinate = s.xCoordinate;
        this.yCoordinate = s.yCoordinate;
        this.name = s.name;
    }

    @Override
    public long getId() {
        return this.locationId;
    }

    public long getVenueId() {
        return this.venueId;
    }

    public long getBuildingId() {
        return this.buildingId;
    }

    @Override
    public long getMapId() {
        return this.mapId;
    }

    @Override
    public long getCellId() {
        return this.cellId;
    }

    public int getX() {
        return this.xCoordinate;
    }

    public int getY() {
        return this.yCoordinate;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getDescriptionUrl() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;

        // instanceof also rejects null; names, coordinates and the other ids are ignored.
        if (other instanceof SavedLocation && this.locationId == ((SavedLocation) other).locationId) {
            isEqual = true;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does: id 5 gives 5, and id -1
        // gives 0.
        return (int) (this.locationId ^ (this.locationId >>> 32));
    }

    @Override
    public Point getCoordinates() {
        // A new Point on each call, so changing it does not move this location.
        return new Point(this.xCoordinate, this.yCoordinate);
    }

    public static final class SavedLocationBuilder {
        /**
         * Callers set fields on this working instance, then call build.
         */
        public final SavedLocation location;

        public SavedLocationBuilder() {
            this.location = new SavedLocation();
            this.location.locationId = -1;
            this.location.venueId = -1;
            this.location.buildingId = -1;
            this.location.mapId = -1;
            this.location.cellId = -1;
            this.location.xCoordinate = -1;
            this.location.yCoordinate = -1;
            this.location.name = "";
        }

        public final SavedLocation build() {
            // Returns a copy, so later edits through location do not reach locations already
            // built, and one builder can produce several.
            return new SavedLocation(this.location);
        }
    }
}
