/*
 * Holds a ListView, an empty view and a progress view, switching between a loading state (progress
 * only) and a shown state (the list, plus the empty view when the adapter has no items). The
 * children come from the layout named by android:layout, found by the framework ids list, empty
 * and progress, or are created in code. While the layout is attached, a DataSetObserver on the
 * adapter re-picks the state on every data change.
 */
package com.weltazo.lib.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltazo.lib.AppResources;

public class ListViewLayout extends FrameLayout implements AdapterView.OnItemClickListener {

    /**
     * Lets setListAdapter register the observer only while attached, matching the register and
     * unregister calls in the attach and detach callbacks.
     */
    private boolean isAttached = false;
    private ListView listView;
    private View empty;
    private View progress;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter != null) {
                // An adapter that becomes empty passes false, which hides the list and empty view
                // and shows progress rather than the empty text.
                setListShown(!listAdapter.isEmpty());
            }
        }
    };

    public ListViewLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ListViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ListViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public ListViewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        String emptyText = null;
        int layout = 0;
        if (attrs != null) {
            // Reads the empty text and an optional layout resource from the ListViewLayout
            // styleable; without attrs both keep their defaults.
            TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.styleable.ListViewLayout);
            emptyText = ta.getString(AppResources.styleable.ListViewLayout_empty_text);
            layout = ta.getResourceId(AppResources.styleable.ListViewLayout_android_layout, 0);
            ta.recycle();
        }
        if (layout > 0) {
            // The inflated layout must contain a ListView with id android.R.id.list, because
            // findViews casts it and sets listeners on it; the empty and progress views may be
            // absent.
            inflate(context, layout, this);
        } else {
            inflateListView(context);
            inflateProgress(context);
            inflateEmptyText(context);
        }
        findViews();
        setEmptyText(emptyText);
        // Starts in the loading state until an adapter is set.
        setListShown(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            listAdapter.registerDataSetObserver(observer);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            listAdapter.unregisterDataSetObserver(observer);
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            // Unregisters from the outgoing adapter so it no longer drives this layout.
            listAdapter.unregisterDataSetObserver(observer);
        }
        listView.setAdapter(adapter);
        if (adapter != null) {
            // A non-empty adapter shows the list at once and an empty one shows progress; a null
            // adapter leaves visibility unchanged.
            setListShown(!adapter.isEmpty());
            if (isAttached) {
                adapter.registerDataSetObserver(observer);
            }
        }
    }

    public ListAdapter getListAdapter() {
        return listView.getAdapter();
    }

    public ListView getListView() {
        return listView;
    }

    public void filter(CharSequence s) {
        ListAdapter listAdapter = getListAdapter();
        // Does nothing for adapters that are not Filterable.
        if (listAdapter != null && listAdapter instanceof Filterable) {
            ((Filterable) listAdapter).getFilter().filter(s);
        }
    }

    public void setEmptyText(CharSequence text) {
        // Only a TextView empty view receives text; any other view type keeps its own content.
        if (empty != null && empty instanceof TextView) {
            ((TextView) empty).setText(text);
        }
    }

    /**
     * With shown true the empty view is visible only when the adapter is missing or has no items;
     * with false only the progress view is visible.
     */
    public void setListShown(boolean shown) {
        if (shown) {
            ListAdapter listAdapter = listView.getAdapter();
            boolean hasValues = listAdapter != null && !listAdapter.isEmpty();
            if (empty != null) {
                empty.setVisibility(hasValues ? View.GONE : View.VISIBLE);
            }
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        } else {
            if (empty != null) {
                empty.setVisibility(View.GONE);
            }
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Registered on the list in findViews; the body is empty, so item clicks do nothing here
     * unless a subclass overrides it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    private void inflateProgress(Context context) {
        View v = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        v.setId(android.R.id.progress);
        addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void inflateEmptyText(Context context) {
        View v;
        v = new TextView(context);
        ((TextView) v).setTextAppearance(context, android.R.style.TextAppearance_Large);
        v.setId(android.R.id.empty);
        addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void inflateListView(Context context) {
        View v = new ListView(context);
        v.setId(android.R.id.list);
        // Added first, so the progress and empty views added afterwards draw on top of it in the
        // FrameLayout.
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void findViews() {
        // Looks children up by framework id, which works for both the inflated layout and the
        // views created in code.
        listView = (ListView) findViewById(android.R.id.list);
        empty = findViewById(android.R.id.empty);
        progress = findViewById(android.R.id.progress);
        listView.setOnItemClickListener(this);
        // Also hands the empty view to the ListView, which toggles it and itself as the adapter
        // becomes empty or not.
        listView.setEmptyView(empty);
    }
}
