package com.weltazo.lib.ui.content.base.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltazo.lib.R;

/**
 * Row holder with the row's text1 and icon views (the icon is android:icon or the app's icon id).
 */
public class BaseViewHolder {
    public TextView text;
    public ImageView icon;

    public BaseViewHolder(View view) {
        text = (TextView) view.findViewById(android.R.id.text1);
        icon = (ImageView) view.findViewById(android.R.id.icon);
        if (icon == null) {
            icon = (ImageView) view.findViewById(R.id.icon);
        }
    }
}
