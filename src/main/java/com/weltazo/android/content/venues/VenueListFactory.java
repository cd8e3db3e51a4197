/*
 * Loads venue types, venues and buildings from the database and keeps them for the venue list and
 * map screens. At construction it groups venues by type and leaves out the venue from the SDK's
 * initial state. It then drops any type left without venues, so venueTypes and the per-type lists
 * stay in step. Buildings are read lazily, one venue at a time, and cached.
 */
package com.weltazo.android.content.venues;

import android.support.v4.util.SparseArrayCompat;

import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.VenueTypeEntity;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class VenueListFactory {
    /* local */
    private static final String TAG = VenueListFactory.class.getSimpleName();

    /* DB holders for looking-up */
    final List<VenueEntity> allVenues = new ArrayList<>();
    private final SparseArrayCompat<List<VenueEntity>> venuesByType = new SparseArrayCompat<>();
    private final SparseArrayCompat<List<BuildingEntity>> buildingsByVenue = new SparseArrayCompat<>();
    /**
     * Mutated by the constructor, so afterwards it holds only types that have a venue list in
     * venuesByType.
     */
    final List<VenueTypeEntity> venueTypes;

    public VenueListFactory() {
        venueTypes = Database.getAllVenueTypes();
        for (Iterator<VenueTypeEntity> iterator = venueTypes.iterator(); iterator.hasNext();) {
            final VenueTypeEntity venueType = iterator.next();
            final List<VenueEntity> venues = Database.getAllVenuesByType(venueType.getTypeId(), true);

            // We currently don't want current venue in the list
            final VenueEntity currentVenue = Database.getVenue(Weltazo.getInitState().getVenueId());
            if (venues.contains(currentVenue))
                venues.remove(currentVenue);

            if (venues.isEmpty()) {
                // Removing through the iterator keeps the loop valid while venueTypes shrinks.
                iterator.remove();
                continue;
            }

            // Keys are type ids narrowed to int; getVenuesByType narrows the same way, so lookups
            // match.
            venuesByType.put((int) venueType.getTypeId(), venues);
            allVenues.addAll(venues);
        }
    }

    public final List<VenueEntity> getVenuesByType(final long typeId) {
        return venuesByType.get((int) typeId);
    }

    public final List<BuildingEntity> getBuildings(final long venueId) {
        // The first call for a venue queries the database and stores the list; later calls return
        // that same cached list object.
        List<BuildingEntity> venueBuildings = buildingsByVenue.get((int) venueId);
        if (venueBuildings == null) {
            venueBuildings = Database.getAllBuildingsInVenue(venueId);
            buildingsByVenue.put((int) venueId, venueBuildings);
        }

        return venueBuildings;
    }
}
