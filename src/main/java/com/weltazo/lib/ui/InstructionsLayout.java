package com.weltazo.lib.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltazo.lib.AppResources.LayoutIds;
import com.weltazo.lib.AppResources.ResourceIds;
import com.weltazo.lib.AppResources.ResourceStrings;
import com.weltazo.sdk.utils.WFDistanceUtils;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.GoogleOutdoorPath;
import com.weltazo.wflibrary.directions.IndoorSegment;
import com.weltazo.wflibrary.directions.IndoorSegment.DirectionsPointType;
import com.weltazo.wflibrary.directions.Path;

/**
 * Shows the instruction, the segment and total distance and a walk-time estimate for the part of a
 * path on the current map. It hides itself when there is nothing to show.
 */
public class InstructionsLayout extends FrameLayout {

    private static final String TAG = InstructionsLayout.class.getSimpleName();

    private static final boolean DEBUG = false;

    private final TextView instructionsSegmentCost;
    private final TextView instructionsTotalCost;
    private final TextView instructionsTimeEstimate;
    private final TextView instructionsText;
    private final View instructionsWrapper;

    /**
     * This view uses information from the current path being used for directions to
     * automatically populate and display directions instructions to the end user.
     *
     * @param context The context used for this view.
     */
    public InstructionsLayout(Context context) {
        this(context, null);
    }

    /**
     * This view uses information from the current path being used for directions to
     * automatically populate and display directions instructions to the end user.
     *
     * @param context The context used for this view.
     * @param attrs The layout attributes for this view.
     */
    public InstructionsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This view uses information from the current path being used for directions to
     * automatically populate and display directions instructions to the end user.
     *
     * @param context The theme context used for this view.
     * @param attrs The layout attributes for this view.
     * @param defStyleAttr The style used for this view.
     */
    public InstructionsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is attached to this view, and the lookups below depend on the ids defined in
        // it.
        inflate(context, LayoutIds.wf_instructions, this);

        instructionsWrapper = findViewById(ResourceIds.instructions_wrapper);
        instructionsText = (TextView) findViewById(ResourceIds.instructions_text);
        instructionsSegmentCost = (TextView) findViewById(ResourceIds.instructions_distance);
        instructionsTotalCost = (TextView) findViewById(ResourceIds.instructions_distance_total);
        instructionsTimeEstimate = (TextView) findViewById(ResourceIds.instructions_time_estimate);
    }

    /**
     * Used to update the path details shown by this view. This simplifies the process of
     * displaying the path to the user by populating the UI of this view with relevant data
     * such as the instruction for the active segment and the remaining distances.
     *
     * @param currentMap The map currently shown, or {@link MapEntity#NULL} to show the
     *                   instructions for the outdoor part of the path.
     * @param currentPath The path being followed, or null to hide the instructions. If the
     *                    currentPath is invalidated, a new path is received, or a new destination
     *                    is received then use this method to populate the view with updated data.
     */
    public void updateDirectionInstructions(@NonNull WFMapEntity currentMap, @Nullable Path currentPath) {
        if (currentPath == null) {
            instructionsWrapper.setVisibility(View.GONE);
            return;
        }

        // An identity comparison with the MapEntity.NULL sentinel selects the outdoor part of the
        // path.
        if (currentMap == MapEntity.NULL) {
            // Only a GoogleOutdoorPath provides the names and cost used here. Any other outdoor
            // path hides the view.
            if (!(currentPath.getOutdoorPath() instanceof GoogleOutdoorPath)) {
                instructionsWrapper.setVisibility(View.GONE);
                return;
            }

            Context context = getContext();
            GoogleOutdoorPath outdoorPath = (GoogleOutdoorPath) currentPath.getOutdoorPath();

            float distanceCost = outdoorPath.getCost();
            float totalCost = currentPath.getTotalCost();
            String destinationName = outdoorPath.getEndPointName();
            String startingPointName = outdoorPath.getStartPointName();

            String textInstructions;
            String segmentDistance;

            // Named strings are used when the destination name is known. The start name is added
            // only if it is also known. Otherwise generic destination strings are used.
            if (destinationName != null) {
                if (startingPointName == null) {
                    textInstructions = context.getString(ResourceStrings.wf_instruction_proceed_to, destinationName);
                } else {
                    textInstructions = context.getString(ResourceStrings.wf_instruction_proceed_from, startingPointName, destinationName);
                }
                segmentDistance = context.getString(ResourceStrings.wf_instruction_distance_to, destinationName, WFDistanceUtils.formatDistance(context, distanceCost));
            } else {
                textInstructions = context.getString(ResourceStrings.wf_instruction_proceed_to_your_destination);
                segmentDistance = context.getString(ResourceStrings.wf_instruction_distance_to_destination, WFDistanceUtils.formatDistance(context, distanceCost));
            }

            instructionsText.setText(textInstructions);
            instructionsSegmentCost.setText(segmentDistance);
            instructionsTotalCost.setText(context.getString(ResourceStrings.wf_instruction_total_distance, WFDistanceUtils.formatDistance(context, totalCost)));
            // Both branches base the time estimate on the path's total cost, not on the segment
            // cost.
            instructionsTimeEstimate.setText(context.getString(ResourceStrings.wf_instruction_estimate_time, WFDistanceUtils.getWalkTimeEstimate(context, totalCost)));

            instructionsWrapper.setVisibility(View.VISIBLE);

        } else {
            // With no active segment on this map, nothing is shown.
            IndoorSegment indoorSegment = currentPath.getActiveSegmentOnMap(currentMap);

            if (indoorSegment == null) {
                instructionsWrapper.setVisibility(View.GONE);
                return;
            }

            Context context = getContext();
            WFMapEntity nextMap = indoorSegment.getNextMap();
            DirectionsPointType transitionType = indoorSegment.getEndPointType();

            // Equal floor numbers count as going down.
            boolean directionUp = nextMap.getFloorNumber() > currentMap.getFloorNumber();

            String textInstructions;

            if (transitionType == DirectionsPointType.STAIRS) {
                textInstructions = context.getString(directionUp ? ResourceStrings.wf_instruction_take_stairs_up : ResourceStrings.wf_instruction_take_stairs_down, nextMap.getName());
            } else if (transitionType == DirectionsPointType.ESCALATOR) {
                textInstructions = context.getString(directionUp ? ResourceStrings.wf_instruction_take_escalator_up : ResourceStrings.wf_instruction_take_escalator_down, nextMap.getName());
            } else if (transitionType == DirectionsPointType.ELEVATOR) {
                textInstructions = context.getString(directionUp ? ResourceStrings.wf_instruction_take_elevator_up : ResourceStrings.wf_instruction_take_elevator_down, nextMap.getName());
            } else if (transitionType == DirectionsPointType.RAMP) {
                textInstructions = context.getString(directionUp ? ResourceStrings.wf_instruction_take_ramp_up : ResourceStrings.wf_instruction_take_ramp_down, nextMap.getName());
            } else if (transitionType == DirectionsPointType.BUILDING_PORTAL) {
                // The building name is looked up through the next map's building id.
                String buildingName = Database.getBuilding(Database.getMap(nextMap.getId()).getBuildingId()).getName();
                textInstructions = context.getString(ResourceStrings.wf_instruction_proceed_to, buildingName);
            } else if (transitionType == DirectionsPointType.END_ICON) {
                textInstructions = context.getString(ResourceStrings.wf_instruction_proceed_to_your_destination);
            } else if (transitionType == DirectionsPointType.OUTDOOR_PORTAL) {
                textInstructions = context.getString(ResourceStrings.wf_instruction_exit_the_building);
            } else {
                // Other end point types show no instruction text, but the distances and time are
                // still shown.
                textInstructions = "";
            }

            instructionsText.setText(textInstructions);

            float distanceCost = indoorSegment.getCost();
            float totalCost = currentPath.getTotalCost();

            // Indoors, the segment cost is labelled as the distance on the current floor.
            instructionsSegmentCost.setText(context.getString(ResourceStrings.wf_instruction_distance_on_current_floor, WFDistanceUtils.formatDistance(context, distanceCost)));
            instructionsTotalCost.setText(context.getString(ResourceStrings.wf_instruction_total_distance, WFDistanceUtils.formatDistance(context, totalCost)));
            instructionsTimeEstimate.setText(context.getString(ResourceStrings.wf_instruction_estimate_time, WFDistanceUtils.getWalkTimeEstimate(context, totalCost)));

            instructionsWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used to empty the fields of the instructions view. This is useful in the event of
     * changing from the current directions path to another directions path.
     */
    public void reset() {
        instructionsText.setText(null);
        instructionsSegmentCost.setText(null);
        instructionsTotalCost.setText(null);
        instructionsTimeEstimate.setText(null);

        // INVISIBLE keeps the view's space, unlike the GONE used when there is no path or segment.
        // updateDirectionInstructions makes it VISIBLE again.
        instructionsWrapper.setVisibility(View.INVISIBLE);
    }
}
