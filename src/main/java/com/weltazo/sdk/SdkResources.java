/*
 * Mirrors chosen Android resource ids under nested classes named like those of R, so SDK code can
 * write SdkResources.drawable.ic_media where it would write R.drawable.ic_media and get the same
 * int. Every field is copied from the R field of the same name, so each name added here needs a
 * matching resource, or this file stops compiling.
 */
package com.weltazo.sdk;

/** Names the sdk code reads in place of R; each constant is the R value of the same name. */
public final class SdkResources {

    /**
     * Drawable ids; each one still has to be loaded through a Context or Resources to get an
     * image.
     */
    public static final class drawable {
        public static final int ic_acquired = R.drawable.ic_acquired;
        public static final int ic_coupon = R.drawable.ic_coupon;
        public static final int ic_eyeshot_coupon = R.drawable.ic_eyeshot_coupon;
        public static final int ic_eyeshot_facilities = R.drawable.ic_eyeshot_facilities;
        public static final int ic_eyeshot_media = R.drawable.ic_eyeshot_media;
        public static final int ic_eyeshot_plus = R.drawable.ic_eyeshot_plus;
        public static final int ic_facilities = R.drawable.ic_facilities;
        public static final int ic_marker_path_end = R.drawable.ic_marker_path_end;
        public static final int ic_marker_saved_location = R.drawable.ic_marker_saved_location;
        public static final int ic_media = R.drawable.ic_media;
        public static final int ic_portal_dark_shadow = R.drawable.ic_portal_dark_shadow;
        public static final int ic_portal_light_shadow = R.drawable.ic_portal_light_shadow;
        public static final int wf_map_accuracy_overlay = R.drawable.wf_map_accuracy_overlay;
        public static final int wf_map_bg = R.drawable.wf_map_bg;
        public static final int wf_path_start_point = R.drawable.wf_path_start_point;
        public static final int wf_popup_item_bg_white = R.drawable.wf_popup_item_bg_white;
        public static final int wf_user_normal = R.drawable.wf_user_normal;
        public static final int wf_user_rotating = R.drawable.wf_user_rotating;
        public static final int wf_watermark = R.drawable.wf_watermark;
    }

    /**
     * String resource ids, not text; resolve them with Context.getString before showing anything.
     */
    public static final class string {
        public static final int wf_instruction_time_over_minute = R.string.wf_instruction_time_over_minute;
        public static final int wf_instruction_time_under_minute = R.string.wf_instruction_time_under_minute;
        public static final int wf_instruction_time_unit_feet = R.string.wf_instruction_time_unit_feet;
        public static final int wf_instruction_time_unit_km = R.string.wf_instruction_time_unit_km;
        public static final int wf_instruction_time_unit_meters = R.string.wf_instruction_time_unit_meters;
        public static final int wf_instruction_time_unit_mile = R.string.wf_instruction_time_unit_mile;
        public static final int wf_instruction_time_zero = R.string.wf_instruction_time_zero;
    }

    /**
     * Color resource ids, not ARGB values; resolve them through Resources to get the colour
     * itself.
     */
    public static final class color {
        public static final int wf_map_button_text_color = R.color.wf_map_button_text_color;
        public static final int wf_path = R.color.wf_path;
    }

    /**
     * Dimension resource ids; Resources.getDimensionPixelSize turns one into pixels for the device
     * density.
     */
    public static final class dimen {
        public static final int wf_eyeshot_popup_bottom_offset = R.dimen.wf_eyeshot_popup_bottom_offset;
        public static final int wf_eyeshot_popup_image_size = R.dimen.wf_eyeshot_popup_image_size;
        public static final int wf_eyeshot_popup_min_height = R.dimen.wf_eyeshot_popup_min_height;
        public static final int wf_eyeshot_popup_text_max_width = R.dimen.wf_eyeshot_popup_text_max_width;
        public static final int wf_padding = R.dimen.wf_padding;
    }

    /**
     * Styleable entries for reading the WFMapView attributes out of a layout.
     */
    public static final class styleable {
        /**
         * Assigning an array copies the reference, so this is the same array object R holds; it
         * lists the attribute ids to pass to obtainStyledAttributes.
         */
        public static final int[] WFMapView = R.styleable.WFMapView;
        /**
         * An index into the TypedArray obtained with WFMapView, not an attribute id.
         */
        public static final int WFMapView_user_icon_normal = R.styleable.WFMapView_user_icon_normal;
        public static final int WFMapView_user_icon_rotating = R.styleable.WFMapView_user_icon_rotating;
    }
}
