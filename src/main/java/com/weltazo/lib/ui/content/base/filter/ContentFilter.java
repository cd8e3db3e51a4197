package com.weltazo.lib.ui.content.base.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Filter;

import com.weltazo.lib.ui.content.base.adapter.Adapter;
import com.weltazo.lib.ui.content.base.provider.Provider;

/**
 * Delegates filtering to the adapter's provider. android.widget.Filter calls performFiltering on a
 * worker thread and publishResults on the UI thread.
 */
public class ContentFilter extends Filter {

    private final Adapter<?> adapter;

    @Nullable
    private OnFilterListener listener;
    @Nullable
    private volatile CharSequence constraint;

    public ContentFilter(@NonNull Adapter<?> adapter){
        this.adapter = adapter;
    }

    public void setOnFilterListener(OnFilterListener listener){
        this.listener = listener;
    }

    public @Nullable CharSequence getConstraint() {
        return constraint;
    }

    /**
     * The provider swaps in its pending results before the adapter refreshes, so the redraw reads
     * the new data. Results of a search that a newer one has already started to replace are not applied.
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (!TextUtils.equals(constraint, this.constraint)){
            return;
        }
        final Provider provider = adapter.getProvider();
        if (provider != null){
            provider.applyFilter();
        }
        adapter.applyFilter();
        if (listener != null){
            listener.onFilterDone(constraint);
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Keeps the constraint so setProvider can re-run it. Results live in the provider, so no
        // FilterResults are returned.
        this.constraint = constraint;
        final Provider provider = adapter.getProvider();
        if (provider != null){
            provider.filter(constraint);
        }
        return null;
    }

    public interface OnFilterListener {

        void onFilterDone(CharSequence constraint);
    }
}
