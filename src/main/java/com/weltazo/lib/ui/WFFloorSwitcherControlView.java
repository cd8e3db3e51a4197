/*
 * A ScrollView holding a vertical LinearLayout of one inflated button per floor, with each button
 * tagged with its floor number. initFloors rebuilds the buttons and marks the current floor, and
 * setFloorSelected later moves the selected state by comparing floor numbers. A click only reports
 * its floor number to the listener; the selection changes only through setFloorSelected or
 * initFloors. The view hides itself when it holds fewer than two buttons, and it scrolls so the
 * selected button sits in the middle.
 */
package com.weltazo.lib.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.control.WFFloorSwitcherControl;
import com.weltazo.wflibrary.content.WFMapEntity;

import java.util.ArrayList;
import java.util.List;

public class WFFloorSwitcherControlView extends ScrollView implements WFFloorSwitcherControl {
    private static final String TAG = WFFloorSwitcherControlView.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Kept in the order the entities were given, which is the reverse of the order the buttons
     * appear in group.
     */
    private final List<View> buttons = new ArrayList<>();
    private LayoutInflater inflater;
    private View selectedFloorView = null;
    private OnFloorSelectionListener selectedListener;
    private LinearLayout group;

    public WFFloorSwitcherControlView(Context context) {
        super(context);
        init(context);
    }

    public WFFloorSwitcherControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WFFloorSwitcherControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WFFloorSwitcherControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * ScrollView takes a single child, so all the buttons go into this one LinearLayout.
     */
    private void init(Context context) {
        this.inflater = LayoutInflater.from(context);
        setBackgroundResource(AppResources.DrawableIds.wf_map_button_bg);

        group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        addView(group, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Centers again after each measure, because the view's height, and with it the scroll
        // target, may only be known now.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        showSelectedView();
    }

    @LayoutRes
    protected int getFloorButtonLayout() {
        return AppResources.LayoutIds.wf_floor_button;
    }

    /**
     * Labels a button with the entity's map code; subclasses can override this to show something
     * else.
     */
    protected String getFloorName(@NonNull WFMapEntity wfMapEntity) {
        return wfMapEntity.getMapCode();
    }

    @Override
    public void setOnFloorSelectedListener(@Nullable OnFloorSelectionListener listener) {
        this.selectedListener = listener;
    }

    @Override
    public void setFloorSelected(@NonNull WFMapEntity wfMapEntity) {
        final int selectedFloorNumber = wfMapEntity.getFloorNumber();
        final int entries = buttons.size();
        for (int i = 0; i < entries; i++) {
            final View button = buttons.get(i);
            // Reads back the Integer floor number that initFloors stored as the tag.
            final int floorNumber = (Integer) button.getTag();
            if (selectedFloorNumber == floorNumber) {
                selectedFloorView = button;
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }

        showSelectedView();
    }

    @Override
    public void setVisibility(boolean visible) {
        // The int overload below still forces GONE while there are fewer than two buttons.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initFloors(@NonNull List<WFMapEntity> wfMapEntities, @NonNull WFMapEntity wfMapEntity) {
        group.removeAllViews();
        buttons.clear();

        // With zero or one floor there is nothing to switch, so no buttons are made and the view
        // is hidden.
        if (wfMapEntities.size() < 2) {
            setVisibility(false);
        } else {
            final int selectedFloorNumber = wfMapEntity.getFloorNumber();
            final int layoutId = getFloorButtonLayout();
            for (WFMapEntity wfMapEntity1 : wfMapEntities) {
                final int floorNumber = wfMapEntity1.getFloorNumber();
                final String floorName = getFloorName(wfMapEntity1);

                final View button = inflater.inflate(layoutId, group, false);
                button.setTag(floorNumber);
                final TextView textView = (TextView) button.findViewById(AppResources.ResourceIds.wf_floor_button);
                textView.setText(floorName);

                if (floorNumber == selectedFloorNumber) {
                    selectedFloorView = button;
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
                // The listener field is read at click time, so a listener set after initFloors
                // still receives clicks.
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedListener != null) {
                            selectedListener.onFloorSelected(floorNumber);
                        }
                    }
                });
                // Inserting at index 0 puts the last entity on top: floors given as 0, 1, 2 show
                // from top to bottom as 2, 1, 0.
                group.addView(button, 0);
                buttons.add(button);
            }
            // Before the first layout the height may still be 0; onMeasure centers again once the
            // size is known.
            showSelectedView();
            setVisibility(true);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // This applies to every caller: a request for VISIBLE is turned into GONE while group has
        // fewer than two buttons.
        if (group.getChildCount() < 2) {
            super.setVisibility(View.GONE);
        } else {
            super.setVisibility(visibility);
        }
    }

    private void showSelectedView() {
        if (selectedFloorView != null) {
            // Centers the button in the viewport: with top 200, bottom 260 and height 100 the
            // scroll is (200+260-100)/2 = 180, which puts its middle, 230, at 180+50. ScrollView
            // clamps this to its scroll range.
            scrollTo(0, (selectedFloorView.getTop() + selectedFloorView.getBottom() - getHeight()) / 2);
        }
    }
}
