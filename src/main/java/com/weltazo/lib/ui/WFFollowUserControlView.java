/*
 * An ImageView that acts as a click-driven toggle for following the user, and shows an icon for
 * the current state, or a disabled icon while the view is disabled. A click moves NOT_FOLLOWING to
 * FOLLOWING, and ROTATING back to FOLLOWING. From FOLLOWING it goes to ROTATING if rotation is
 * enabled, otherwise back to NOT_FOLLOWING. Only clicks notify the listener, with the old and new
 * state; setStateSelected changes the state and icon without telling it. Rotation comes from a
 * styled XML attribute or setRotationEnabled.
 */
package com.weltazo.lib.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.control.WFFollowUserControl;

public class WFFollowUserControlView extends ImageView implements View.OnClickListener, WFFollowUserControl {

    /**
     * Starts as NOT_FOLLOWING; init does not set an image, so the icon only reflects the state
     * after setStateSelected or setEnabled runs.
     */
    private WFFollowUserControl.WFFollowUserState currentState;
    private WFFollowUserControl.OnStateSelectedListener listener;
    private boolean rotationEnabled;

    public WFFollowUserControlView(Context context) {
        super(context);
        init(null);
    }

    public WFFollowUserControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WFFollowUserControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WFFollowUserControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Handles its own clicks, so another click listener set on this view replaces the state
        // cycling.
        setOnClickListener(this);
        currentState = WFFollowUserState.NOT_FOLLOWING;
        if (attrs == null) {
            rotationEnabled = false;
        } else {
            // Only the rotationEnabled attribute is read, defaulting to false, and the TypedArray
            // is recycled in finally even if reading fails.
            final TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, AppResources.StyleableIds.WFFollowUserControlView, 0, 0);
            try {
                rotationEnabled = arr.getBoolean(AppResources.StyleableIds.WFFollowUserControlView_rotationEnabled, false);
            } finally {
                arr.recycle();
            }
        }
    }

    @Override
    public void setOnStateSelectedListener(@Nullable WFFollowUserControl.OnStateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setStateSelected(@NonNull WFFollowUserState currentState) {
        this.currentState = currentState;
        handleCurrentState();
    }

    @Override
    public void setVisibility(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Kept so a change can be detected and both states passed to the listener.
        final WFFollowUserState oldState = currentState;
        switch (currentState) {
            case NOT_FOLLOWING:
                currentState = WFFollowUserState.FOLLOWING;
                break;
            case FOLLOWING:
                // With rotation enabled the cycle is NOT_FOLLOWING, FOLLOWING, ROTATING, FOLLOWING
                // and so on; without it, clicks switch between NOT_FOLLOWING and FOLLOWING.
                if (rotationEnabled) {
                    currentState = WFFollowUserState.ROTATING;
                } else {
                    currentState = WFFollowUserState.NOT_FOLLOWING;
                }
                break;
            case ROTATING:
                currentState = WFFollowUserState.FOLLOWING;
                break;
        }
        if (oldState != currentState) {
            handleCurrentState();

            // The icon is updated before the listener runs, so the view already shows the new
            // state when it is told.
            if (listener != null) {
                listener.onStateSelected(oldState, currentState);
            }
        }
    }

    private void handleCurrentState() {
        // The state is kept while disabled, so enabling the view again brings back the matching
        // icon.
        if (!isEnabled()) {
            setImageResource(AppResources.DrawableIds.ic_following_disabled);
        } else {
            switch (currentState) {
                case NOT_FOLLOWING:
                    setImageResource(AppResources.DrawableIds.ic_not_following);
                    break;
                case FOLLOWING:
                    setImageResource(AppResources.DrawableIds.ic_following);
                    break;
                case ROTATING:
                    setImageResource(AppResources.DrawableIds.ic_rotating);
                    break;
            }
        }
    }

    /**
     * Does not change the current state or icon; it takes effect at the next click made while
     * FOLLOWING.
     */
    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super runs first so handleCurrentState sees the new enabled value when it picks the
        // icon.
        super.setEnabled(enabled);
        handleCurrentState();
    }
}
