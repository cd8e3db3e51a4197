/*
 * A single-choice dialog for units, where item 1 means metric and item 0 does not. The starting
 * choice comes from a SavedState held in the fragment arguments, or from listener.isMetric() when
 * nothing is stored. A click records the choice, reports it and dismisses. onSaveInstanceState
 * copies the choice into that SavedState, and onDestroy removes it from the arguments.
 */
package com.weltazo.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;

import com.weltazo.android.R;

public class UnitsDialogFragment extends WeltazoDialogFragment<UnitsDialogFragment.UnitsListener> {
    public static final String TAG = UnitsDialogFragment.class.getSimpleName();

    /**
     * Boxed so that null can mean no pick yet. True and false are the two picks.
     */
    private Boolean selectedMetric = null;

    public UnitsDialogFragment() {
        final Bundle arg = new Bundle();
        // The arguments are set in the constructor, so onCreateDialog can always read this entry.
        arg.putParcelable(SavedState.TAG, new SavedState());
        setArguments(arg);
    }

    @Override
    protected final boolean isListenerRequired() {
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a choice the user has actually made is copied. Otherwise the SavedState keeps null.
        if (selectedMetric != null) {
            SavedState savedState = (SavedState) getArguments().getParcelable(SavedState.TAG);
            savedState.metric = selectedMetric;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_units_title);

        final SavedState savedState = (SavedState) getArguments().getParcelable(SavedState.TAG);
        // A saved false shows item 0 even when the listener reports metric. A saved null defers to
        // isMetric().
        final boolean currentUnits = (savedState.metric != null) ? savedState.metric : listener.isMetric();

        // The order of R.array.units must put the metric label at index 1 for this mapping and the
        // one in onClick to hold.
        builder.setSingleChoiceItems(R.array.units, currentUnits ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                // Index 1 gives true. Any other index, including 0, gives false.
                selectedMetric = (which == 1);
                listener.onUnitsSelected(selectedMetric);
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

    private static class SavedState implements Parcelable {
        public static final String TAG = "state:saved";

        /**
         * Null means nothing has been saved.
         */
        private Boolean metric = null;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int i) {
            // The three states are packed into one int: null becomes -1, true becomes 1 and false
            // becomes 0.
            parcel.writeInt(metric == null ? -1 : (metric ? 1 : 0));
        }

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
            final int metricValue = parcel.readInt();
            // This reverses writeToParcel: -1 gives null, 1 gives true and any other value gives
            // false.
            metric = (metricValue == -1) ? null : metricValue == 1;
        }
    }

    public interface UnitsListener {
        /**
         * Receives true when the user picks item 1.
         */
        void onUnitsSelected(boolean metric);

        /**
         * Supplies the starting choice when the SavedState has none.
         */
        boolean isMetric();
    }
}
