/*
 * Scales the drawable uniformly until it covers the padded area, centres it horizontally and pins
 * its top edge, so overflow is cut from the bottom. The matrix is recomputed whenever the frame or
 * the drawable changes.
 */
package com.weltazo.lib.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BottomCropImageView extends ImageView {

	public BottomCropImageView(Context context) {
		super(context);
		init();
	}
	
	public BottomCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

    public BottomCropImageView(Context context, AttributeSet attrs, int def) {
        super(context, attrs, def);
        init();
    }

    @TargetApi(21)
    public BottomCropImageView(Context context, AttributeSet attrs, int def, int def2) {
        super(context, attrs, def, def2);
        init();
    }
	
	private void init() {
		// MATRIX scale type makes ImageView draw with the matrix set in calculateScaleMatrix.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		calculateScaleMatrix(getDrawable(), l, t, r, b);
		return super.setFrame(l, t, r, b);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Before the first layout the bounds are zero, so this matrix holds only until setFrame
		// recomputes it with real bounds.
		calculateScaleMatrix(drawable, getLeft(), getTop(), getRight(), getBottom());
		super.setImageDrawable(drawable);
	}

	private void calculateScaleMatrix(Drawable drawable, int l, int t, int r, int b) {
		if(drawable!=null) {
			Matrix matrix = new Matrix();
			int availableWidth = r-getPaddingRight()-l-getPaddingLeft(), availableHeight = b-getPaddingBottom()-t-getPaddingTop();
			int drawableWidth = drawable.getIntrinsicWidth(), drawableHeight = drawable.getIntrinsicHeight();
			float sY, dX;

			// Scale to cover the view, centre horizontally and keep the top edge
			if(((float)availableWidth)/drawableWidth >= ((float)availableHeight)/drawableHeight) {
				sY = ((float)availableWidth)/drawableWidth; dX = 0f;
			} else {
				sY = ((float)availableHeight)/drawableHeight; dX = (availableWidth-drawableWidth*sY)/2;
			}
			matrix.preScale(sY,sY); matrix.postTranslate(dX,0f);
			setImageMatrix(matrix);
		}
	}
}
