/*
 * Builds a measured ImageView marker for an eyeshot item and picks its icon and gravity from the
 * item's runtime type and contents. It first tries to reuse a view polled from the per-class queue
 * inherited from RecyclingViewCreator. It creates a new ImageView only when that queue is absent
 * or empty. Besides returning the view, it sets the gravity on the item itself, so callers see
 * both effects.
 */
package com.weltazo.wflibrary.content;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltazo.sdk.SdkResources;
import com.weltazo.wflibrary.map.BitmapOverlay;
import com.weltazo.wflibrary.map.EyeshotCluster;

import java.util.Queue;

/**
 * Recycling view creator that creates views based on the type of an eyeshot item.
 */
public final class EyeshotIconViewCreator extends RecyclingViewCreator {
    private final Context context;

    public EyeshotIconViewCreator(Context context) {
        this.context = context;
    }

    @Override
    public final View createView(EyeshotItem eyeshotItem) {
        BitmapOverlay overlay;
        ImageView imageView;
        // The queue is looked up by the item's exact runtime class, so items of a subclass do not
        // share views queued under their parent type.
        Queue<View> viewQueue = this.viewQueues.get(eyeshotItem.getClass());

        View view = viewQueue != null ? viewQueue.poll() : null;

        if (view == null) {
            imageView = new ImageView(this.context);
        } else {
            // Any view queued for this class must be an ImageView, or this cast throws
            // ClassCastException.
            imageView = (ImageView) view;
        }

        // Layout params are reset on every call because a recycled view may still carry params
        // from its earlier use.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.
                LayoutParams.WRAP_CONTENT));

        if (eyeshotItem instanceof EyeshotCluster) {
            overlay = new BitmapOverlay(this.context, SdkResources.drawable.ic_eyeshot_plus);
            eyeshotItem.setGravity(Gravity.BOTTOM);
        } else if (eyeshotItem instanceof CellEyeshotItem) {
            overlay = new BitmapOverlay(this.context, SdkResources.drawable.ic_acquired);
            eyeshotItem.setGravity(Gravity.CENTER);
        } else {
            // The icon is chosen from the item's contents only when the three lists hold exactly
            // one entry in total. For example, 0 facilities, 1 coupon and 0 media gives the coupon
            // icon, while 2 media entries give the plus icon.
            if (eyeshotItem.facilities.size() + eyeshotItem.mediaList.size() + eyeshotItem.coupons.size() == 1) {
                boolean hasFacility = !eyeshotItem.facilities.isEmpty();
                boolean hasPromo = !eyeshotItem.coupons.isEmpty();
                boolean hasMedia = !eyeshotItem.mediaList.isEmpty();

                if (hasFacility) {
                    overlay = new BitmapOverlay(this.context, SdkResources.drawable.ic_eyeshot_facilities);
                } else if (hasPromo) {
                    overlay = new BitmapOverlay(this.context, SdkResources.drawable.ic_eyeshot_coupon);
                } else if (hasMedia) {
                    overlay = new BitmapOverlay(this.context, SdkResources.drawable.ic_eyeshot_media);
                } else {
                    overlay = new BitmapOverlay(this.context, SdkResources.drawable.ic_eyeshot_facilities);
                }
            } else {
                overlay = new BitmapOverlay(this.context, SdkResources.drawable.ic_eyeshot_plus);
            }

            eyeshotItem.setGravity(Gravity.BOTTOM);
        }

        imageView.setImageDrawable(overlay.drawable);
        // The UNSPECIFIED constant serves as both size and mode, which gives an unconstrained
        // spec. The view then measures to its drawable's intrinsic size, so its measured width and
        // height are ready before it is placed.
        int width = View.MeasureSpec.UNSPECIFIED;
        int height = View.MeasureSpec.UNSPECIFIED;
        imageView.measure(View.MeasureSpec.makeMeasureSpec(width, width), View.MeasureSpec.makeMeasureSpec(height,
                height));
        return imageView;
    }
}
