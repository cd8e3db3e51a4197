/*
 * Adds a directions action to the shared details screen. For content that has a map position, it
 * opens the map activity with that content as destination. It starts from the user's last known
 * map when one is known, and passes on any category selection from the fragment arguments.
 */
package com.weltazo.android.content.details;

import android.content.Intent;

import com.weltazo.android.MapActivity;
import com.weltazo.android.WeltazoMapFragment;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.navigation.MapArguments;
import com.weltazo.lib.ui.content.details.WFContentDetailsFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

public class ContentDetailsFragment extends WFContentDetailsFragment {
    
    @Override
    public void directions() {
        WFSubContent destination = getContent();
        // Content that is not a WFMapContent has no map position, so the action does nothing for
        // it.
        if (destination instanceof WFMapContent) {
            Intent intent = new Intent(getActivity(), MapActivity.class);
            // Put the arguments
            MapArguments args = new MapArguments();
            LocationEntity mylocation = ServiceProvider.getLocationProvider().getLastResult();
            // The last result may be absent or the NULL marker. In either case mapEntity stays
            // unset and the map activity gets no starting map.
            if ((mylocation != null) && (mylocation != LocationEntity.NULL)) {
                args.mapEntity = Database.getMap(mylocation.mapId);
            }
            args.destination = (WFMapContent) destination;
            // This is null when the arguments lack the key, and MapArguments then leaves it out of
            // the bundle.
            args.selectedCategories = getArguments().getIntegerArrayList(WeltazoMapFragment.ARG_SELECTED_CATEGORY);
            intent.putExtras(args.toBundle());
            // Clear the activities above the map
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

}
