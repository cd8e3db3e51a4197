package com.weltazo.lib.ui.control;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.weltazo.wflibrary.content.WFMapEntity;

import java.util.List;

/**
 * Floor Switcher UI component so users can select which map to display.
 */

public interface WFFloorSwitcherControl extends WFUiControl {
    /**
     * Sets the listener that will receive callbacks from this control.
     */
    void setOnFloorSelectedListener(@Nullable OnFloorSelectionListener listener);

    /**
     * Initializes and displays the floors from which the user can select from,
     * with the provided floor as the selected one.
     */
    void initFloors(@NonNull List<WFMapEntity> floors, @NonNull WFMapEntity selected);

    /**
     * Updates the view to reflect the selected floor.
     */
    void setFloorSelected(@NonNull WFMapEntity selected);

    /**
     * Selections arrive as an int index, not as a WFMapEntity, so the receiver maps it back to a
     * floor itself. setFloorSelected takes the entity form when the view is synced.
     */
    interface OnFloorSelectionListener {
        /**
         * Called when a new floor has been selected.
         * @param index The index of the floor selected.
         */
        void onFloorSelected(int index);
    }
}
