/*
 * Shows content exactly as ContentWebviewFragment does, but inflates the news details layout,
 * which must provide every view the parent looks up.
 */
package com.weltazo.lib.ui.content.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltazo.lib.AppResources;

public class NewsDetailsFragment extends ContentWebviewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.wf_fragment_news_details, container, false);
    }
}
