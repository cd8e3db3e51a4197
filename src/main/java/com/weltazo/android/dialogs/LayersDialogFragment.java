/*
 * Adds Flurry analytics logging to the library's layers dialog. The superclass handler always runs
 * first, then an event is logged when the map is cleared or when layers are selected.
 */
package com.weltazo.android.dialogs;

import com.flurry.android.FlurryAgent;
import com.weltazo.lib.ui.dialog.WFLayersDialogFragment;
import com.weltazo.wflibrary.content.CategoryEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayersDialogFragment extends WFLayersDialogFragment {
    @Override
    public void onLayerCleared() {
        super.onLayerCleared();
        FlurryAgent.logEvent("Layers - Clear Map");
    }

    @Override
    public void onLayersSelected() {
        super.onLayersSelected();
        // Every match is stored under the same "Category" key, so each one replaces the last. With
        // categories A then B both selected, only B is sent.
        final Map<String, String> params = new HashMap<String, String>();
        final List<Integer> selectedIds = getSelectedIds();
        final List<CategoryEntity> categories = getCategories();
        for (CategoryEntity category : categories) {
            // Selected ids are category ids, not positions in the list.
            if (selectedIds.contains((int) category.getId())) params.put("Category", category.getName());
        }
        // The event is logged even when nothing matched and the map is empty.
        FlurryAgent.logEvent("Layers", params);
    }
}
