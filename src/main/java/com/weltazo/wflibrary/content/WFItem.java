package com.weltazo.wflibrary.content;

import android.os.Parcelable;

/**
 * The base interface for all the objects in the Weltazo system.
 */
@SuppressWarnings("WeakerAccess")
public interface WFItem extends Parcelable {
}
