/*
 * Lists the active venue's active coupons grouped by category, and opens a coupon's details when
 * it is tapped. The provider builds the category list and a content map keyed by category id
 * together. A category is added only when the database returns it. Rows show the coupon title.
 */
package com.weltazo.android.content.lists;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.weltazo.android.Navigator;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.CategoryEntity;
import com.weltazo.wflibrary.content.CouponEntity;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CouponsFragment extends BaseCategorizedContentFragment {

    private final CouponsProvider provider = new CouponsProvider();
    
    private final class CouponsProvider extends BaseCategorizedContentProvider<WFCategory,CouponEntity> {

        @Override
        public final void prepare() {
            this.categories = new ArrayList<WFCategory>();
            this.content = new SparseArrayCompat<List<CouponEntity>>();
            Collection<CouponEntity> coupons = Database.getCouponDatabase()
                    .getActiveCouponsBy(Database.Granularity.VENUE, Weltazo.getActiveState().getVenueId());
            for (CouponEntity coupon : coupons) {
                // Category ids are narrowed to int so they can serve as SparseArrayCompat keys.
                int category = (int) coupon.getCategoryId();
                List<CouponEntity> list = this.content.get(category);
                // The category is looked up on the first coupon that has it. If the database
                // returns none, that coupon is skipped, and so is every later coupon with the same
                // id, each repeating the lookup. For example, coupons in categories 3, 9 and 3
                // with 9 unknown give one group, 3, holding two coupons.
                if (list == null) {
                    CategoryEntity wfcat = Database.getCategory(category);
                    if (wfcat != null) {
                        list = new ArrayList<CouponEntity>();
                        this.content.put(category, list);
                        // Categories are appended in the order they are first seen.
                        this.categories.add(wfcat);
                    } else {
                        continue;
                    }
                }
                list.add(coupon);
            }

        }
    }
    
    // EVENTS
    
    @Override
    public void onContentClick(WFSubContent content) {
        CouponEntity coupon = (CouponEntity) content;
        // Log event
    	((ContentPagerActivity) getActivity()).unregisterReceivers();

        // The details screen opens with no extra arguments.
        Navigator.openContentDetails(this.getActivity(), coupon, null);
    }

    // OVERRIDE
    
    @NonNull
    @Override
    public CategorizedContentAdapter<WFCategory,CouponEntity,?,?> getAdapter() {
        return new BaseContentAdapter(getActivity()){
            @Override
            public final void updateContentView(WFSubContent content, BaseViewHolder holder) {
                CouponEntity coupon = (CouponEntity) content;
                holder.text.setText(coupon.getTitle());
            }
        };
    }

    @NonNull
    @Override
    public CategorizedContentProvider<WFCategory,CouponEntity> getProvider() {
        return this.provider;
    }

}
