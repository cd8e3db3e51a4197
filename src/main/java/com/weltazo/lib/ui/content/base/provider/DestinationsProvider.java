/*
 * Flat provider of the places a user can pick in the active venue: a CurrentLocation entry, the
 * venue's facilities and its saved locations, all loaded from the database in prepare. It also
 * keeps the venue's tags in a map by id. Its comparator keeps CurrentLocation at the top, and its
 * contains override keeps CurrentLocation out of any search with a non-empty constraint.
 */
package com.weltazo.lib.ui.content.base.provider;

import android.graphics.Point;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.TagEntity;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFSavedLocation;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.SavedLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DestinationsProvider extends BaseContentProvider<WFMapContent> {

    private Map<Long, TagEntity> tags;

    public DestinationsProvider() {
        super(new EndpointsComparator());
    }

    /**
     * The venue id is read from the active state on every prepare, so a reload picks up a venue
     * change. The tags map is rebuilt from scratch each time.
     */
    @Override
    public void prepare() {
        List<FacilityEntity> facilities = Database.getFacilitiesIn(Database.Granularity.VENUE, Weltazo.getActiveState().getVenueId());
        List<SavedLocation> savedLocations = Database.getAllSavedLocationsForVenue(Weltazo.getActiveState().getVenueId());
        List<WFMapContent> content = new ArrayList<>();
        content.add(new CurrentLocation());
        content.addAll(facilities);
        content.addAll(savedLocations);
        setContent(content);
        tags = new HashMap<>();

        for (TagEntity tag : Database.getAllTagsInVenue(Weltazo.getActiveState().getVenueId())){
            tags.put(tag.getId(), tag);
        }
    }

    /**
     * Null until prepare has run.
     */
    public Map<Long, TagEntity> getTags() {
        return tags;
    }

    /**
     * The inherited filter calls this only with a non-empty constraint, so there CurrentLocation
     * is always left out of search results. The isEmpty check applies only to other callers.
     */
    @Override
    protected boolean contains(WFMapContent wfMapContent, CharSequence constraint) {
        return TextUtils.isEmpty(constraint) || !(wfMapContent instanceof CurrentLocation) && super.contains(wfMapContent, constraint);
    }

    /**
     * Placeholder entry with id 0, an empty title and no coordinates; other code recognizes it by
     * type, not by its values.
     */
    @Keep
    public static class CurrentLocation implements WFMapContent {


        @Override
        public long getId() {
            return 0;
        }

        @Override
        public String getTitle() {
            return "";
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
        public long getCellId() {
            return 0;
        }

        @Override
        public Point getCoordinates() {
            return null;
        }

        @Override
        public long getMapId() {
            return 0;
        }
    }

    // Orders the current location first, then other destinations by title, then saved locations by title.
    private static final class EndpointsComparator implements Comparator<WFMapContent> {

        /**
         * Type is checked before title, so a non-saved entry sorts before any WFSavedLocation
         * whatever the titles. Example: a facility "Zoo" against a saved "Atrium" gives -1.
         */
        @Override
        public final int compare(WFMapContent first, WFMapContent second) {
            return second instanceof CurrentLocation ? 1
                    : (first instanceof CurrentLocation ? -1
                    : (first instanceof WFSavedLocation ? (second instanceof WFSavedLocation ? first.getTitle().compareToIgnoreCase(second.getTitle()) : 1)
                    : (second instanceof WFSavedLocation ? -1 : first.getTitle().compareToIgnoreCase(second.getTitle()))));
        }
    }
}
