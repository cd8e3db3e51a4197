/*
 * Opens the map screen: on first creation it puts a WeltazoMapFragment over the whole content area
 * and passes along the launching intent's extras.
 */
package com.weltazo.android;

import android.os.Bundle;

/**
 * Shows WeltazoMapFragment, which reads the starting intent's extras as its arguments.
 */
public class MapActivity extends WeltazoActivity {

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // This is skipped on recreation, because the fragment manager restores the fragment it
        // already holds and adding it again would stack a second map.
        if (savedInstanceState == null) {
            final WeltazoMapFragment fragment = new WeltazoMapFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
