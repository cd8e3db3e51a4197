/*
 * Lists every facility of the active venue grouped by its category. It reuses
 * FacilityContentFragment's click handling, directions mode and row layout. The provider fills the
 * categories list and the content map together, keyed by the facility's category id.
 */
package com.weltazo.android.content.lists;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.CategoryEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FacilitiesFragment extends FacilityContentFragment<WFCategory> {

    private final FacilitiesProvider provider = new FacilitiesProvider();
    
    @NonNull
    @Override
    public CategorizedContentProvider<WFCategory,FacilityEntity> getProvider() {
        return this.provider;
    }

    private final class FacilitiesProvider extends BaseCategorizedContentProvider<WFCategory,FacilityEntity> {

        @Override
        public final void prepare() {
            // Both collections are rebuilt on every prepare, so repeated calls start from empty.
            this.categories = new ArrayList<WFCategory>();
            this.content = new SparseArrayCompat<List<FacilityEntity>>();
            Collection<FacilityEntity> allFacilities = Database.getFacilitiesIn(Database.Granularity.VENUE, 
                    Weltazo.getActiveState().getVenueId());
            for (FacilityEntity facility : allFacilities) {
                int category = (int) facility.getCategoryId();
                List<FacilityEntity> list = this.content.get(category);
                // The category is looked up on its first facility. Facilities whose category the
                // database does not return are dropped, and each one repeats the lookup. For
                // example, facilities in categories 5, 5 and 12 with 12 unknown give one group
                // holding two facilities.
                if (list == null) {
                    CategoryEntity wfcat = Database.getCategory(category);
                    if (wfcat != null) {
                        this.categories.add(wfcat);
                        list = new ArrayList<FacilityEntity>();
                        this.content.put(category, list);
                    } else {
                        continue;
                    }
                }
                list.add(facility);
            }
        }
    }
    
}
