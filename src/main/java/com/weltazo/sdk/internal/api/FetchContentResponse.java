/*
 * Gson target for the content fetch, exposed through ContentSource. It carries six sections,
 * categories, directories, coupons, multimedia, notices and tags, and pairs each with its own
 * update flag. The flags correspond to the six time parameters of VenueRestService.fetchContent:
 * category to catTime, directory to dirTime, coupon to coupTime, multimedia to mediaTime, notice
 * to noticeTime and tag to tagTime. List getters never return null. A missing key gives an
 * immutable empty list, while a present key returns the parsed list itself.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.content.CategoryEntity;
import com.weltazo.wflibrary.content.CouponEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.MediaEntity;
import com.weltazo.wflibrary.content.NoticeEntity;
import com.weltazo.wflibrary.content.TagEntity;
import com.weltazo.wflibrary.database.ContentSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
class FetchContentResponse implements ContentSource {

	/**
	 * Update flags are longs read directly from the JSON, and a key the server leaves out keeps
	 * its field at 0.
	 */
	@SuppressWarnings("unused")
	@SerializedName("wf_category_update_flag")
	private long categoryUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_directory_update_flag")
	private long directoryUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_coupon_update_flag")
	private long couponUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_multimedia_update_flag")
	private long mediaUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_notice_update_flag")
	private long noticeUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_tag_update_flag")
	private long tagUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("categories")
	private ArrayList<CategoryEntity> categories;

	/**
	 * The directories key is parsed as FacilityEntity items, and getDirectories returns them under
	 * that type.
	 */
	@SuppressWarnings("unused")
	@SerializedName("directories")
	private ArrayList<FacilityEntity> directories;

	@SuppressWarnings("unused")
	@SerializedName("coupons")
	private ArrayList<CouponEntity> coupons;

	@SuppressWarnings("unused")
	@SerializedName("multimedia")
	private ArrayList<MediaEntity> multimedia;

	@SuppressWarnings("unused")
	@SerializedName("notices")
	private ArrayList<NoticeEntity> notices;

	@SuppressWarnings("unused")
	@SerializedName("tags")
	private ArrayList<TagEntity> tags;

	@Override
	public long getCategoryUpdateFlag() {
		return categoryUpdateFlag;
	}

	@Override
	public long getDirectoryUpdateFlag() {
		return directoryUpdateFlag;
	}

	@Override
	public long getCouponUpdateFlag() {
		return couponUpdateFlag;
	}

	@Override
	public long getMediaUpdateFlag() {
		return mediaUpdateFlag;
	}

	@Override
	public long getNoticeUpdateFlag() {
		return noticeUpdateFlag;
	}

	@Override
	public long getTagUpdateFlag() {
		return tagUpdateFlag;
	}

	@Override
	public List<CategoryEntity> getCategories() {
		// emptyList is shared and immutable, so adding to the result fails when categories was
		// absent; copy the list first if it must grow.
		return categories == null ? Collections.<CategoryEntity>emptyList() : categories;
	}

	@Override
	public List<FacilityEntity> getDirectories() {
		return directories == null ? Collections.<FacilityEntity>emptyList() : directories;
	}

	@Override
	public List<CouponEntity> getCoupons() {
		return coupons == null ? Collections.<CouponEntity>emptyList() : coupons;
	}

	@Override
	public List<MediaEntity> getMultimedia() {
		return multimedia == null ? Collections.<MediaEntity>emptyList() : multimedia;
	}

	@Override
	public List<NoticeEntity> getNotices() {
		return notices == null ? Collections.<NoticeEntity>emptyList() : notices;
	}

	@Override
	public List<TagEntity> getTags() {
		return tags == null ? Collections.<TagEntity>emptyList() : tags;
	}
}
