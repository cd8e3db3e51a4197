/*
 * Feeds an expandable list where each group is a venue type and each child is a venue of that
 * type, both read from VenueListFactory. A group position indexes the factory's venueTypes list.
 * The type id found there is then the key into the factory's per-type venue lists, so each child
 * is resolved in two steps. The factory drops types that have no venues, so every group shown has
 * at least one child.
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
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.VenueTypeEntity;

final class VenueListAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    /**
     * Shared data source; its lists are read on each call rather than copied, so counts follow
     * whatever the factory holds.
     */
    private final VenueListFactory factory;

    @Override
    public final Object getChild(final int groupPosition, final int childPosition) {
        return getVenue(groupPosition, childPosition);
    }

    @Override
    public final Object getGroup(final int groupPosition) {
        return getCategory(groupPosition);
    }

    public VenueListAdapter(final Context context, final VenueListFactory factory) {
        this.inflater = LayoutInflater.from(context);
        this.factory = factory;
    }

    @Override
    public final int getGroupCount() {
        return this.factory.venueTypes.size();
    }

    @Override
    public final int getChildrenCount(final int groupPosition) {
        // Children are looked up by the group's type id, not its position; for a group at position
        // 2 with type id 7, this returns the size of the list stored under key 7.
        return factory.getVenuesByType(getGroupId(groupPosition)).size();
    }

    private VenueTypeEntity getCategory(final int groupPosition) {
        return this.factory.venueTypes.get(groupPosition);
    }

    private VenueEntity getVenue(final int groupPosition, final int childPosition) {
        return this.factory.getVenuesByType(getGroupId(groupPosition)).get(childPosition);
    }

    /**
     * Group ids are type ids and child ids are venue ids, which is what hasStableIds relies on.
     */
    @Override
    public final long getGroupId(final int groupPosition) {
        return getCategory(groupPosition).getTypeId();
    }

    @Override
    public final long getChildId(final int groupPosition, final int childPosition) {
        return getVenue(groupPosition, childPosition).getId();
    }

    @Override
    public final View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
            final ViewGroup parent) {
        // Header rows are recycled through a tagged view holder. The arrow icon is set on every
        // bind, down when expanded and right when collapsed, so a recycled row never keeps a stale
        // arrow.
        VenueViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wf_li_category, parent, false);

            holder = new VenueViewHolder();
            holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (VenueViewHolder) convertView.getTag();
        }

        final VenueTypeEntity category = getCategory(groupPosition);
        holder.label.setText(category.getName());

        if (isExpanded) {
            holder.icon.setImageResource(R.drawable.ic_arrow_bottom_unselected);
        } else {
            holder.icon.setImageResource(R.drawable.ic_arrow_right_unselected);
        }

        return convertView;
    }

    @Override
    public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            View convertView, final ViewGroup parent) {
        // Child rows use a different layout, look up the icon under the app's own R.id.icon rather
        // than android.R.id.icon, and bind only the label.
        VenueViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wf_li_conent, parent, false);

            holder = new VenueViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (VenueViewHolder) convertView.getTag();
        }

        final VenueEntity v = getVenue(groupPosition, childPosition);
        holder.label.setText(v.getName());

        return convertView;
    }

    @Override
    public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    private static final class VenueViewHolder {
        public ImageView icon;
        public TextView label;
    }
}
