package com.weltazo.android.content.lists;

import android.content.Context;
import android.view.View;

import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;

/** <p>
 * The base content adapter provides template implementation of the categorized content adapter.
 * This is to minimise boiler code. The benefit of this class is that is provides default
 * view holders (BaseViewHolder) for both categories and sub contents.
 * </p>
 * <p>
 * Ensure to use this class and not the {@link CategorizedContentAdapter} when you
 * don't want to implement your own version of view holder class.
 * </p>
 */
public abstract class BaseContentAdapter<Category extends WFCategory, Content extends WFSubContent>
	extends CategorizedContentAdapter<Category, Content, BaseViewHolder, BaseViewHolder>
{

	/**
	 * Category and content rows both use BaseViewHolder, so subclasses only need to fill in
	 * holder.text.
	 */
	public BaseContentAdapter(Context context)
	{
		super(context);
	}

	/** @see com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter#createCategoryViewHolder(android.view.View) */
	@Override
	public BaseViewHolder createCategoryViewHolder(View view)
	{
		// The same holder class serves both row kinds; only its text view is used by these lists.
		return new BaseViewHolder(view);
	}

	/** @see com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter#createContentViewHolder(android.view.View) */
	@Override
	public BaseViewHolder createContentViewHolder(View view)
	{
		return new BaseViewHolder(view);
	}

	/** @see com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter#updateCategoryView */
	@Override
	public void updateCategoryView(Category category, BaseViewHolder viewHolder)
	{
		// By default the header shows the category title, so category must not be null. Lists with
		// a single placeholder group override this to leave the header blank.
		viewHolder.text.setText(category.getTitle());
	}
}
