package com.weltazo.wflibrary.database;

import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.VenueTypeEntity;

import java.util.List;

/**
 * Read-only source of venue types and venues. Neither method takes a venue or filter argument.
 */
public interface VenueProvider {

    /**
     * Provides a list of venue types
     *
     * @return the current venue types.
     */
    List<VenueTypeEntity> getVenueTypes();

    /**
     * Provides a list of venues.
     *
     * @return the current list of venues.
     */
    List<VenueEntity> getVenues();

}
