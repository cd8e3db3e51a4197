/*
 * Flat provider of the active venue's facilities, loaded from the database on prepare and sorted
 * by title through the inherited default comparator.
 */
package com.weltazo.lib.ui.content.base.provider;

import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.database.Database;

public class FacilitiesProvider extends BaseContentProvider<FacilityEntity> {

    @Override
    public void prepare() {
        setContent(Database.getFacilitiesIn(Database.Granularity.VENUE, Weltazo.getActiveState().getVenueId()));
    }
}
