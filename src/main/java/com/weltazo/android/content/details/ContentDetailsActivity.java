/*
 * Hosts a single details fragment in a one-fragment layout, passes back presses to it and reacts
 * to its error dialogs. The fragment is created from the launching intent's extras only when the
 * fragment manager has none. A recreated activity therefore reuses the restored fragment.
 */
package com.weltazo.android.content.details;

import android.os.Bundle;

import com.weltazo.android.R;
import com.weltazo.android.WeltazoActivity;
import com.weltazo.lib.ui.dialog.ErrorDialogFragment;

public class ContentDetailsActivity extends WeltazoActivity implements ErrorDialogFragment.ErrorDialogListener {

    private ContentDetailsFragment contentFragment;

    @Override
    public final void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // Setup layout
        setContentView(R.layout.activity_one_fragment);
        // Add fragment
        contentFragment = (ContentDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        // After recreation the fragment manager has already restored the fragment, and adding
        // another one here would put a second copy in the container.
        if (contentFragment == null) {
            contentFragment = new ContentDetailsFragment();
            // The intent extras are copied into a new bundle, so the fragment's arguments are held
            // apart from the intent's.
            Bundle detailsArgs = new Bundle(getIntent().getExtras());
            contentFragment.setArguments(detailsArgs);
            getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, contentFragment).commit();
        }
    }
    
    @Override
    public void onBackPressed() {
        // The fragment gets the first claim on back. The activity handles back normally only when
        // the fragment returns false.
        if (!contentFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onError(ErrorDialogFragment dialog) {
        // For any other content type the dialog is only dismissed and the details screen stays
        // open.
        if ("n".equals(contentFragment.getContentType())) {
            // Close the activity for content type "n"
            finish();
        }
        dialog.dismiss();
    }
}
