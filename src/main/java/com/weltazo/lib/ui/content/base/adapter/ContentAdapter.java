/*
 * Binds a flat content provider to a list view. getCount, getItem and getItemId all read
 * provider.getContent(), which gives the filtered list once a filter has been applied and the full
 * list before that. Filtering runs through a ContentFilter tied to this adapter: setProvider
 * starts it with the last constraint, and after the provider publishes its results the filter
 * calls applyFilter here to redraw. Rows are recycled, and their view holder is kept as the view's
 * tag.
 */
package com.weltazo.lib.ui.content.base.adapter;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.content.base.filter.ContentFilter;
import com.weltazo.lib.ui.content.base.provider.ContentProvider;
import com.weltazo.wflibrary.content.WFSubContent;

public abstract class ContentAdapter<Content extends WFSubContent, ViewHolder extends BaseViewHolder>
        extends BaseAdapter implements Adapter<ContentProvider<Content>> {

    /**
     * Tied to this adapter so filtering can reach the current provider and call applyFilter when
     * done.
     */
    private final ContentFilter filter = new ContentFilter(this);
    private final LayoutInflater inflater;

    @Nullable
    private ContentProvider<Content> provider;

    public ContentAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The position is passed so subclasses can choose a layout per row; by default every row uses
     * the same layout.
     */
    @LayoutRes public int getContentLayoutId(int position){
        return AppResources.LayoutIds.wf_li_conent;
    }

    /* Adapter<ContentProvider<Content> methods */

    @Override
    public @Nullable ContentProvider<Content> getProvider() {
        return provider;
    }

    /**
     * Refilters the new provider with the current constraint so its data matches the active
     * search. A null provider leaves the list empty. Subclasses must call super.
     */
    @CallSuper
    @Override
    public void setProvider(@Nullable ContentProvider<Content> provider) {
        this.provider = provider;
        if (provider != null){
            filter.filter(filter.getConstraint());
        }
    }

    /**
     * Redraws only when a provider is set, because with none every count is already 0.
     */
    @CallSuper
    @Override
    public void applyFilter() {

        if (provider != null) {
            notifyDataSetChanged();
        }
    }

    /* Filterable methods */

    @Override
    public ContentFilter getFilter() {
        return filter;
    }

    /* BaseAdapter methods */

    @Override
    public int getCount() {
        return provider == null ? 0 : provider.getContent().size();
    }

    @Override
    public @Nullable Content getItem(int position) {
        return provider == null ? null : provider.getContent().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's own id, which is why hasStableIds returns true below.
        return provider == null ? 0 : getItem(position).getId();
    }

    /**
     * The holder is created only when a row is first inflated and is then read back from the tag;
     * updateContentView runs on every call to rebind the recycled row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null){
            convertView = inflater.inflate(getContentLayoutId(position), parent, false);
            viewHolder = createViewHolder(convertView, position);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        updateContentView(getItem(position), position, viewHolder);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /* ContentAdapter methods */

    public abstract ViewHolder createViewHolder(View view, int position);

    /**
     * The holder is never null, since it was either just created or read back from a row inflated
     * here.
     */
    public abstract void updateContentView(Content content, int position, @NonNull ViewHolder holder);
}
