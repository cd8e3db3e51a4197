package com.weltazo.wflibrary.content;

/**
 * Interface for a coupon object.
 *
 */
@SuppressWarnings("WeakerAccess")
public interface WFCoupon extends WFMapContent {
}
