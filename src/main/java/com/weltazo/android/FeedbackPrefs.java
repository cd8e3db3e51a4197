/*
 * Records that feedback was dismissed by setting the ":don't_show" flag in the private "feedback"
 * preferences, committed synchronously.
 */
package com.weltazo.android;

import android.content.Context;
import android.content.SharedPreferences;

final class FeedbackPrefs {

    public static void markFeedbackDismissed(Context context) {
        SharedPreferences p = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        p.edit().putBoolean(":don't_show", true).commit();
    }
}
