package com.weltazo.wflibrary.database;

import com.weltazo.wflibrary.content.CategoryEntity;
import com.weltazo.wflibrary.content.CouponEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.MediaEntity;
import com.weltazo.wflibrary.content.NoticeEntity;
import com.weltazo.wflibrary.content.TagEntity;

import java.util.List;

/**
 * Every content list (categories, facilities, tags, media, notices, coupons) has a matching
 * update-flag getter.
 */
public interface ContentSource {
  /**
   * Retrieves the current category update flag.
   * @return the update flag
   */
  long getCategoryUpdateFlag();

  /**
   * Retrieves the list of categories
   * @return the list of category entities
   */
  List<CategoryEntity> getCategories();

  /**
   * Retrieves the current facility update flag. See {@link #getCategoryUpdateFlag}.
   */
  long getDirectoryUpdateFlag();

  /**
   * Retrieves the list of facilities
   * @return the list of facility entities
   */
  List<FacilityEntity> getDirectories();

  /**
   * Retrieves the tag update flag. See {@link #getCategoryUpdateFlag}.
   */
  long getTagUpdateFlag();

  /**
   * Retrieves the list of tags
   * @return the list of tag entities
   */
  List<TagEntity> getTags();

  /**
   * Retrieves the multimedia update flag. See {@link #getCategoryUpdateFlag}.
   */
  long getMediaUpdateFlag();

  /**
   * Media list that goes with getMediaUpdateFlag.
   */
  List<MediaEntity> getMultimedia();

  /**
   * Update flags for notices and coupons; see getCategoryUpdateFlag.
   */
  long getNoticeUpdateFlag();

  List<NoticeEntity> getNotices();

  long getCouponUpdateFlag();

  List<CouponEntity> getCoupons();
}
