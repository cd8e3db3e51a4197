package com.weltazo.wflibrary.content;

import android.view.View;

/**
 * Creates a view that represents an eyeshot item.
 */
public interface EyeshotViewCreator {
    /**
     * Returns the view shown for one eyeshot item; implementations may recycle views.
     */
    View createView(EyeshotItem eyeshotItem);
}
