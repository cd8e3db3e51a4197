/*
 * Shows the buildings of one venue as an expandable list with a single group, and that group is
 * the venue itself. Building data comes from the shared VenueListFactory, which loads a venue's
 * buildings on first request and caches them. Every child lookup uses its child position to index
 * that cached list. The group header is an empty placeholder view, so only building rows are
 * visible.
 */
package com.weltazo.android.content.venues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltazo.android.R;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.VenueEntity;

final class BuildingListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final VenueListFactory venues;
    /**
     * Id of the venue whose buildings are listed; it is also the id returned for the single group.
     */
    private final long venueId;

    /**
     * groupPosition is ignored because getGroupCount reports only one group.
     */
    @Override
    public final Object getChild(final int groupPosition, final int childPosition) {
        return getBuilding(childPosition);
    }

    @Override
    public final Object getGroup(final int groupPosition) {
        // Linear search of the factory's venue list for venueId; returns null when no listed venue
        // has that id.
        final long groupId = getGroupId(groupPosition);
        VenueEntity result = null;

        for (VenueEntity v : venues.allVenues) {
            if (groupId == v.getId()) {
                result = v;
                break;
            }
        }

        return result;
    }

    public BuildingListAdapter(final Context context, final VenueListFactory venues, final long venueId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.venues = venues;
        this.venueId = venueId;
    }

    /**
     * Each call goes through getBuildings, which queries the database only the first time for a
     * given venue.
     */
    private BuildingEntity getBuilding(final int childPosition) {
        return venues.getBuildings(venueId).get(childPosition);
    }

    @Override
    public final long getChildId(final int groupPosition, final int childPosition) {
        return getBuilding(childPosition).getId();
    }

    @Override
    public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            View convertView, final ViewGroup parent) {
        // Rows are recycled: a row is inflated only when convertView is null, and its holder is
        // stored as the tag so reuse skips findViewById. Only the label is bound; the icon view is
        // looked up but never changed.
        BuildingViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wf_li_conent, parent, false);

            holder = new BuildingViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (BuildingViewHolder) convertView.getTag();
        }

        final BuildingEntity building = getBuilding(childPosition);
        holder.label.setText(building.getName());

        return convertView;
    }

    @Override
    public final int getChildrenCount(final int groupPosition) {
        return venues.getBuildings(venueId).size();
    }

    @Override
    public final int getGroupCount() {
        return 1;
    }

    @Override
    public final long getGroupId(final int groupPosition) {
        return venueId;
    }

    /**
     * A blank View means the single group has no visible header.
     */
    @Override
    public final View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
            final ViewGroup parent) {
        if (convertView == null) {
            convertView = new View(this.context);
        }

        return convertView;
    }

    /**
     * Ids stay stable because the group id is the venue id and child ids are building entity ids.
     */
    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    private static final class BuildingViewHolder {
        public ImageView icon;
        public TextView label;
    }
}
