/*
 * Gson target for the menu fetch, holding an update flag and the menu items.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.content.WFMenuItem;

import java.util.ArrayList;

@Keep
class FetchMenusResponse {
	@SerializedName("wf_menu_update_flag")
	@SuppressWarnings("unused")
	private long menuUpdateFlag;

	@SerializedName("menus")
	@SuppressWarnings("unused")
	private ArrayList<WFMenuItem> menus;

	public long getMenuUpdateFlag() {
		return menuUpdateFlag;
	}

	/**
	 * Returns the field directly, so the result is null when the response had no menus key.
	 */
	public ArrayList<WFMenuItem> getMenus() {
		return menus;
	}
}
