/*
 * Shows the end-user license agreement once and remembers acceptance in the private "eula" shared
 * preferences under "eula_accepted". showEulaDialog returns true right away when that flag is set;
 * otherwise it builds an alert dialog whose text is read from the EULA asset, keeps it in
 * eulaDialog and returns false, leaving the caller to wait for the listener. Accepting writes the
 * flag and calls onAccepted, while the decline button and cancelling both call onDeclined and
 * leave the flag unset, so the dialog appears again on the next call.
 */
package com.weltazo.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.weltazo.android.misc.ErrorLogger;
import com.weltazo.wflibrary.support.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

class EulaManager {

    private static final String TAG = EulaManager.class.getSimpleName();

    private final SharedPreferences prefs;

    interface EulaListener {
        void onAccepted();

        void onDeclined();
    }

    Dialog eulaDialog = null;

    EulaManager(Context context) {
        prefs = context.getSharedPreferences("eula", Context.MODE_PRIVATE);
    }

    /**
     * Reads the asset line by line as UTF-8 and rejoins the lines with '\n', so every line, the
     * last included, ends in one newline; on an IOException it logs the error and returns an empty
     * string, giving a dialog with no text.
     */
    private static CharSequence loadEulaText(Context context) {
        Locale.getDefault();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open("EULA"),
                Charset.forName("UTF-8")));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                out.append(line).append('\n');
            }
            return out;
        } catch (IOException e) {
            ErrorLogger.logError(TAG, e);
        } finally {
            IoUtils.close(in);
        }
        return "";
    }

    final boolean isAccepted() {
        return prefs.getBoolean("eula_accepted", false);
    }

    final boolean showEulaDialog(Context context, final EulaListener listener) {
        try {
            if (!isAccepted()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.eula_title);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes the flag synchronously before onAccepted runs, so a caller
                        // checking isAccepted inside the callback already sees true.
                        prefs.edit().putBoolean("eula_accepted", true).commit();
                        dialog.dismiss();
                        listener.onAccepted();
                    }
                });
                builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeclined();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        listener.onDeclined();
                    }
                });

                builder.setMessage(loadEulaText(context));
                eulaDialog = builder.show();
                return false;
            }
        } catch (ClassCastException e) {
            ErrorLogger.logError(TAG, e);
            return false;
        }

        return true;
    }
}
