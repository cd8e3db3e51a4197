/*
 * Provider whose data is a category list plus, for each category id, a list of content; the
 * categorized adapter looks children up by that id.
 */
package com.weltazo.lib.ui.content.base.provider;

import android.support.v4.util.SparseArrayCompat;

import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;

import java.util.List;

public interface CategorizedContentProvider<Category extends WFCategory, Content extends WFSubContent>
        extends Provider{

    List<Category> getCategories();

    SparseArrayCompat<List<Content>> getContent();
}
