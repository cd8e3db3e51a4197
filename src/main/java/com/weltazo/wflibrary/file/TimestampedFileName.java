/*
 * Builds a text file name by appending the current local date and time, in the form
 * name_yyyy-MM-dd_HH-mm-ss.txt.
 */
package com.weltazo.wflibrary.file;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimestampedFileName {

    @SuppressLint("SimpleDateFormat") private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat") private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss");

    public static String withTimestamp(final String name) {
        // One Date feeds both formats, so the date and the time describe the same instant.
        final Date date = new Date();
        final String dateName = dateFormat.format(date);
        final String timeName = timeFormat.format(date);
        return name + '_' + dateName + '_' + timeName + ".txt";
    }
}
