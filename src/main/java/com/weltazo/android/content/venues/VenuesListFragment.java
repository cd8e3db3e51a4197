/*
 * Shows venues, or the buildings of one venue, in an expandable list where at most one group is
 * open at a time. The adapter is chosen by mode once both the list view and the shared factory
 * exist, which can happen in either order. Child clicks go to a venue or a building depending on
 * mode. Scroll position and the open group are saved and reapplied on the next resume.
 */
package com.weltazo.android.content.venues;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.weltazo.android.R;

/**
 * This fragment shows our list of venues.
 */

public class VenuesListFragment extends VenuesBaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {
    /**
     * Scroll and expansion snapshot; selectedGroup is -1 when no group was open.
     */
    private static final class ListState {
        public final int selectedGroup;
        public final int position;
        public ListState(int position, int selectedGroup) {
            this.position = position;
            this.selectedGroup = selectedGroup;
        }
        public ListState(Bundle state) {
            position = state.getInt("state:position");
            selectedGroup = state.getInt("state:selection");
        }
    }

    private ExpandableListView listView;
    private BuildingListAdapter buildingsAdapter;
    private VenueListAdapter categoriesAdapter;
    private VenueListFactory listFactory;
    /**
     * Set when state is saved or read in onActivityCreated, then applied and cleared by the next
     * onResume.
     */
    private ListState pendingState = null;

    @Override
    public void setVenuesListFactory(VenueListFactory factory) {
        listFactory = factory;
        // May run before onCreateView; updateAdapter then does nothing, and onActivityCreated
        // applies the adapter later.
        updateAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int selectedGroup = -1;
        // Only the first expanded group is saved, which is enough because onGroupClick keeps at
        // most one open.
        for(int i = 0, groups = groupCount(); i < groups; ++i) {
            if (listView.isGroupExpanded(i)) {
                selectedGroup = i;
                break;
            }
        }
        // Also kept locally so a resume without recreation restores the same position.
        pendingState = new ListState(listView.getFirstVisiblePosition(), selectedGroup);
        outState.putInt("state:selection", pendingState.selectedGroup);
        outState.putInt("state:position", pendingState.position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateAdapter();
        if (savedInstanceState != null) {
            pendingState = new ListState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        if (pendingState != null) {
            if (pendingState.selectedGroup >= 0) {
                // The group is expanded before scrolling so the saved flat position counts its
                // children again.
                listView.expandGroup(pendingState.selectedGroup);
            }
            listView.smoothScrollToPosition(pendingState.position);
            pendingState = null;
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wf_categorized_content_list, container, false);
        listView = (ExpandableListView) view.findViewById(android.R.id.list);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        return view;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        final boolean isExpanded = listView.isGroupExpanded(groupPosition);
        // Collapsing every group, then re-expanding only one that was closed, means a tap on the
        // open group closes it and a tap on another group swaps which is open.
        for (int i = 0, count = groupCount(); i < count; ++i) {
            listView.collapseGroup(i);
        }
        if (!isExpanded) {
            listView.expandGroup(groupPosition);
            listView.setSelectedGroup(groupPosition);
        }
        return true; // do not propagate event
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        if (getMode() == Mode.VENUE) {
            // The child id is a venue id in venue mode and a building id within the current venue
            // in building mode.
            gotoVenue(id);
        } else {
            gotoBuilding(getVenueId(), id);
        }
        return true;
    }

    @Override
    public void onVenueMode() {
        super.onVenueMode();
        updateAdapter();
    }

    @Override
    public void onBuildingMode(long venueId) {
        super.onBuildingMode(venueId);
        updateAdapter();
    }

    private void updateAdapter() {
        if (listView != null && listFactory != null) {
            if (getMode() == Mode.VENUE) {
                if (categoriesAdapter == null) {
                    // The category adapter is built once and reused; the building adapter is
                    // rebuilt each time because it depends on the venue id.
                    categoriesAdapter = new VenueListAdapter(getActivity(), listFactory);
                }
                listView.setAdapter(categoriesAdapter);
            } else {
                buildingsAdapter = new BuildingListAdapter(getActivity(), listFactory, getVenueId());
                listView.setAdapter(buildingsAdapter);
                // Building mode opens the first group straight away.
                listView.expandGroup(0);
            }
        }
    }

    private int groupCount() {
        final ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        // Zero before any adapter has been set.
        return adapter == null ? 0 : adapter.getGroupCount();
    }
}
