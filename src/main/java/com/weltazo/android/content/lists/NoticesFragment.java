/*
 * Lists the active venue's notices under a single group with a blank header. The provider's
 * prepare loads the notices from the database into one group keyed by NoCategory.NULL. The adapter
 * shows each notice's title and leaves the group header empty. A click unregisters the host
 * activity's receivers, then opens the notice's details.
 */
package com.weltazo.android.content.lists;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.weltazo.android.Navigator;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.lib.ui.content.base.NoCategory;
import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.NoticeEntity;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is capable of displaying the list of all notices belonging to the active
 * venue. Since notices do not belong to any category, they are grouped in a no category ({@link
 * com.weltazo.lib.ui.content.base.NoCategory}).
 */
public class NoticesFragment
        extends BaseCategorizedContentFragment {
    /**
     * the notice content provider
     */
    private NoticeProvider provider = new NoticeProvider();

    @Override
    public void onContentClick(WFSubContent content) {
        // The cast relies on prepare filling the only group with NoticeEntity items.
        NoticeEntity notice = (NoticeEntity) content;

        ((ContentPagerActivity) getActivity()).unregisterReceivers();

        // Receivers are unregistered first, and the host must be a ContentPagerActivity or the
        // cast throws ClassCastException.
        Navigator.openContentDetails(getActivity(), notice, null);
    }

    @NonNull
    @Override
    public CategorizedContentAdapter<NoCategory, NoticeEntity, ?, ?> getAdapter() {
        // A new anonymous adapter is built on each call. It is raw-typed, so its overrides take
        // the base WFCategory and WFSubContent types.
        return new BaseContentAdapter(getActivity()) {
            // This replaces the base adapter's binding, which would set the category title, so the
            // single NoCategory header stays blank.
            @Override
            public final void updateCategoryView(WFCategory category,
                                                    BaseViewHolder holder) {
                // leave the category view empty
            }

            @Override
            public final void updateContentView(WFSubContent content,
                                                   BaseViewHolder holder) {
                NoticeEntity notice = (NoticeEntity) content;

                holder.text.setText(notice.getTitle());
            }
        };
    }

    /**
     * @see com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment#getProvider()
     */
    @NonNull
    @Override
    public CategorizedContentProvider<NoCategory, NoticeEntity> getProvider() {
        return provider;
    }

    /**
     * the notice content provider
     */
    private final class NoticeProvider
            extends BaseCategorizedContentProvider<NoCategory, NoticeEntity> {
        @Override
        public final void prepare() {
            // Fresh collections on each prepare drop whatever an earlier run stored.
            categories = new ArrayList<>();
            content = new SparseArrayCompat<>();

            List<NoticeEntity> notices = Database
                    .getNotices(Weltazo.getActiveState().getVenueId());

            // With no notices, both collections stay empty, so no group is added at all instead of
            // an empty one.
            if (!notices.isEmpty()) {
                categories.add(NoCategory.NULL);

                // The notices list is stored as returned, under the int form of NoCategory.NULL's
                // id. That makes it the one child list of the one group.
                content.put((int) NoCategory.NULL.getId(), notices);
            }
        }
    }
}
