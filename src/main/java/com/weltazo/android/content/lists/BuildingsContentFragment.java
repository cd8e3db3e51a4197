/*
 * Lists the active venue's facilities grouped by building, collecting each building's facilities
 * from all of its maps. The provider fills a list of building wrappers and a content map keyed by
 * building id, and skips buildings whose maps hold no facilities. A facility click always opens
 * the map activity with that facility as destination and no starting map. Rows show the facility
 * title.
 */
package com.weltazo.android.content.lists;

import android.content.Intent;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.weltazo.android.MapActivity;
import com.weltazo.android.navigation.MapArguments;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFBuilding;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BuildingsContentFragment extends BaseCategorizedContentFragment {
    
    /**
     * A single provider serves the fragment, and each prepare call replaces its collections.
     */
    private final BuildingsProvider provider = new BuildingsProvider();
    
    // EVENTS

    @Override
    public void onContentClick(WFSubContent content) {
        // The provider stores only FacilityEntity items, so this cast holds for clicks from this
        // list.
        FacilityEntity facility = (FacilityEntity) content;
        // Start map activity
        Intent intent = new Intent(this.getActivity(), MapActivity.class);
        // Arguments
        MapArguments args = new MapArguments();
        // Unlike FacilityContentFragment in directions mode, this sets no mapEntity, so the map
        // opens without the user's last known map. No analytics event is sent either.
        args.destination = facility;
        intent.putExtras(args.toBundle());
        // Clear the activities above the map
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The launch goes through the host activity, so this needs the fragment to be attached
        // when the click arrives.
        this.getActivity().startActivity(intent);
    }

    // OVERRIDE
    
    @NonNull
    @Override
    public CategorizedContentAdapter<BuildingCategoryWrapper,FacilityEntity,?,?> getAdapter() {
        // Each call returns a new adapter, and rows bind only the facility title.
        return new BaseContentAdapter(getActivity()){
            @Override
            public final void updateContentView(WFSubContent content, BaseViewHolder holder) {
                FacilityEntity facility = (FacilityEntity) content;
                holder.text.setText(facility.getTitle());
            }
            
        };
    }

    @NonNull
    @Override
    public CategorizedContentProvider<BuildingCategoryWrapper,FacilityEntity> getProvider() {
        return this.provider;
    }

    // INNER CLASSES
    
    private final class BuildingsProvider extends BaseCategorizedContentProvider<BuildingCategoryWrapper,FacilityEntity> {

        @Override
        public final void prepare() {
            // New collections on every prepare mean a second run starts empty rather than
            // appending.
            this.categories = new ArrayList<BuildingCategoryWrapper>();
            this.content = new SparseArrayCompat<List<FacilityEntity>>();
            Collection<BuildingEntity> buildings = Database.getAllBuildingsInVenue(Weltazo.getActiveState().getVenueId());
            for (BuildingEntity building : buildings) {
                // Retrieve maps
                Collection<MapEntity> maps = Database.getAllMapsInBuilding(building.getId());
                List<FacilityEntity> facilities = new ArrayList<FacilityEntity>();
                for (MapEntity map : maps) {
                    facilities.addAll(Database.getFacilitiesIn(Database.Granularity.MAP, map.getId()));
                }
                // A building whose maps have no facilities gets no category, so no empty group
                // appears.
                if (!facilities.isEmpty()) {
                    BuildingCategoryWrapper cat = new BuildingCategoryWrapper(building);
                    this.categories.add(cat);
                    // The key is the wrapper's id, which is the building id narrowed to int, so
                    // each category maps to its own facility list.
                    this.content.put((int)cat.getId(), facilities);
                }
            }
        }
    }
    
    /**
     * Adapts a building to WFCategory so it can serve as a group header. Its id and title come
     * from the building, and the other fields are empty.
     */
    public class BuildingCategoryWrapper implements WFCategory {
        
        private static final long serialVersionUID = -6138137139961291741L;
        
        private final BuildingEntity building;
        
        private BuildingCategoryWrapper(WFBuilding building) {
            // The constructor accepts any WFBuilding but stores it as a BuildingEntity. The
            // provider passes it only BuildingEntity values.
            this.building = (BuildingEntity) building;
        }

        @Override
        public long getId() {
            return this.building.getId();
        }

        @Override
        public String getTitle() {
            return this.building.getName();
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
    }
}
