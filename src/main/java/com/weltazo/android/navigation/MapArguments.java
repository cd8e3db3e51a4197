package com.weltazo.android.navigation;

import android.os.Bundle;

import com.weltazo.android.WeltazoMapFragment;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.map.MapSavedState;

import java.util.ArrayList;

public final class MapArguments extends MapSavedState {
    
    public WFMapContent destination = null;
    public ArrayList<Integer> selectedCategories = null;
    
    /**
     * Null fields are left out of the bundle, so readers find the key absent rather than mapped to
     * null. The keys are WeltazoMapFragment's constants.
     */
    @Override
    public final Bundle toBundle() {
        Bundle state = super.toBundle();
        if (this.destination != null) {
            state.putSerializable(WeltazoMapFragment.ARG_PATH_DESTINATION, this.destination);
        }
        if (this.selectedCategories != null) {
            state.putIntegerArrayList(WeltazoMapFragment.ARG_SELECTED_CATEGORY, this.selectedCategories);
        }
        return state;
    }

}
