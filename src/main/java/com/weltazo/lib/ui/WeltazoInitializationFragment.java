/*
 * Initialization starts from onStart when no error dialog or permission request is pending.
 * Missing permissions are requested first. The error code that the controller's initialize returns
 * is then shown through SdkErrorHelper, or kept in errorCode for the next onResume when the
 * fragment is not resumed. Update broadcasts are received only between onResume and onPause. The
 * latest bundle can hold back the success report and is settled by the update dialog callbacks.
 * Dialog actions end either in release, which resets the controller and reports onWeltazoReleased,
 * or in retry, which resets and starts over.
 */
package com.weltazo.lib.ui;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.InitializationController;
import com.weltazo.lib.WFUpdateBroadcastReceiver;
import com.weltazo.lib.ui.dialog.ConfirmationDialogFragment;
import com.weltazo.lib.ui.dialog.EnableHardwareDialogFragment;
import com.weltazo.lib.ui.dialog.FixedOrderDialogFragment;
import com.weltazo.lib.ui.dialog.UpdateDialogFragment;
import com.weltazo.lib.utils.SdkErrorHelper;
import com.weltazo.lib.utils.UpdateIntentHelper;
import com.weltazo.sdk.SdkInitListener;
import com.weltazo.sdk.UpdateBundle;
import com.weltazo.sdk.utils.WFPermissionsUtils;

import java.util.List;

/**
 * Drives SDK initialization: requests permissions, shows progress, error and update dialogs, and
 * reports the outcome to an activity implementing OnWeltazoInitializationListener. It extends the
 * raw type, so getListenerClass is null and onAttach never requires a listener.
 */
public class WeltazoInitializationFragment extends WeltazoFragment
        implements InitializationController.InitializationListener,
        ConfirmationDialogFragment.ConfirmationDialogListener, EnableHardwareDialogFragment.EnableHardwareDialogListener,
        FixedOrderDialogFragment.FixedOrderDialogListener, UpdateDialogFragment.UpdateDialogListener {

    /**
     * While a fragment with this tag is in the child manager, onStart does not start
     * initialization.
     */
    public static final String ERROR_DIALOG_TAG = "dialog:error";

    private static final int REQUEST_PERMISSIONS_CODE = 1;
    /**
     * Saved across recreation so a pending permission request does not trigger a second one when
     * the fragment is rebuilt.
     */
    private static final String SHOWING_PERMISSION_DIALOG_KEY = "showingPermisionDialog";
    private static final String TAG = WeltazoInitializationFragment.class.getSimpleName();

    private final IntentFilter updateFilter = new IntentFilter("com.weltazo.android.APPLICATION_UPGRADE");
    private InitializationController initController;
    private ProgressBar progressBar;
    private TextView progressText;
    private ProgressBar progressBarWheel;
    private UpdateBundle updateBundle = null;
    private UpdateDialogFragment updateDialog;
    /**
     * Error that arrived while not resumed and waits for the next onResume; null means none, and a
     * non-null value also keeps onStart from starting initialization.
     */
    private Integer errorCode;
    private final BroadcastReceiver updateReceiver = new WFUpdateBroadcastReceiver() {
        @Override
        protected void handleUpdate(UpdateBundle update) {
            // The newest bundle is kept even when a dialog is already showing, so later flag
            // checks see it, but only one update dialog is shown at a time.
            updateBundle = update;
            if (updateDialog != null && updateDialog.isShowing()) {
                return;
            }
            updateDialog = UpdateDialogFragment.newInstance(update);
            updateDialog.show(getChildFragmentManager(), UpdateDialogFragment.TAG);
        }
    };
    private boolean showingPermissionDialog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initController = createInitializeController();
        initController.setListener(this);
        if (savedInstanceState != null) {
            showingPermissionDialog = savedInstanceState.getBoolean(SHOWING_PERMISSION_DIALOG_KEY, false);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup layout, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.wf_fragment_initialization, layout, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedState) {
        super.onViewCreated(v, savedState);
        progressBar = (ProgressBar) v.findViewById(AppResources.ResourceIds.wf_initialization_progress_bar);
        progressText = (TextView) v.findViewById(AppResources.ResourceIds.wf_initialization_progress_text);
        progressBarWheel = (ProgressBar) v.findViewById(AppResources.ResourceIds.wf_initialization_progress_wheel);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isWeltazoInitialized() && startInitialization()) {
            // The isInitializing check stops a later onStart from launching a second run while the
            // controller is still working.
            if (errorCode == null && !initController.isInitializing()) {
                initialize();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (errorCode != null) {
            progressBarWheel.setVisibility(View.GONE);
            // Clearing the code after showing it makes the deferred error appear once.
            SdkErrorHelper.showErrorDialogFragment(getActivity(), this, errorCode, ERROR_DIALOG_TAG, null);
            errorCode = null;
        }
        // Registered only while resumed, matching the unregister in onPause.
        getActivity().registerReceiver(updateReceiver, updateFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later controller callbacks no longer reach this fragment once it is destroyed.
        initController.setListener(null);
    }

    @NonNull
    public InitializationController createInitializeController() {
        return new InitializationController(getActivity());
    }

    @NonNull
    public InitializationController getInitController() {
        // Creates the controller on demand when asked before onCreate has run.
        if (initController == null) {
            initController = createInitializeController();
        }
        return initController;
    }

    public boolean startInitialization() {
        return getChildFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null
                && !showingPermissionDialog;
    }

    public void initialize() {
        final FragmentActivity activity = getActivity();
        // Missing locating and logging permissions are gathered; if any remain they are requested
        // and work continues in onRequestPermissionsResult, otherwise initialization starts at
        // once.
        List<String> permissions = WFPermissionsUtils.checkLocatingPermissions(activity);
        permissions.addAll(WFPermissionsUtils.checkLoggingPermissions(activity));
        if (permissions != null && permissions.size() > 0) {
            showingPermissionDialog = true;
            requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSIONS_CODE);
        } else {
            initializeWithCurrentPermissions();
        }
    }

    protected void initializeWithCurrentPermissions() {
        final FragmentActivity activity = getActivity();
        progressBarWheel.setVisibility(View.VISIBLE);
        // When resumed, the code goes straight to SdkErrorHelper; otherwise it is stored, and
        // onResume later shows it without this cancel handler.
        int errorCode = initController.initialize();
        if (isResumed()) {
            // Cancelling the dialog hides the wheel and releases, ending initialization.
            SdkErrorHelper.showErrorDialogFragment(activity, this, errorCode, ERROR_DIALOG_TAG, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressBarWheel.setVisibility(View.GONE);
                    release();
                }
            });
        } else {
            this.errorCode = errorCode;
        }
    }

    protected void retry() {
        initController.reset();
        initialize();
    }

    public void release() {
        initController.reset();
        OnWeltazoInitializationListener listener = getListener();
        if (listener != null) {
            listener.onWeltazoReleased();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Initialization proceeds whether or not the permissions were granted; other request codes
        // go to the superclass.
        showingPermissionDialog = false;
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE:
                initializeWithCurrentPermissions();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // SdkErrorHelper reads the activity result; true restarts from the permission check, false
        // releases.
        SdkErrorHelper.onActivityResult(requestCode, resultCode, intent, new SdkErrorHelper.OnSdkErrorResultCallback() {
            @Override
            public void onErrorResolved(boolean startInitialize) {
                if (startInitialize) {
                    initialize();
                } else {
                    release();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOWING_PERMISSION_DIALOG_KEY, showingPermissionDialog);
    }

    @Override
    public void onInitializationFailed(int errorCode) {
        if (isResumed()) {
            progressBarWheel.setVisibility(View.GONE);
            SdkErrorHelper.showErrorDialogFragment(getActivity(), this, errorCode, ERROR_DIALOG_TAG, null);
        } else {
            this.errorCode = errorCode;
        }
    }

    @Override
    public void onInitializationProgress(SdkInitListener.ProgressState progressState, @StringRes int messageId, int progress) {
        progressText.setText(messageId);
        progressBar.setProgress(progress);
    }

    @Override
    public void onInitialized() {
        progressBarWheel.setVisibility(View.GONE);
        // A bundle with any flag other than NO_NEEDED holds back onWeltazoInitialized.
        boolean updateRequired = updateBundle != null && updateBundle.getUpdateFlag() != UpdateBundle.UpdateFlag.NO_NEEDED;
        if (isWeltazoInitialized() && !updateRequired) {
            OnWeltazoInitializationListener listener = getListener();
            if (listener != null) {
                listener.onWeltazoInitialized();
            }
        }
    }

    @Override
    public void onUpdateAccepted(UpdateBundle update) {
        startActivity(UpdateIntentHelper.buildUpdateIntent(getActivity(), update));
        release();
    }

    @Override
    public void onUpdateRejected() {
        // updateBundle is set by the receiver before it shows the dialog, but is null when the
        // dialog was restored into a recreated fragment. Rejecting a required update ends
        // initialization.
        if (updateBundle == null) {
            return;
        }
        // A rejected recommended update is marked NO_NEEDED and notify wakes one thread waiting on
        // the controller's monitor; any other flag changes nothing.
        if (updateBundle.getUpdateFlag() == UpdateBundle.UpdateFlag.REQUIRED) {
            release();
        } else if (updateBundle.getUpdateFlag() == UpdateBundle.UpdateFlag.RECOMMENDED) {
            updateBundle.setUpdateFlag(UpdateBundle.UpdateFlag.NO_NEEDED);
            synchronized (initController) {
                initController.notify();
            }
        }
    }

    @Override
    @Nullable
    public OnWeltazoInitializationListener getListener() {
        final FragmentActivity activity = getActivity();
        // Reads the activity on each call instead of the field set in onAttach, so it is null when
        // detached or when the activity does not implement the interface.
        return activity == null ? null :
                activity instanceof OnWeltazoInitializationListener ?
                        (OnWeltazoInitializationListener) activity : null;
    }

    @Override
    public void onPositiveClick(ConfirmationDialogFragment dialog) {
        release();
    }

    @Override
    public void onCanceled(EnableHardwareDialogFragment dialog) {
        release();
    }

    @Override
    public void onIgnoreHardware(EnableHardwareDialogFragment dialog) {
        // Missing hardware is ignored from now on, and the retry resets the controller and checks
        // permissions again.
        initController.setIgnoreMissedHardware(true);
        retry();
    }

    @Override
    public void onHardwareSettings(EnableHardwareDialogFragment dialog, int hardware) {
        // Only opens the system settings; initialization state is left as it is.
        startActivity(UpdateIntentHelper.buildSettingsIntent(hardware));
    }

    @Override
    public void onDialogButtonClick(FixedOrderDialogFragment dialog, int buttonType) {
        // Button 0 opens a web page in a browser activity kept out of history, then cancels and
        // resets the controller without reporting a release; 1 ignores missing hardware and
        // retries; 2 acts like a cancel and releases.
        switch (buttonType) {
            case 0:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-site.example/"));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(browserIntent);
                initController.cancel();
                initController.reset();
                break;
            case 1:
                initController.setIgnoreMissedHardware(true);
                retry();
                break;
            case 2:
                onDialogCanceled(dialog);
                break;
        }
    }

    @Override
    public void onDialogCanceled(FixedOrderDialogFragment dialog) {
        release();
    }

    public interface OnWeltazoInitializationListener {

        void onWeltazoInitialized();

        void onWeltazoReleased();
    }
}
