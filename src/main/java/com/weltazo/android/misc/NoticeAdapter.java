/*
 * Adapts a public list of NoticeEntity objects for HomeNotificationContainer. Callers edit notices
 * directly and then call notifyDataSetChanged, which copies notices into visibleItems. getCount,
 * getItem and getView read only that copy, so edits stay invisible until the next notify. Each
 * view inflates home_notification and hides the icon for type -1 notices. A comparator orders type
 * 1 notices first.
 */
package com.weltazo.android.misc;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltazo.android.R;
import com.weltazo.wflibrary.content.NoticeEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class NoticeAdapter extends BaseAdapter {

    private final Context context;

    public final List<NoticeEntity> notices = new ArrayList<NoticeEntity>();
    /**
     * Package-private so the container can read the displayed first item when its close button is
     * pressed.
     */
    final List<Object> visibleItems = new ArrayList<Object>();

    public NoticeAdapter(final Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        return visibleItems.size();
    }

    @Override
    public final Object getItem(final int position) {
        return visibleItems.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // convertView is never reused; a new row is inflated on every call. The flipper calls this
        // once per page on each rebuild.
        final View view = LayoutInflater.from(context).inflate(R.layout.home_notification, parent, false);

        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        final TextView text = (TextView) view.findViewById(R.id.text);

        final Object item = getItem(position);
        if (item instanceof NoticeEntity) {
            final NoticeEntity notification = (NoticeEntity) item;

            if (notification.getType() == -1) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(R.drawable.ic_notification_news);
            }

            text.setText(notification.getTitle());
            text.setMaxLines(3);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Refreshes the copy before notifying observers, so they read the new contents when they
        // rebuild.
        visibleItems.clear();
        visibleItems.addAll(notices);

        super.notifyDataSetChanged();
    }

    public static final class NoticeComparator implements Comparator {

        @Override
        public final int compare(final Object lhs, final Object rhs) {
            final NoticeEntity left = (NoticeEntity) lhs;
            final NoticeEntity right = (NoticeEntity) rhs;

            int compare;

            // Type 1 sorts before every other type, and any two other types compare equal. A
            // stable sort such as Collections.sort therefore keeps their existing order: types 3,
            // 1, 2 become 1, 3, 2.
            if (left.getType() == right.getType()) {
                compare = 0;
            } else if (left.getType() == 1) {
                compare = -1;
            } else if (right.getType() == 1) {
                compare = 1;
            } else {
                compare = 0;
            }

            return compare;
        }

    }

}
