/*
 * A single-choice dialog for picking a map view. The labels come from R.array.map_view and the
 * integer values from R.array.map_view_values, which line up by index. The starting choice comes
 * from a SavedState kept in the fragment arguments, or from listener.getMapView() when none is
 * stored. A click records the value, reports it to the listener and dismisses the dialog.
 * onSaveInstanceState copies the recorded value into that SavedState, and onDestroy removes it
 * from the arguments.
 */
package com.weltazo.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;

import com.weltazo.android.R;

public class MapViewDialogFragment extends WeltazoDialogFragment<MapViewDialogFragment.MapViewListener> {
    public static final String TAG = MapViewDialogFragment.class.getSimpleName();

    /**
     * -1 means nothing has been picked in this instance. Only values above 0 are ever saved.
     */
    private int selectedMapView = -1;

    public MapViewDialogFragment() {
        // "state:saved" is the same string as SavedState.TAG, which the rest of the class uses to
        // read this entry.
        final Bundle arg = new Bundle();
        arg.putParcelable("state:saved", new SavedState());
        setArguments(arg);
    }

    @Override
    protected final boolean isListenerRequired() {
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A picked value of 0 or less is not saved, so the next dialog falls back to the listener.
        if (selectedMapView > 0) {
            // The Parcelable held in the arguments Bundle is changed in place, not written into
            // outState.
            SavedState savedState = (SavedState) getArguments().getParcelable(SavedState.TAG);
            savedState.mapViewValue = selectedMapView;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_map_view);

        final SavedState savedState = (SavedState) getArguments().getParcelable(SavedState.TAG);
        // For example, a saved value of 3 wins over the listener, while a saved -1 falls back to
        // getMapView().
        final float mapViewValue = (savedState.mapViewValue > 0) ? savedState.mapViewValue : listener.getMapView();

        final String[] values = getActivity().getResources().getStringArray(R.array.map_view_values);

        // If no value matches, this stays -1, and setSingleChoiceItems then shows no item checked.
        int selectedIndex = -1;
        final int size = values.length;
        for (int i = 0; i < size; ++i) {
            // Integer.parseInt throws NumberFormatException for any entry that is not a plain
            // integer.
            final int value = Integer.parseInt(values[i]);
            // The int is widened to float for this test, so 2 matches 2.0f.
            if (value == mapViewValue) {
                selectedIndex = i;
                break;
            }
        }

        builder.setSingleChoiceItems(R.array.map_view, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                final int selectedMapView = Integer.parseInt(values[which]);
                // The local variable hides the field, so the qualified name is needed here for
                // onSaveInstanceState to see the pick.
                MapViewDialogFragment.this.selectedMapView = selectedMapView;
                listener.onMapViewSelected(selectedMapView);
                dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getArguments().remove(SavedState.TAG);
    }

    /**
     * Holds one int, the saved map view, where -1 means none. It is written and read as a single
     * int in the same order.
     */
    private static class SavedState implements Parcelable {
        public static final String TAG = "state:saved";

        private int mapViewValue = -1;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int i) {
            parcel.writeInt(mapViewValue);
        }

        /**
         * The Creator rebuilds an instance through the private Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(final Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public Object[] newArray(final int i) {
                return new SavedState[i];
            }
        };

        public SavedState() {
        }

        private SavedState(final Parcel parcel) {
            mapViewValue = parcel.readInt();
        }
    }

    /**
     * getMapView supplies the starting value when nothing is saved, and onMapViewSelected receives
     * the parsed value of the clicked item.
     */
    public interface MapViewListener {
        int getMapView();

        void onMapViewSelected(int mapView);
    }
}
