/*
 * Declares a single callback, click, that receives a WFSubContent item.
 */
package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

import com.weltazo.wflibrary.content.WFSubContent;

@Keep
public interface OnItemClickListener {

    void click(WFSubContent item);
}
