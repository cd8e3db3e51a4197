package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.weltazo.android.locate.LocationEntity;
import com.weltazo.sdk.LocationState;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.database.Database;

import java.util.List;

/**
 * Static-only access to stored content; the private constructor blocks instances. Lists come from
 * Database and are cast through a raw List, so no element is type-checked here.
 */
@Keep
@SuppressWarnings("WeakerAccess")
public class WFContentProvider {

    private WFContentProvider() {
    }

    /**
     * Get the list of Facilities in the current Map (Floor).
     *
     * @return Nearby Facilities
     */
    @Nullable
    public static List<WFFacility> getFaciltiesInMap() {
        // The floor comes from the last fix of the live location provider.
        LocationEntity location = ServiceProvider.getLocationProvider().getLastResult();
        return (List<WFFacility>) (List) Database.getFacilitiesIn(Database.Granularity.MAP, location.mapId);
    }

    /**
     * Get the list of Facilities in the current Venue.
     *
     * @return List of Facilities
     */
    @Nullable
    public static List<WFFacility> getFaciltiesInVenue() {
        // Uses the venue of the active state, not the last fix.
        return (List<WFFacility>) (List) Database.getFacilitiesIn(Database.Granularity.VENUE,
                Weltazo.getActiveState().getVenueId());
    }

    /**
     * Get the list of Media in the current Map (Floor).
     *
     * @return Nearby Media
     */
    @Nullable
    public static List<WFMedia> getMediaInMap() {
        LocationEntity location = ServiceProvider.getLocationProvider().getLastResult();
        return (List<WFMedia>) (List) Database.getMediaIn(Database.Granularity.MAP, location.mapId);
    }

    @Nullable
    public static List<WFMedia> getMediaInBuilding() {
        return (List<WFMedia>) (List) Database.getMediaIn(Database.Granularity.BUILDING,
                Weltazo.getActiveState().getBuildingId());
    }

    @Nullable
    public static List<WFMedia> getMediaInVenue() {
        return (List<WFMedia>) (List) Database.getMediaIn(Database.Granularity.VENUE,
                Weltazo.getActiveState().getVenueId());
    }

    @Nullable
    public static List<WFCoupon> getCouponsInMap() {
        LocationEntity location = ServiceProvider.getLocationProvider().getLastResult();
        return (List<WFCoupon>) (List) Database.getCouponDatabase().getActiveCouponsBy(Database.Granularity.MAP,
                location.mapId);
    }

    @Nullable
    public static List<WFCoupon> getCouponsInBuilding() {
        return (List<WFCoupon>) (List) Database.getCouponDatabase().getActiveCouponsBy(Database.Granularity.BUILDING,
                Weltazo.getActiveState().getBuildingId());
    }

    @Nullable
    public static List<WFCoupon> getCouponsInVenue() {
        return (List<WFCoupon>) (List) Database.getCouponDatabase().getActiveCouponsBy(Database.Granularity.VENUE,
                Weltazo.getActiveState().getVenueId());
    }

    /**
     * Get the List of Facilities in a particular category.
     *
     * @param category Category
     * @return List of Facilities
     */
    public static List<WFFacility> getFacilitiesInCategory(WFCategory category) {
        // Only CategoryEntity instances are accepted. Any other WFCategory implementation throws
        // ClassCastException here.
        CategoryEntity entity = (CategoryEntity) category;
        return (List<WFFacility>) (List) Database.getFacilitiesIn(Database.Granularity.CATEGORY, entity.getId());
    }

    /**
     * Get the list of Media in a particular category.
     *
     * @param category Category
     * @return List of Media
     */
    public static List<WFMedia> getMediaInCategory(WFCategory category) {
        CategoryEntity entity = (CategoryEntity) category;
        return (List<WFMedia>) (List) Database.getMediaIn(Database.Granularity.CATEGORY, entity.getId());
    }

    public static List<WFCoupon> getCouponsInCategory(WFCategory category) {
        CategoryEntity entity = (CategoryEntity) category;
        return (List<WFCoupon>) (List) Database.getCouponDatabase().getActiveCouponsBy(Database.Granularity.CATEGORY,
                entity.getId());
    }

    @Nullable
    public static List<WFCategory> getAllCategories() {
        return (List<WFCategory>) (List) Database.getAllCategories();
    }

    public static List<WFSavedLocation> getAllSavedLocations() {
        return (List<WFSavedLocation>) (List) Database.getAllSavedLocations();
    }

    public static List<WFSavedLocation> getAllSavedLocationsForVenue(long venueId) {
        return (List<WFSavedLocation>) (List) Database.getAllSavedLocationsForVenue(venueId);
    }

    /**
     * Returns null if there is no saved location with the given name
     */
    @Nullable
    public static WFSavedLocation getSavedLocation(String locationName) {
        return Database.getSavedLocation(locationName);
    }

    /**
     * Saves the current location if the current map is an indoor map
     *
     * @return false if couldn't save the current location, true if it succeeds
     */
    public static boolean saveLocation(String locationName) {
        LocationState state = Weltazo.getActiveState();
        LocationEntity location;

        // Uses the live locator when local positioning is active and the browse locator otherwise,
        // so a location can also be saved while browsing.
        if (Weltazo.isLocalActive()) {
            location = ServiceProvider.getLocationProvider().getLastResult();
        } else {
            location = ServiceProvider.getBrowseLocationProvider().getLastResult();
        }

        // Outdoor (mapId 0) and negative map ids are rejected; only mapId > 0 is saved.
        if (location.mapId <= 0) {
            // Should be indoor map to save a location
            return false;
        }

        // Venue and building come from the active state. Map, cell and x/y come from the chosen
        // fix.
        Database.insertSavedLocation(state.getVenueId(), state.getBuildingId(), location.mapId, location.cellId, location.xCoordinate, location.yCoordinate, locationName);
        return true;
    }

    public static boolean deleteSavedLocation(WFSavedLocation savedLocation) {
        return Database.deleteSavedLocation(savedLocation);
    }

    /**
     * Rename a saved location from oldName to newName
     *
     * @return false if the rename failed. true if it succeeds
     */
    public static boolean renameSavedLocation(String oldName, String newName) {
        // Renaming to the same name returns true without any lookup. oldName must not be null.
        if (oldName.equals(newName)) {
            return true;
        }

        // getSavedLocation returns null when no location has oldName, and that null goes on to
        // Database.renameSavedLocation.
        WFSavedLocation oldLocation = getSavedLocation(oldName);
        return Database.renameSavedLocation(oldLocation, newName);
    }
}
