/*
 * Shows a multi-choice list of layer categories supplied by the host listener and reports the
 * checked category ids back to it. onCreateDialog builds the rows from getLayerCategories and
 * pre-checks them from a selection stored in the arguments bundle, or else from the listener's
 * getSelectedLayerCategories; item clicks then edit selectedIds in place. The Done button passes
 * selectedIds to onLayersSelected and the clear button calls onLayersSelectionCleared.
 * onSaveInstanceState and onDestroy together decide whether the stored selection reaches the next
 * onCreateDialog.
 */
package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.weltazo.lib.AppResources;
import com.weltazo.wflibrary.content.CategoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class WFLayersDialogFragment extends WeltazoDialog<WFLayersDialogFragment.LayersDialogHandler> {

    /**
     * Key of the SavedState kept in the fragment arguments rather than in the saved-instance
     * bundle, so onCreateDialog finds it through getArguments().
     */
    private final static String SAVED_STATE = "state:saved";

    public static final String TAG = WFLayersDialogFragment.class.getSimpleName();

    private List<CategoryEntity> categories;
    /**
     * Checked category ids in click order; seeded in onCreateDialog, edited by item clicks, and
     * the same list object is held by SavedState and handed to the listener.
     */
    private final List<Integer> selectedIds = new ArrayList<>();

    public static WFLayersDialogFragment newInstance() {
        return new WFLayersDialogFragment();
    }

    public WFLayersDialogFragment() {
        // Gives each new instance an arguments bundle, which the SAVED_STATE reads and writes rely
        // on.
        setArguments(new Bundle(1));
    }

    @Override
    protected boolean isListenerOptional() {
        // Makes the listener mandatory, so the base onAttach throws when neither the parent
        // fragment nor the activity implements LayersDialogHandler.
        return false;
    }

    @Override
    protected Class<LayersDialogHandler> getListenerClass() {
        return LayersDialogHandler.class;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SavedState extra = getArguments().getParcelable(SAVED_STATE);
        if (extra == null) {
            extra = new SavedState();
            getArguments().putParcelable(SAVED_STATE, extra);
        }
        // Stores the list itself, not a copy, so clicks made after this call still show up in the
        // stored SavedState.
        extra.selectedCategories = selectedIds;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Row positions follow this list's order, and the multi-choice click handler maps a
        // clicked position back through the same list.
        categories = getListener().getLayerCategories();
        final SavedState savedState = getArguments().getParcelable(SAVED_STATE);
        // A stored selection wins over the listener's current selection. It is present from
        // onSaveInstanceState until a fragment is destroyed outside a configuration change.
        final List<Integer> previousState = (null != savedState && null != savedState.selectedCategories)
                ? savedState.selectedCategories : getListener().getSelectedLayerCategories();

        // For categories with ids 5, 9 and 12 and a previous selection of [9, 12, 30], selected
        // becomes [false, true, true] and selectedIds gets [9, 12]; id 30 matches no row and is
        // dropped.
        CharSequence[] items = new CharSequence[categories.size()];
        boolean[] selected = new boolean[items.length];
        HashSet<Integer> set = new HashSet<>();
        set.addAll(previousState);
        for (Integer i : previousState) {
            set.add(i);
        }
        for (int i = 0; i < items.length; i++) {
            CategoryEntity category = categories.get(i);
            items[i] = category.getTitle();
            // The id is narrowed to int and boxed so it compares equal to the Integer values in
            // the set and in selectedIds.
            Integer id = (int) category.getId();
            if (set.contains(id)) {
                selected[i] = true;
                selectedIds.add(id);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.string.wf_layers_message)
                .setPositiveButton(getString(AppResources.string.wf_clear_map), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onLayerCleared();
                    }
                })
                .setNegativeButton(AppResources.string.wf_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onLayersSelected();
                    }
                })
                .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        Integer id = (int) categories.get(which).getId();
                        if (isChecked) {
                            selectedIds.add(id);
                        } else {
                            // id is an Integer, so this is remove(Object) and deletes the value:
                            // removing 9 from [9, 12] leaves [12], whereas an int argument would
                            // pick remove(int index).
                            selectedIds.remove(id);
                        }
                    }
                }).create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Outside a configuration change the stored selection is dropped, so the next
        // onCreateDialog on these arguments reads the listener's selection.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            getArguments().remove(SAVED_STATE);
        }
    }

    public void onLayersSelected() {
        // The listener receives the live list, so anything it keeps shares state with this dialog.
        getListener().onLayersSelected(selectedIds);
    }

    public void onLayerCleared() {
        getListener().onLayersSelectionCleared();
    }

    @NonNull
    public List<CategoryEntity> getCategories() {
        // categories is only assigned in onCreateDialog, so call this after the dialog has been
        // created.
        return Collections.unmodifiableList(categories);
    }

    @NonNull
    public List<Integer> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Host contract: the activity or parent fragment supplies the categories and current selection
     * and receives the result.
     */
    public interface LayersDialogHandler {

        @NonNull
        List<CategoryEntity> getLayerCategories();

        @NonNull
        List<Integer> getSelectedLayerCategories();

        void onLayersSelected(@NonNull List<Integer> selectedItems);

        void onLayersSelectionCleared();
    }


    /**
     * Parcels only the selected id list; instances live in the fragment arguments under
     * SAVED_STATE.
     */
    private static class SavedState implements Parcelable {


        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private List<Integer> selectedCategories = null;

        private SavedState(Parcel in) {
            selectedCategories = in.readArrayList(Integer.class.getClassLoader());
        }

        public SavedState() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes the single list that the Parcel constructor reads back with readArrayList, so
            // both sides must stay in step.
            parcel.writeList(selectedCategories);
        }
    }
}
