/*
 * Base for facility lists whose click either starts directions or opens details. The choice
 * depends on a "content_directions" flag in the fragment arguments. In directions mode a click
 * records analytics, opens the map with the facility as destination, uses the user's last known
 * map as the start when there is one, and tracks a search. Otherwise the click opens the
 * facility's details. In both cases the host pager activity then reports the search text, and
 * subclasses supply only the provider.
 */
package com.weltazo.android.content.lists;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.weltazo.android.MapActivity;
import com.weltazo.android.Navigator;
import com.weltazo.android.WeltazoApp;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.navigation.MapArguments;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.analytics.AnalyticsManager;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

/**
 * The Categorised facility list fragment.
 *
 */
public abstract class FacilityContentFragment<Category extends WFCategory> 
extends BaseCategorizedContentFragment {
    
    /**
     * Set from the arguments in onActivityCreated, so any click before that sees false.
     */
    private boolean directionsMode = false;

    // EVENTS
    
    @Override
    public void onContentClick(WFSubContent content) {
        FacilityEntity facility = (FacilityEntity) content;
        // Log event
        final AnalyticsManager manager = ServiceProvider.getAnalyticsManager();
        if (this.directionsMode) {
            manager.trackEvent(1, "f", facility);
        
            Intent intent = new Intent(this.getActivity(), MapActivity.class);
            // Arguments
            MapArguments args = new MapArguments();
            LocationEntity mylocation = ServiceProvider.getLocationProvider().getLastResult();
            // A missing location or the NULL marker leaves mapEntity unset, so the map opens
            // without a starting map.
            if ((mylocation != null) && (mylocation != LocationEntity.NULL)) {
                args.mapEntity = Database.getMap(mylocation.mapId);
            }
            args.destination = facility;
            intent.putExtras(args.toBundle());
            // Clear the activities above the map
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.getActivity().startActivity(intent);
            // Track the search
            ((WeltazoApp)this.getActivity().getApplication()).trackEvent("Search", facility.getName());
        } else {
        	// Without the flag, the details screen opens with no extra arguments.
        	Navigator.openContentDetails(this.getActivity(), facility, null);
        }
        ((ContentPagerActivity) getActivity()).unregisterReceivers();
    }

    // LIFECYCLE OVERRIDE
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle intent = this.getArguments();
        // This is false when there are no arguments or the key is absent, because getBoolean
        // defaults to false. DirectionsToActivity's facility tabs pass true.
        this.directionsMode = intent != null && intent.getBoolean("content_directions");
    }
    
    // OVERRIDE
    
    @NonNull
    @Override
    public CategorizedContentAdapter<Category,FacilityEntity,?,?> getAdapter() {
        // Each call returns a new adapter, and rows bind only the facility title.
        return new BaseContentAdapter(getActivity()){
            @Override
            public final void updateContentView(WFSubContent content, BaseViewHolder holder) {
                FacilityEntity facility = (FacilityEntity) content;
                holder.text.setText(facility.getTitle());
            }
        };
    }

}
