package com.weltazo.android.dialogs;

import com.flurry.android.FlurryAgent;
import com.weltazo.lib.ui.dialog.WFLayersDialogFragment;
import com.weltazo.wflibrary.content.CategoryEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds Flurry analytics on top of the library layers dialog. The superclass handling runs first in
 * each callback.
 */
public class LayersDialogFragment extends WFLayersDialogFragment {
    @Override
    public void onLayerCleared() {
        super.onLayerCleared();
        FlurryAgent.logEvent("Layers - Clear Map");
    }

    @Override
    public void onLayersSelected() {
        super.onLayersSelected();
        final Map<String, String> params = new HashMap<String, String>();
        final List<Integer> selectedIds = getSelectedIds();
        final List<CategoryEntity> categories = getCategories();
        final int size = selectedIds.size();
        for (int i = 0; i < size; ++i) {
            // Selected ids are used as indexes into the category list, so each id must be a valid
            // position in it.
            params.put("Category", categories.get(selectedIds.get(i)).getName());
        }
        FlurryAgent.logEvent("Layers", params);
    }
}
