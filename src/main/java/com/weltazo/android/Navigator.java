package com.weltazo.android;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.weltazo.android.content.details.ContentDetailsActivity;
import com.weltazo.wflibrary.content.WFSubContent;

import java.util.ArrayList;

public final class Navigator {

    public static void openDashboard(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        // CLEAR_TOP finishes activities above an existing DashboardActivity in the task instead of
        // stacking another one on top; SINGLE_TOP keeps that dashboard instead of recreating it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * The content goes under "arg:content". The category list is added only when it is non-null,
     * under WeltazoMapFragment.ARG_SELECTED_CATEGORY.
     */
    public static void openContentDetails(Context context, @NonNull WFSubContent content,
                                          @Nullable ArrayList<Integer> selectedLayerCategories) {
        Intent intent = new Intent(context, ContentDetailsActivity.class);
        intent.putExtra("arg:content", content);
        if (selectedLayerCategories != null) {
            intent.putIntegerArrayListExtra(WeltazoMapFragment.ARG_SELECTED_CATEGORY, selectedLayerCategories);
        }
        context.startActivity(intent);
    }
}
