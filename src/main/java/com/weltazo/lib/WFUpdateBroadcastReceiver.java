package com.weltazo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltazo.sdk.UpdateBundle;

/**
 * Subclasses of this class should be declared in the application's manifest, and can receive
 * information about pending updates.
 *
 * The following is an example of a declaration that should go into AndroidManifest.xml
 *
 * {@code <receiver android:name="com.example.MyUpdateManifestReceiver">
 *     <intent-filter>
 *         <action android:name="com.weltazo.android.APPLICATION_UPGRADE"/>
 *     </intent-filter>
 * </receiver>
 * }
 */
public abstract class WFUpdateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Must match the intent-filter action of the receiver declared in the manifest.
     */
    public static final String ACTION = "com.weltazo.android.APPLICATION_UPGRADE";

    /**
     * The key is the simple class name followed directly by "update-bundle". send and onReceive
     * both use this constant.
     */
    public static final String EXTRA_UPDATE_BUNDLE = WFUpdateBroadcastReceiver.class.getSimpleName() + "update-bundle";

    private static final String TAG = WFUpdateBroadcastReceiver.class.getSimpleName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Final, so subclasses only implement handleUpdate. If the intent lacks the extra, null is
        // passed.
        handleUpdate((UpdateBundle) intent.getParcelableExtra(EXTRA_UPDATE_BUNDLE));
    }

    /**
     * Handle an update broadcast by {@link #send(Context, UpdateBundle)}, for example one with an
     * {@link UpdateBundle#getUpdateFlag() update flag} of REQUIRED or RECOMMENDED.
     *
     * @param update The received update bundle.
     */
    protected abstract void handleUpdate(UpdateBundle update);

    /**
     * Broadcasts the given update bundle with the action {@link #ACTION}.
     *
     * @param context The context used to send the broadcast.
     * @param updateBundle The update bundle to broadcast.
     */
    public static void send(Context context, UpdateBundle updateBundle) {
        // The package is set to this application, so every receiver in it whose filter matches
        // ACTION gets it, including those declared in the manifest.
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UPDATE_BUNDLE, updateBundle);
        context.sendBroadcast(intent);
    }
}
