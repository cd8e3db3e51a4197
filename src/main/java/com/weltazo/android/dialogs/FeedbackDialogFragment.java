/*
 * Asks the user to rate the app, and turns each of the three buttons into a FeedbackListener call.
 * Rate calls onRateClicked, "no thanks" calls onRatingDeclined(true) and "later" calls
 * onRatingDeclined(false). Cancel is turned off, so the dialog closes only through one of these
 * buttons. Once the dialog is on screen, the positive button's text is made bold.
 */
package com.weltazo.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltazo.android.R;

public class FeedbackDialogFragment extends WeltazoDialogFragment<FeedbackDialogFragment.FeedbackListener> {
    /**
     * The simple class name, offered as a tag for adding or finding this fragment in a fragment
     * manager.
     */
    public static final String TAG = FeedbackDialogFragment.class.getSimpleName();

    public FeedbackDialogFragment() {
        // Not cancelable, so every close goes through one of the three buttons and the listener
        // always hears the choice.
        setCancelable(false);
    }

    @Override
    protected final boolean isListenerRequired() {
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FrameLayout container = new FrameLayout(getActivity());

        final float scale = getResources().getDisplayMetrics().density;

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (12 * scale);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.feedback)
                .setView(container)
                .setMessage(R.string.feedback_message)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        listener.onRateClicked();
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Passing true marks the refusal as final, unlike the neutral button
                        // below.
                        listener.onRatingDeclined(true);
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Passing false only puts the prompt off, so it may be shown again.
                        listener.onRatingDeclined(false);
                    }
                })
                .create();
        // AlertDialog creates its buttons while it is being shown, so getButton would return null
        // right after create(). The styling therefore waits for the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(final DialogInterface dialogInterface) {
                // A null typeface with Typeface.BOLD gives the default font in bold.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
            }
        });
        return dialog;
    }

    public interface FeedbackListener {
        /**
         * True comes from "no thanks" and false from "later".
         */
        void onRatingDeclined(boolean dontAskAgain);

        void onRateClicked();
    }
}
