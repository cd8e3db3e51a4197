/*
 * Groups every facility in the active venue under the upper-cased first character of its title,
 * giving an alphabetical index of facility lists. The provider fills the categories list and the
 * content map together. Each map key is the category's id, which is the hash of its letter, so
 * both structures agree on one key per letter. Click handling, directions mode and row layout come
 * from FacilityContentFragment.
 */
package com.weltazo.android.content.lists;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AZFragment extends FacilityContentFragment<AZFragment.AZCategory> {
    
    /**
     * There is one provider per fragment, and each prepare call rebuilds its collections from
     * scratch.
     */
    private final AZProvider provider = new AZProvider();

    @NonNull
    @Override
    public CategorizedContentProvider<AZCategory, FacilityEntity> getProvider() {
        return this.provider;
    }
    
    private final class AZProvider extends BaseCategorizedContentProvider<AZCategory, FacilityEntity> {

        @SuppressLint("DefaultLocale")
        @Override
        public final void prepare() {
            // New collections on each call mean that running prepare again does not duplicate
            // categories.
            this.categories = new ArrayList<>();
            this.content = new SparseArrayCompat<>();
            
            // Maps each first letter to its one category object, so facilities that share a letter
            // reuse the same instance.
            Map<String, AZCategory> pool = new HashMap<>();
            Collection<FacilityEntity> allFacilities = Database.getFacilitiesIn(Database.Granularity.VENUE, Weltazo.getActiveState().getVenueId());
            for (FacilityEntity facility : allFacilities) {
                // Uppercasing uses the default locale. For example, the titles "cafe" and "Coffee"
                // both give "C" and share one category.
                String title = facility.getTitle().substring(0, 1).toUpperCase();
                AZCategory category;
                if (pool.containsKey(title)) {
                    category = pool.get(title);
                } else {
                    category = new AZCategory(title);
                    pool.put(title, category);
                }
                // The first facility with a given letter creates its list and appends the
                // category. Categories therefore follow the order in which their letters first
                // appear in the facility collection.
                List<FacilityEntity> list = this.content.get((int)category.getId());
                if (list == null) {
                    list = new ArrayList<>();
                    this.content.put((int)category.getId(), list);
                    this.categories.add(category);
                }
                list.add(facility);
            }
        }
    }
    
    public static class AZCategory implements WFCategory {
        
        private static final long serialVersionUID = 6328996664310312474L;
        
        private final String title;
        
        public AZCategory(String title) {
            this.title = title;
        }
        @Override
        public long getId() {
            // For a one-character string, String.hashCode equals the character's code, so "A"
            // gives 65. The provider casts this back to int without loss, and each letter gets its
            // own content key.
            return this.getTitle().hashCode();
        }
        @Override
        public String getTitle() {
            return this.title;
        }
        @Override
        public String getDescription() {
            // A letter group carries only its title. The description, URL, cell and coordinates
            // are all empty (null or 0).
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
