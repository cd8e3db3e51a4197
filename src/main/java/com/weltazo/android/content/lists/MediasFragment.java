/*
 * Lists the active venue's media items in an expandable list, grouped by category. The inner
 * provider's prepare reads the venue's media from the database and buckets them by category id.
 * The adapter labels each item with a type prefix and its title. A click unregisters the host
 * activity's receivers, then hands the item to the details screen. The fragment keeps one provider
 * instance for its whole life, while getAdapter builds a new adapter on every call.
 */
package com.weltazo.android.content.lists;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.weltazo.android.R;
import com.weltazo.android.Navigator;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.CategoryEntity;
import com.weltazo.wflibrary.content.MediaEntity;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFMedia;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This fragment is capable of displaying the list of all audio, video and image
 * contents belonging to the active venue. It organizes the content in categories.
 */
public class MediasFragment
	extends BaseCategorizedContentFragment
{
	/** the media content provider */
	private final MediaProvider provider = new MediaProvider();

	/** the media content provider */
	private final class MediaProvider
		extends BaseCategorizedContentProvider<WFCategory, MediaEntity>
	{
		@Override
		public final void prepare()
		{
			// Both collections are replaced rather than cleared, so nothing from an earlier
			// prepare run survives into this one.
			categories = new ArrayList<>();
			content = new SparseArrayCompat<>();

			MediaEntity media;

			List<MediaEntity> medias = Database.getMediaIn(Database.Granularity.VENUE,
				Weltazo.getActiveState().getVenueId());

			for (Iterator<MediaEntity> i = medias.iterator(); i.hasNext();)
			{
				media = i.next();

				// The category id is narrowed to int because SparseArrayCompat keys are ints.
				int id = (int) media.getCategoryId();

				List<MediaEntity> list = content.get(id);

				// Example: media with category ids 3, 5, 3 give categories [3, 5] in order of
				// first appearance, and content 3 → [first, third], 5 → [second].
				if (null == list)
				{
					// This lookup happens only when an id has no list yet. A media whose category
					// is not found adds no list, so later media with the same id repeat the lookup
					// and are skipped too.
					CategoryEntity category = Database.getCategory(id);

					// skip media whose category is unknown
					if (category == null)
						continue;

					list = new ArrayList<>();

					content.put(id, list);
					categories.add(category);
				}

				list.add(media);
			}
		}
	}

	@Override
	public void onContentClick(WFSubContent content)
	{
		// The cast relies on prepare filling every list with MediaEntity items only.
		MediaEntity media = (MediaEntity) content;

		((ContentPagerActivity) getActivity()).unregisterReceivers();

		// Receivers are unregistered before navigating, and the host must be a
		// ContentPagerActivity or the cast above throws ClassCastException.
		Navigator.openContentDetails(getActivity(), media, null);
	}

	@NonNull
	@Override
	public CategorizedContentAdapter<WFCategory, MediaEntity, ?, ?> getAdapter()
	{
		return new BaseContentAdapter(getActivity())
		{
			@Override
			public final void updateContentView(WFSubContent content, BaseViewHolder holder)
			{
				MediaEntity media = (MediaEntity) content;
				Resources r = MediasFragment.this.getResources();
				String s;

				// Any type other than AUDIO or IMAGE falls through to the video prefix.
				if (media.getType() == WFMedia.MediaType.AUDIO)
					s = r.getString(R.string.audio_prepend);
				else if (media.getType() == WFMedia.MediaType.IMAGE)
					s = r.getString(R.string.image_prepend);
				else
					s = r.getString(R.string.video_prepend);

				// For example, an audio item titled Intro shows the audio_prepend string, a space,
				// then Intro.
				holder.text.setText(s + " " + media.getTitle());
			}
		};
	}

	/**
	 * @see com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment#getProvider()
	 */
	@NonNull
	@Override
	public CategorizedContentProvider<WFCategory, MediaEntity> getProvider()
	{
		return provider;
	}
}
