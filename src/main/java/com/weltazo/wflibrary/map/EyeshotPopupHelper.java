package com.weltazo.wflibrary.map;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.weltazo.wflibrary.content.EyeshotItem;

/**
 * A class which adjusts the position of the popup relative to the eyeshot.
 */
public final class EyeshotPopupHelper {

    private final static String TAG = EyeshotPopupHelper.class.getSimpleName();

    /*
     * Do not instantiate.
     */
    private EyeshotPopupHelper() {

    }

    /**
     * popupX is the eyeshot's offset from the popup's left edge, so hw centers the popup on the
     * eyeshot.
     */
    public static void showPopup(EyeshotItem eyeshot, EyeshotPopup popup,
                                 Matrix viewMatrix, Rect screenRect) {
        // De-select previous instance
        popup.reset();

        // Attach the eyeshot
        popup.setEyeshot(eyeshot);

        // Measure the first
        final int popupWidth = popup.getMeasuredWidth();
        final int popupHeight = popup.getMeasuredHeight();

        // Convert the eyeshot center to view coordinates
        float[] dstPoints = new float[]{eyeshot.getPoint().x, eyeshot.getPoint().y};
        // Converts the eyeshot's map coordinates to view coordinates through the supplied matrix.
        viewMatrix.mapPoints(dstPoints);

        // Half of the popup width
        final float hw = popupWidth / 2.0f;

        // Prevent popup cut offs
        int popupX;
        // Near the right edge the popup is aligned to screenRect.right. A width of 200, a right
        // edge of 1080 and an eyeshot at x 1050 give popupX 170.
        if (screenRect.right - dstPoints[0] < hw) {
            // popup cut offs at right of the screen
            popupX = (int) (hw + hw - screenRect.right + dstPoints[0]);
        } else if (dstPoints[0] - screenRect.left < hw) {
            // popup cut offs at left of the screen
            popupX = (int) (dstPoints[0] - screenRect.left);
        } else {
            // no cut offs
            popupX = (int) hw;
        }

        // True when the popup plus its anchor offset fits above the eyeshot's view y.
        boolean atTop = dstPoints[1] - popupHeight - popup.getAnchorOffset() > 0.0f;

        // Layout the popup back arrow
        popup.setPosition(!atTop ? 1 : 0, popupX);

        // Show the popup
        if (popup.showAnimation != null) {
            // Clearing first restarts the animation even if one is running.
            popup.clearAnimation();
            popup.startAnimation(popup.showAnimation);
        }
    }
}
