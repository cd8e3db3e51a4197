/*
 * Builds an AlertDialog from string resource ids that the Builder stores in the fragment
 * arguments, attaching one ButtonListener for each position that has an id. Every button click and
 * every cancel is passed to the FixedOrderDialogListener returned by getListener, and clicks are
 * tagged with the fixed position number rather than AlertDialog's which value.
 */
package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

/**
 * Message dialog with up to three buttons that keep their order: left (0), center (1) and
 * right (2). Its configuration lives in the arguments, so it survives recreation.
 */
public class FixedOrderDialogFragment extends WeltazoDialog<FixedOrderDialogFragment.FixedOrderDialogListener> {
    private static final String ARG_MESSAGE = "arg:message";
    private static final String ARG_LEFT = "arg:left";
    private static final String ARG_CENTER = "arg:center";
    private static final String ARG_RIGHT = "arg:right";

    @Override
    protected boolean isListenerOptional() {
        // onCancel and ButtonListener call getListener without a null check, so a listener must
        // always be available.
        return false;
    }

    @Override
    protected Class<FixedOrderDialogListener> getListenerClass() {
        return FixedOrderDialogListener.class;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The arguments must come from Builder.create, since a fragment made without arguments has
        // none to read here. A Builder that never called setMessage leaves the message id at 0.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(args.getInt(ARG_MESSAGE));
        // The neutral button sits on the left, then negative, then positive.
        if (args.getInt(ARG_LEFT) != 0) builder.setNeutralButton(args.getInt(ARG_LEFT), new ButtonListener(0));
        // As with the left button, a 0 from getInt means the id was never set, so that button is
        // left out; with no ids at all, the dialog shows only its message.
        if (args.getInt(ARG_CENTER) != 0) builder.setNegativeButton(args.getInt(ARG_CENTER), new ButtonListener(1));
        if (args.getInt(ARG_RIGHT) != 0) builder.setPositiveButton(args.getInt(ARG_RIGHT), new ButtonListener(2));
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after super so the dialog's own cancel handling comes first. A back press or a
        // touch outside reaches the listener here, not through onDialogButtonClick.
        getListener().onDialogCanceled(this);
    }

    private final class ButtonListener implements DialogInterface.OnClickListener {
        /**
         * The fixed position number, independent of the which value AlertDialog passes to onClick.
         */
        private final int buttonType;

        ButtonListener(int buttonType) {
            this.buttonType = buttonType;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            getListener().onDialogButtonClick(FixedOrderDialogFragment.this, buttonType);
        }
    }

    public static class Builder {
        /**
         * Each setter stores a string resource id under its key, and any key left unset reads back
         * as 0.
         */
        private final Bundle args = new Bundle();

        public Builder setMessage(@StringRes int message) {
            args.putInt(ARG_MESSAGE, message);
            return this;
        }

        public Builder setLeftButtonText(@StringRes int text) {
            args.putInt(ARG_LEFT, text);
            return this;
        }

        public Builder setCenterButtonText(@StringRes int text) {
            args.putInt(ARG_CENTER, text);
            return this;
        }

        public Builder setRightButtonText(@StringRes int text) {
            args.putInt(ARG_RIGHT, text);
            return this;
        }

        public FixedOrderDialogFragment create() {
            final FixedOrderDialogFragment fragment = new FixedOrderDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public interface FixedOrderDialogListener {
        /**
         * @param buttonType 0 left, 1 center, 2 right.
         */
        void onDialogButtonClick(FixedOrderDialogFragment dialog, int buttonType);

        /**
         * Receives cancels only; button clicks arrive through onDialogButtonClick.
         */
        void onDialogCanceled(FixedOrderDialogFragment dialog);
    }
}
