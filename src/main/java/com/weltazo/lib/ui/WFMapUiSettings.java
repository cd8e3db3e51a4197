/*
 * Wires the map fragment's overlay controls to its map view: reset-rotation, floor switcher,
 * follow-user button, double-tap message and instructions layout. The constructor must run after
 * the fragment's view exists. For each control it reads an overridable id getter; when that id
 * differs from the default, it hides the default view and looks up the other one. A floor
 * selection browses the matching map and notifies the fragment. A follow-user state change starts
 * or stops following and toggles map rotation, and the reset-rotation view is shown or hidden
 * through setResetRotationVisibility.
 */
package com.weltazo.lib.ui;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.control.WFFloorSwitcherControl;
import com.weltazo.lib.ui.control.WFFollowUserControl;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.map.HeadingManager;
import com.weltazo.wflibrary.map.WFMapView;

import java.util.List;

public class WFMapUiSettings {

    /**
     * Default ids inside the fragment's layout, returned by the protected getters; a getter that
     * returns any other id causes the matching default view to be hidden.
     */
    public static final int FOLLOW_USER_ID = AppResources.ResourceIds.wf_my_location_button;
    public static final int DOUBLE_TAP_MESSAGE_ID = AppResources.ResourceIds.wf_double_tap_message;
    public static final int INSTRUCTIONS_LAYOUT_ID = AppResources.ResourceIds.wf_instructions_layout;
    public static final int RESET_ROTATION_ID = AppResources.ResourceIds.wf_reset_rotation;
    private static final int FLOOR_SWITCHER_ID = AppResources.ResourceIds.wf_floor_switcher;
    private final WFMapFragment map;
    private final WFFollowUserControl followUserControl;
    private final WFFloorSwitcherControl floorSwitcherControl;

    public WFMapUiSettings(WFMapFragment map) {
        this.map = map;
        View view = map.getView();
        // Every lookup below goes through this view, so a missing view is reported here with a
        // clear message.
        if (view == null) {
            throw new IllegalStateException("Please use map UI settings after map view is created");
        }

        View resetRotation = null;
        // A subclass id hides the built-in view and uses its own; zero or less hides the built-in
        // view and leaves resetRotation null, so setResetRotationVisibility then does nothing.
        int resetRotationId = getResetRotationId();
        if (resetRotationId > 0) {
            if (resetRotationId != RESET_ROTATION_ID) {
                view.findViewById(RESET_ROTATION_ID).setVisibility(View.GONE);
            }
            resetRotation = view.findViewById(resetRotationId);
        } else {
            view.findViewById(RESET_ROTATION_ID).setVisibility(View.GONE);
        }

        // The field is still unassigned during the constructor, so unless a subclass overrides the
        // getter this is null and the lookup branch runs; a non-null override with a non-positive
        // id keeps that control and only hides the built-in switcher.
        WFFloorSwitcherControl floorSwitcherControl = getFloorSwitcherControl();
        int floorSwitcherResId = getFloorSwitcherResId();
        if (floorSwitcherControl == null || floorSwitcherResId > 0) {
            View view1 = view.findViewById(floorSwitcherResId);
            if (view1 instanceof WFFloorSwitcherControl) {
                floorSwitcherControl = (WFFloorSwitcherControl) view1;
            }
            if (floorSwitcherResId != FLOOR_SWITCHER_ID) {
                view.findViewById(FLOOR_SWITCHER_ID).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(FLOOR_SWITCHER_ID).setVisibility(View.GONE);
        }
        this.floorSwitcherControl = floorSwitcherControl;
        if (this.floorSwitcherControl != null) {
            // Picking the floor already shown does nothing; otherwise the first map with that
            // floor number is browsed, e.g. showing floor 1 with maps for floors 0 and 2, picking
            // 2 browses the floor-2 map, while picking 3 matches nothing and changes nothing.
            this.floorSwitcherControl.setOnFloorSelectedListener(new WFFloorSwitcherControl.OnFloorSelectionListener() {
                @Override
                public void onFloorSelected(int floor) {
                    WFMapView mapView = map.getMapView();
                    List<WFMapEntity> maps = mapView.getAvailableMaps();
                    if (mapView.getCurrentMap().getFloorNumber() != floor) {
                        for (WFMapEntity map : maps) {
                            if (map.getFloorNumber() == floor) {
                                mapView.stopFollowingUser();
                                mapView.setMapRotationEnabled(false);
                                mapView.browseMap(map);
                                WFMapUiSettings.this.floorSwitcherControl.setFloorSelected(map);
                                WFMapUiSettings.this.map.onMapSwitched();
                                break;
                            }
                        }
                    }
                }
            });
        }

        int followUserControlId = getFollowUserResId();
        WFFollowUserControl followUserControl = getFollowUserControl();
        // The condition is the inverse of the floor-switcher one: a non-null overriding control or
        // a non-positive id hides the built-in button and keeps what getFollowUserControl
        // returned, which is null in this class.
        if (followUserControl != null || followUserControlId <= 0) {
            view.findViewById(FOLLOW_USER_ID).setVisibility(View.GONE);
        } else {
            View view1 = view.findViewById(followUserControlId);
            if (view1 instanceof WFFollowUserControl) {
                followUserControl = (WFFollowUserControl) view1;
            }
            if (followUserControlId != FOLLOW_USER_ID) {
                view.findViewById(FOLLOW_USER_ID).setVisibility(View.GONE);
            }
        }
        this.followUserControl = followUserControl;
        if (this.followUserControl != null) {
            final View finalResetRotation = resetRotation;
            this.followUserControl.setOnStateSelectedListener(new WFFollowUserControl.OnStateSelectedListener() {
                @Override
                public void onStateSelected(@NonNull WFFollowUserControl.WFFollowUserState oldState,
                                            @NonNull WFFollowUserControl.WFFollowUserState newState) {
                    WFMapView mapView = map.getMapView();
                    // Outside indoor mode any state change only moves the camera to the user's
                    // location.
                    if (map.isIndoor()) {
                        switch (newState) {
                            // NOT_FOLLOWING breaks so the ROTATING cleanup after the switch runs;
                            // FOLLOWING and ROTATING return after their own handling.
                            case NOT_FOLLOWING:
                                mapView.stopFollowingUser();
                                break;
                            case FOLLOWING:
                                mapView.startFollowingUser();
                                if (oldState == WFFollowUserControl.WFFollowUserState.ROTATING) {
                                    mapView.setMapRotationEnabled(false);
                                    mapView.resetMapRotation(true);
                                }
                                return;
                            case ROTATING:
                                // Without heading support the control is set back to FOLLOWING
                                // instead of enabling rotation.
                                if (HeadingManager.isRotationAvailable(map.getContext())) {
                                    mapView.startFollowingUser();
                                    mapView.setMapRotationEnabled(true);
                                    setResetRotationVisibility(finalResetRotation, false);
                                } else {
                                    WFMapUiSettings.this.followUserControl.setStateSelected(WFFollowUserControl.WFFollowUserState.FOLLOWING);
                                }
                                return;
                        }
                        if (oldState == WFFollowUserControl.WFFollowUserState.ROTATING) {
                            mapView.setMapRotationEnabled(false);
                            mapView.resetMapRotation(true);
                            setResetRotationVisibility(finalResetRotation, false);
                        }
                    } else {
                        mapView.gotoUserLocation();
                    }
                }
            });
        }

        int doubleTapMessageId = getDoubleTapMessageResId();
        // Any id other than the default, including zero or less, hides the built-in message; no
        // replacement view is looked up.
        if (doubleTapMessageId <= 0 || doubleTapMessageId != DOUBLE_TAP_MESSAGE_ID) {
            view.findViewById(DOUBLE_TAP_MESSAGE_ID).setVisibility(View.GONE);
        }

        int instructionsLayoutId = getInstructionsLayoutResId();
        if (instructionsLayoutId <= 0 || instructionsLayoutId != INSTRUCTIONS_LAYOUT_ID) {
            view.findViewById(INSTRUCTIONS_LAYOUT_ID).setVisibility(View.GONE);
        }
    }

    /**
     * Called from the constructor, so overrides run before subclass fields are initialized and
     * must not depend on them.
     */
    @IdRes
    protected int getFollowUserResId() {
        return FOLLOW_USER_ID;
    }

    @IdRes
    protected int getFloorSwitcherResId() {
        return FLOOR_SWITCHER_ID;
    }

    @IdRes
    protected int getDoubleTapMessageResId() {
        return DOUBLE_TAP_MESSAGE_ID;
    }

    @IdRes
    protected int getInstructionsLayoutResId() {
        return INSTRUCTIONS_LAYOUT_ID;
    }

    @IdRes
    protected int getResetRotationId() {
        return RESET_ROTATION_ID;
    }

    public boolean isZoomControlsEnabled() {
        return true;
    }

    @Nullable
    public WFFloorSwitcherControl getFloorSwitcherControl() {
        return floorSwitcherControl;
    }

    @Nullable
    public WFFollowUserControl getFollowUserControl() {
        return followUserControl;
    }

    /**
     * VISIBLE only when animate is true, the map is indoor and rotated, e.g. indoor at rotation 30
     * with animate true; a null view is ignored. Both calls in this class pass false, so they hide
     * it.
     */
    public void setResetRotationVisibility(View resetRotation, boolean animate) {
        if (resetRotation != null) {
            boolean visible = animate && map.isIndoor() && map.getMapView().getMapRotation() != 0;
            resetRotation.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
