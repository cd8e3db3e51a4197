package com.weltazo.lib.ui.control;

/**
 * Minimal functionality that all UI controls have (e.g. being able to set their visibility).
 */

public interface WFUiControl {
    /**
     * Determine whether this UI control should be visible or not.
     * @param visible True if it should be visible and false if it should be hidden.
     */
    void setVisibility(boolean visible);
}
