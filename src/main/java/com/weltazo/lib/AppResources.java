/*
 * Gives the lib code one fixed place to read layout, view id, string, drawable and styleable
 * values from, grouped by resource kind in nested holder classes. Every field is assigned straight
 * from the R class of this package, so the values are whatever the resource build generated there.
 * Adding a resource for lib code means adding the R entry and a field here under the same name.
 * The classes hold only these constants, with no methods or other state.
 */
package com.weltazo.lib;

/** Names the lib code reads in place of R; each constant is the R value of the same name. */
public final class AppResources {

    /**
     * Layout ids for inflation. Like every value here they are ints valid only for this app's
     * resources, and they can change from one build to the next, so they should not be stored
     * across builds.
     */
    public static final class LayoutIds {
        public static final int wf_destination_selector = R.layout.wf_destination_selector;
        public static final int wf_floor_button = R.layout.wf_floor_button;
        public static final int wf_fragment_initialization = R.layout.wf_fragment_initialization;
        public static final int wf_fragment_map = R.layout.wf_fragment_map;
        public static final int wf_fragment_media_details = R.layout.wf_fragment_media_details;
        public static final int wf_fragment_news_details = R.layout.wf_fragment_news_details;
        public static final int wf_fragment_webview = R.layout.wf_fragment_webview;
        public static final int wf_instructions = R.layout.wf_instructions;
        public static final int wf_li_category = R.layout.wf_li_category;
        public static final int wf_li_conent = R.layout.wf_li_conent;
        public static final int wf_li_endpoint_current_position = R.layout.wf_li_endpoint_current_position;
        public static final int wf_li_endpoint_facility = R.layout.wf_li_endpoint_facility;
        public static final int wf_li_endpoint_saved_location = R.layout.wf_li_endpoint_saved_location;
    }

    /**
     * Holds values from R.id only; strings, layouts and drawables each live in their own nested
     * class.
     */
    public static final class ResourceIds {
        public static final int instructions_distance = R.id.instructions_distance;
        public static final int instructions_distance_total = R.id.instructions_distance_total;
        public static final int instructions_text = R.id.instructions_text;
        public static final int instructions_time_estimate = R.id.instructions_time_estimate;
        public static final int instructions_wrapper = R.id.instructions_wrapper;
        public static final int wf_destination_from = R.id.wf_destination_from;
        public static final int wf_destination_to = R.id.wf_destination_to;
        public static final int wf_double_tap_message = R.id.wf_double_tap_message;
        public static final int wf_floor_button = R.id.wf_floor_button;
        public static final int wf_floor_switcher = R.id.wf_floor_switcher;
        public static final int wf_initialization_progress_bar = R.id.wf_initialization_progress_bar;
        public static final int wf_initialization_progress_text = R.id.wf_initialization_progress_text;
        public static final int wf_initialization_progress_wheel = R.id.wf_initialization_progress_wheel;
        public static final int wf_instructions_layout = R.id.wf_instructions_layout;
        public static final int wf_li_endpoint_date = R.id.wf_li_endpoint_date;
        public static final int wf_li_endpoint_header = R.id.wf_li_endpoint_header;
        public static final int wf_map = R.id.wf_map;
        public static final int wf_media_image = R.id.wf_media_image;
        public static final int wf_media_image_layout = R.id.wf_media_image_layout;
        public static final int wf_media_image_title = R.id.wf_media_image_title;
        public static final int wf_media_progress = R.id.wf_media_progress;
        public static final int wf_media_video = R.id.wf_media_video;
        public static final int wf_my_location_button = R.id.wf_my_location_button;
        public static final int wf_reset_rotation = R.id.wf_reset_rotation;
        public static final int wf_webview = R.id.wf_webview;
        public static final int wf_webview_content = R.id.wf_webview_content;
        public static final int wf_webview_target = R.id.wf_webview_target;
        public static final int wf_webview_title = R.id.wf_webview_title;
        public static final int wf_zoom_controls = R.id.wf_zoom_controls;
        public static final int wf_zoom_in = R.id.wf_zoom_in;
        public static final int wf_zoom_out = R.id.wf_zoom_out;
    }

    /**
     * String ids from R.string. Three more R.string values sit in the lowercase class string
     * below, so a lookup may need to check both classes.
     */
    public static final class ResourceStrings {
        public static final int wf_cancel = R.string.wf_cancel;
        public static final int wf_continue = R.string.wf_continue;
        public static final int wf_destination_current_location = R.string.wf_destination_current_location;
        public static final int wf_disabled_ble_message = R.string.wf_disabled_ble_message;
        public static final int wf_disabled_location_message = R.string.wf_disabled_location_message;
        public static final int wf_disabled_wifi_ble_message = R.string.wf_disabled_wifi_ble_message;
        public static final int wf_disabled_wifi_message = R.string.wf_disabled_wifi_message;
        public static final int wf_double_tap_message_explore_map = R.string.wf_double_tap_message_explore_map;
        public static final int wf_double_tap_message_refine = R.string.wf_double_tap_message_refine;
        public static final int wf_error_connection_message = R.string.wf_error_connection_message;
        public static final int wf_error_failed_load_venue = R.string.wf_error_failed_load_venue;
        public static final int wf_error_network = R.string.wf_error_network;
        public static final int wf_error_no_network_connection = R.string.wf_error_no_network_connection;
        public static final int wf_error_path_not_exists = R.string.wf_error_path_not_exists;
        public static final int wf_error_path_not_found = R.string.wf_error_path_not_found;
        public static final int wf_error_poor_network_connection = R.string.wf_error_poor_network_connection;
        public static final int wf_error_save_location_not_determined = R.string.wf_error_save_location_not_determined;
        public static final int wf_error_save_location_unique_name = R.string.wf_error_save_location_unique_name;
        public static final int wf_instruction_distance_on_current_floor = R.string.wf_instruction_distance_on_current_floor;
        public static final int wf_instruction_distance_to = R.string.wf_instruction_distance_to;
        public static final int wf_instruction_distance_to_destination = R.string.wf_instruction_distance_to_destination;
        public static final int wf_instruction_estimate_time = R.string.wf_instruction_estimate_time;
        public static final int wf_instruction_exit_the_building = R.string.wf_instruction_exit_the_building;
        public static final int wf_instruction_proceed_from = R.string.wf_instruction_proceed_from;
        public static final int wf_instruction_proceed_to = R.string.wf_instruction_proceed_to;
        public static final int wf_instruction_proceed_to_your_destination = R.string.wf_instruction_proceed_to_your_destination;
        public static final int wf_instruction_take_elevator_down = R.string.wf_instruction_take_elevator_down;
        public static final int wf_instruction_take_elevator_up = R.string.wf_instruction_take_elevator_up;
        public static final int wf_instruction_take_escalator_down = R.string.wf_instruction_take_escalator_down;
        public static final int wf_instruction_take_escalator_up = R.string.wf_instruction_take_escalator_up;
        public static final int wf_instruction_take_ramp_down = R.string.wf_instruction_take_ramp_down;
        public static final int wf_instruction_take_ramp_up = R.string.wf_instruction_take_ramp_up;
        public static final int wf_instruction_take_stairs_down = R.string.wf_instruction_take_stairs_down;
        public static final int wf_instruction_take_stairs_up = R.string.wf_instruction_take_stairs_up;
        public static final int wf_instruction_total_distance = R.string.wf_instruction_total_distance;
        public static final int wf_loading_message_buildings = R.string.wf_loading_message_buildings;
        public static final int wf_loading_message_check = R.string.wf_loading_message_check;
        public static final int wf_loading_message_complete = R.string.wf_loading_message_complete;
        public static final int wf_loading_message_connecting = R.string.wf_loading_message_connecting;
        public static final int wf_loading_message_content = R.string.wf_loading_message_content;
        public static final int wf_loading_message_loading = R.string.wf_loading_message_loading;
        public static final int wf_loading_message_maps = R.string.wf_loading_message_maps;
        public static final int wf_loading_message_menus = R.string.wf_loading_message_menus;
        public static final int wf_loading_message_paths = R.string.wf_loading_message_paths;
        public static final int wf_loading_message_venues = R.string.wf_loading_message_venues;
        public static final int wf_loading_path = R.string.wf_loading_path;
        public static final int wf_location_saved = R.string.wf_location_saved;
        public static final int wf_media_bad_image = R.string.wf_media_bad_image;
        public static final int wf_media_bad_video = R.string.wf_media_bad_video;
        public static final int wf_ok = R.string.wf_ok;
        public static final int wf_save_location_message_prompt = R.string.wf_save_location_message_prompt;
        public static final int wf_save_location_rename = R.string.wf_save_location_rename;
        public static final int wf_save_location_title = R.string.wf_save_location_title;
        public static final int wf_settings = R.string.wf_settings;
        public static final int wf_update = R.string.wf_update;
    }

    /**
     * Drawable ids from R.drawable for the icons and the button background.
     */
    public static final class DrawableIds {
        public static final int ic_arrow_bottom_unselected = R.drawable.ic_arrow_bottom_unselected;
        public static final int ic_arrow_right_unselected = R.drawable.ic_arrow_right_unselected;
        public static final int ic_following = R.drawable.ic_following;
        public static final int ic_following_disabled = R.drawable.ic_following_disabled;
        public static final int ic_not_following = R.drawable.ic_not_following;
        public static final int ic_rotating = R.drawable.ic_rotating;
        public static final int wf_map_button_bg = R.drawable.wf_map_button_bg;
    }

    /**
     * WFFollowUserControlView is the attribute array passed to obtainStyledAttributes.
     * WFFollowUserControlView_rotationEnabled is an index into the resulting TypedArray, not a
     * resource id.
     */
    public static final class StyleableIds {
        /**
         * Holds the same array object as R.styleable rather than a copy, so changing its elements
         * would change R's array too.
         */
        public static final int[] WFFollowUserControlView = R.styleable.WFFollowUserControlView;
        public static final int WFFollowUserControlView_rotationEnabled = R.styleable.WFFollowUserControlView_rotationEnabled;
    }

    /**
     * Named in lowercase like R's own nested class, so callers write AppResources.string.wf_done
     * in the same form as R.string.wf_done.
     */
    public static final class string {
        public static final int wf_clear_map = R.string.wf_clear_map;
        public static final int wf_done = R.string.wf_done;
        public static final int wf_layers_message = R.string.wf_layers_message;
    }

    /**
     * Follows the same lowercase form as R.styleable. ListViewLayout is the attribute array, and
     * the two underscored fields are indexes into it for android:layout and empty_text.
     */
    public static final class styleable {
        /**
         * Shares its array object with R.styleable, as in StyleableIds.
         */
        public static final int[] ListViewLayout = R.styleable.ListViewLayout;
        public static final int ListViewLayout_android_layout = R.styleable.ListViewLayout_android_layout;
        public static final int ListViewLayout_empty_text = R.styleable.ListViewLayout_empty_text;
    }
}
