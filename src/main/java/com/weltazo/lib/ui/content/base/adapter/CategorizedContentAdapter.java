/*
 * Binds a categorized provider to an expandable list, with one group per category and one child
 * per content item. Children are found by category id, not by group position: the adapter turns a
 * group position into a category, takes its id and looks up that category's list in the provider's
 * sparse array. A ContentFilter tied to this adapter runs the provider's filter off the UI thread,
 * then calls provider.applyFilter and this class's applyFilter. While a non-empty constraint is
 * active, every group header is drawn as an invisible placeholder, so only matching items show.
 * Subclasses create and fill the view holders through four abstract hooks.
 */
package com.weltazo.lib.ui.content.base.adapter;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.content.base.NoCategory;
import com.weltazo.lib.ui.content.base.filter.ContentFilter;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;

public abstract class CategorizedContentAdapter<Category extends WFCategory, Content extends WFSubContent,
        CategoryViewHolder extends BaseViewHolder , ContentViewHolder extends BaseViewHolder>
        extends BaseExpandableListAdapter implements Adapter<CategorizedContentProvider<Category, Content>>{

    /**
     * Created with this adapter, so the filter can reach the current provider and call back
     * applyFilter after results are published.
     */
    private final ContentFilter filter = new ContentFilter(this);
    private final LayoutInflater inflater;
    private final Context context;

    @Nullable
    private CategorizedContentProvider<Category, Content> provider;

    /**
     * True only while the filter constraint is empty; getGroupView reads it to hide category
     * headers during a search.
     */
    private boolean showCategories = true;

    public CategorizedContentAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Subclasses may override this to inflate a different header row; the inflated layout must
     * give the holder an icon view.
     */
    @LayoutRes protected int getCategoryLayoutId(){
        return AppResources.LayoutIds.wf_li_category;
    }

    @LayoutRes protected int getContentLayoutId(){
        return AppResources.LayoutIds.wf_li_conent;
    }

    /* Adapter<CategorizedContentProvider<Category, Content>> methods */

    @Nullable
    @Override
    public CategorizedContentProvider<Category, Content> getProvider() {
        return provider;
    }

    /**
     * Reruns the last constraint against the new provider so its filtered state matches what the
     * user typed. With a null provider nothing is filtered, and every count falls to 0. Subclasses
     * overriding this must call super.
     */
    @CallSuper
    @Override
    public void setProvider(CategorizedContentProvider<Category, Content> provider) {
        this.provider = provider;
        if (provider != null){
            filter.filter(filter.getConstraint());
        }
    }

    @CallSuper
    @Override
    public void applyFilter() {
        // Examples: a null or "" constraint gives true, so headers show; "caf" gives false, so
        // headers are hidden and the children appear as one run of rows.
        showCategories = TextUtils.isEmpty(filter.getConstraint());
        notifyDataSetChanged();
    }

    public boolean isCategoriesShown() {
        return showCategories;
    }

    /* Filterable methods */

    @Override
    public ContentFilter getFilter() {
        return filter;
    }

    /* ExpandableListAdapter methods */

    @Override
    public Content getChild(int groupPosition, int childPosition) {
        // The provider keys content by category id, so the lookup goes group position, then
        // category, then id, then that id's list. The long id is narrowed to int to use it as a
        // sparse array key.
        return provider == null ? null : provider.getContent().get((int) getGroupId(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return provider == null ? 0 : getChild(groupPosition, childPosition).getId();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return provider == null ? 0 : provider.getContent().get((int) getGroupId(groupPosition)).size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        // The provider's list is already typed by Category, so this cast does not change the
        // value.
        return provider == null ? null : (Category) provider.getCategories().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return provider == null ? 0 : provider.getCategories().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return provider == null ? 0 : getGroup(groupPosition).getId();
    }

    /**
     * Standard row recycling: a new row is inflated and its holder stored as the tag only when
     * there is no convertView; otherwise the tagged holder is reused. The child is rebound on
     * every call either way.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ContentViewHolder viewHolder;

        if (convertView == null){
            convertView = inflater.inflate(getContentLayoutId(), parent, false);
            viewHolder = createContentViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContentViewHolder) convertView.getTag();
        }

        updateContentView(getChild(groupPosition, childPosition), viewHolder);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView;
        CategoryViewHolder viewHolder;
        Category category = getGroup(groupPosition);

        // A NoCategory group or an active search gets a zero-size GONE View in place of a header.
        // Its children are still listed, only the header row disappears.
        if (category instanceof NoCategory || !showCategories) {
            rowView = new View(context);
            rowView.setVisibility(View.GONE);
        } else {

            // A recycled placeholder from the branch above has no tag, so it must be replaced by a
            // freshly inflated header rather than cast to a holder.
            if (convertView == null || convertView.getTag() == null) {
                rowView = inflater.inflate(getCategoryLayoutId(), parent, false);
                viewHolder = createCategoryViewHolder(rowView);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (CategoryViewHolder) convertView.getTag();
            }

            // The arrow points down for an expanded group and right for a collapsed one, and it is
            // reset on every bind because recycled rows keep their old icon.
            if (isExpanded) {
                viewHolder.icon.setImageResource(AppResources.DrawableIds.ic_arrow_bottom_unselected);
            } else {
                viewHolder.icon.setImageResource(AppResources.DrawableIds.ic_arrow_right_unselected);
            }

            updateCategoryView(category, viewHolder);
        }

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the categories' and items' own getId values, not from positions, so they
        // stay the same when filtering changes positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Counts as empty when no group has any child, even if categories exist. Example: three
     * categories with 0 items each give true; one item anywhere gives false.
     */
    @Override
    public boolean isEmpty() {
        boolean isEmpty = true;

        for (int i = 0; i < getGroupCount(); i++){

            if (getChildrenCount(i) > 0){
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Called once for each newly inflated header row; the holder is then kept as that row's tag.
     */
    public abstract CategoryViewHolder createCategoryViewHolder(View view);

    /**
     * Called on every header bind, after the expand arrow has been set.
     */
    public abstract void updateCategoryView(Category category, CategoryViewHolder holder);

    public abstract ContentViewHolder createContentViewHolder(View view);

    public abstract void updateContentView(Content content, ContentViewHolder holder);
}
