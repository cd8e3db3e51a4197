/*
 * Base for providers of content grouped by category. prepare fills the public categories list and
 * content map, with each category's items stored under that category's int id, and reload then
 * sorts both in place. Filtering happens in two phases: filter builds tempCategories and
 * tempContent from a constraint, off the UI thread, and applyFilter copies them into the filtered
 * fields under this object's lock. The getters return the filtered data when it is set and the
 * full data otherwise, so the adapter sees new results only after applyFilter.
 */
package com.weltazo.lib.ui.content.base.provider;

import android.annotation.SuppressLint;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseCategorizedContentProvider<Category extends WFCategory, Content extends WFSubContent>
        implements CategorizedContentProvider<Category, Content> {

    /**
     * Keyed by category id, so every category in categories needs an entry here.
     */
    public SparseArrayCompat<List<Content>> content;
    public List<Category> categories;

    /**
     * Results built by filter and waiting for applyFilter; null means no filter.
     */
    private SparseArrayCompat<List<Content>> tempContent;
    /**
     * Published results that the getters return; null means the getters fall back to the full
     * data.
     */
    private SparseArrayCompat<List<Content>> filteredContent;
    private List<Category> tempCategories;
    private List<Category> filteredCategories;

    private final Comparator<WFCategory> categoryComparator;
    private final Comparator<WFSubContent> contentComparator;

    @SuppressWarnings("unchecked")
    public BaseCategorizedContentProvider(){
        this(new AdapterUtils.WFCategoryComparator(), new AdapterUtils.WFContentComparator());
    }

    protected BaseCategorizedContentProvider(Comparator<WFCategory> categoryComparator, Comparator<WFSubContent> contentComparator){
        this.categoryComparator = categoryComparator;
        this.contentComparator = contentComparator;
    }

    /**
     * The subclass's prepare must fill categories and content before the sorting here, and both
     * are sorted in place.
     */
    @Override
    public void reload(){
        prepare();
        Collections.sort(categories, categoryComparator);
        sortContent(content);
    }

    @Override
    public List<Category> getCategories() {

        synchronized (this){
            return filteredCategories == null ? categories : filteredCategories;
        }
    }

    @Override
    public SparseArrayCompat<List<Content>> getContent() {
        synchronized (this) {
            return filteredContent == null ? content : filteredContent;
        }
    }

    /**
     * Runs on the UI thread from the filter's publishResults. After an empty constraint both temp
     * fields are null, so the getters go back to the full data.
     */
    @Override
    public void applyFilter() {
        synchronized (this) {
            filteredCategories = tempCategories;
            filteredContent = tempContent;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void filter(CharSequence constraint){
        // An empty or null constraint clears the pending results instead of building a copy.
        if (TextUtils.isEmpty(constraint)){
            tempCategories = null;
            tempContent = null;
        } else {
            // Matching is case-insensitive: the constraint and the title or description are both
            // lowercased before the substring test.
            String filter = constraint.toString().toLowerCase();
            List<Category> tempCategories = new ArrayList<>();
            SparseArrayCompat<List<Content>> tempContent = new SparseArrayCompat<>();
            List<Content> tempSubContentList = null;
            int categoryId;

            for (Category category : categories) {
                categoryId = (int) category.getId();

                if (tempCategories.isEmpty()){
                    tempCategories.add(category);
                    tempSubContentList = new ArrayList<>();
                    tempContent.put(categoryId, tempSubContentList);
                }

                // Each category's id must map to a list in content, because SparseArrayCompat.get
                // returns null for a missing key.
                for (WFSubContent subContent : content.get(categoryId)){

                    if (subContent.getTitle().toLowerCase().contains(filter) || (subContent.getDescription() != null && subContent.getDescription().toLowerCase().contains(filter))){
                        tempSubContentList.add((Content) subContent);
                    }
                }
            }

            // Results are sorted with the same comparators as reload, so a filtered list keeps the
            // same order as the full one.
            Collections.sort(tempCategories, categoryComparator);
            sortContent(tempContent);

            // The fields are assigned only after the results are fully built and sorted, so
            // applyFilter never publishes part of a result.
            this.tempCategories = tempCategories;
            this.tempContent = tempContent;
        }
    }

    @SuppressWarnings("unchecked")
    private void sortContent(SparseArrayCompat<List<Content>> sparseArray){
        int size = sparseArray.size();
        for (int i = 0; i < size; i ++){
            Collections.sort(sparseArray.valueAt(i), contentComparator);
        }
    }

    @Override
    public abstract void prepare();
}
