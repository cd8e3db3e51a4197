/*
 * Shows the details screen for one content item taken from the fragment arguments, choosing a
 * child fragment and a row of action buttons from the item's runtime class. onCreate must run
 * first: it reads the item, derives a one-letter type code and logs an analytics event.
 * onViewCreated then uses that code to add the matching child fragment and to set up the
 * directions, website, phone or info buttons. The child fragment field is shared by back handling,
 * orientation handling and the info dialog, and the fullscreen video callbacks hide the buttons
 * and later rebuild them. Subclasses supply the directions action.
 */
package com.weltazo.lib.ui.content.details;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltazo.lib.R;
import com.weltazo.lib.ui.WeltazoBaseFragment;
import com.weltazo.lib.ui.WeltazoFragment;
import com.weltazo.sdk.InitLocationState;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.CouponEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.MediaEntity;
import com.weltazo.wflibrary.content.NoticeEntity;
import com.weltazo.wflibrary.content.WFSubContent;

/**
 * @hide
 * Base details view for facilities, media, coupons and news.
 */
public abstract class WFContentDetailsFragment extends WeltazoBaseFragment implements ContentWebviewFragment.ContentWebviewListener {
    public static final String TAG = WFContentDetailsFragment.class.getSimpleName();
    
    /**
     * Key under which the WFSubContent must be stored as a Serializable; the same arguments are
     * later handed to the child fragment.
     */
    public static final String ARG_CONTENT = "arg:content";
    
    /**
     * The current content set in the component.
     */
    private WFSubContent content;
    
    /**
     * Child fragment shown in the details container; null when the type code matches no case.
     */
    private WeltazoFragment contentFragment;
    
    /**
     * One of "f", "m", "c" or "n", set from the content's class, or null when no class check
     * matches; it selects both the child fragment and the button set.
     */
    private String type;
    
    /**
     * Kept as a field so the fullscreen video callbacks can hide it without a view lookup.
     */
    private View buttonsContainer;
    
    
    public WFSubContent getContent() {
        return content;
    }
    
    public String getContentType() {
        return type;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getArguments() must be non-null here, and a missing item fails fast instead of failing
        // later in the view code.
        content = (WFSubContent) getArguments().getSerializable(ARG_CONTENT);
        if (content == null)
            throw new Fragment.InstantiationException("You must specify a WFSubContent for this webview to load", null);
        
        // The first matching instanceof check wins; content of any other class leaves type null.
        if (content instanceof FacilityEntity)
            type = "f";
        else if (content instanceof MediaEntity)
            type = "m";
        else if (content instanceof CouponEntity)
            type = "c";
        else if (content instanceof NoticeEntity)
            type = "n";
        
        // Runs even when type is null, so the event is then logged with a null type.
        ServiceProvider.getAnalyticsManager().trackEvent(2, type, content);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wf_fragment_content_details, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        getActivity().setTitle(content.getTitle());
    
        // setup type fragment
        switch (type == null ? "" : type) {
            case "f":
            case "c":
                contentFragment = new ContentWebviewFragment();
                break;
            case "m":
                contentFragment = new MediaDetailsFragment();
                break;
            case "n":
                contentFragment = new NewsDetailsFragment();
                break;
            default:
                contentFragment = null;
        }
    
        // add fragment
        if (contentFragment != null) {
            // The child gets a new Bundle holding the same entries, so it can read ARG_CONTENT
            // itself.
            Bundle args = new Bundle(getArguments());
            contentFragment.setArguments(args);
            getChildFragmentManager().beginTransaction().add(R.id.wf_content_details_data, contentFragment).commit();
        }
    
        setupButtons(view);
    }
    
    /**
     * Also called again after fullscreen video ends, so it first makes the container visible to
     * undo an earlier GONE and hides it again at the end if no button was shown.
     */
    private void setupButtons(View view) {
        buttonsContainer = view.findViewById(R.id.wf_content_details_actions);
        buttonsContainer.setVisibility(View.VISIBLE);
        boolean showButtons = false; // correct view if no buttons are shown
        
        // directions button
        if (!"n".equals(type)) {
            // Every type except news offers directions, including a null type.
            View directions = view.findViewById(R.id.wf_content_details_directions);
            // if the init location is overridden or local positioning is not active, don't show this button
            if (((InitLocationState) Weltazo.getInitState()).isInitOverridden() || !Weltazo.isLocalActive()) {
                directions.setVisibility(View.GONE);
            } else {
                directions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is tracked as event 1 before the subclass's directions() runs.
                        ServiceProvider.getAnalyticsManager().trackEvent(1, type, content);
                        directions();
                    }
                });
                directions.setVisibility(View.VISIBLE);
                showButtons = true;
            }
        }
        
        if ("f".equals(type)) {
            // for the facility type, show website and phone buttons
            final FacilityEntity facility = (FacilityEntity) content;
            
            // external (/ website) URL button
            final View website = view.findViewById(R.id.wf_content_details_website);
            // TextUtils.isEmpty treats null and "" alike; the click re-reads the URL from the
            // facility.
            if (!TextUtils.isEmpty(facility.getExternalUrl())) {
                website.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWeb(facility.getExternalUrl());
                    }
                });
                website.setVisibility(View.VISIBLE);
                showButtons = true;
            } else {
                website.setVisibility(View.GONE);
            }
            
            // phone button
            final View phone = view.findViewById(R.id.wf_content_details_phone);
            if (!TextUtils.isEmpty(facility.getPhoneNumber())) {
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dial(facility.getPhoneNumber());
                    }
                });
                phone.setVisibility(View.VISIBLE);
                showButtons = true;
            } else {
                phone.setVisibility(View.GONE);
            }
        } else if ("m".equals(type)) {
            // for the media type, show 'info' button
            MediaEntity media = (MediaEntity) content;
            
            View info = view.findViewById(R.id.wf_content_details_info);
            // Only a description exactly equal to "" hides the button.
            if ("".equals(media.getDescription())) {
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfo();
                    }
                });
                showButtons = true;
            }
        }
    
        // For example, a facility with local positioning off and no URL or phone leaves
        // showButtons false, so the whole row disappears.
        if (!showButtons || "n".equals(type))
            buttonsContainer.setVisibility(View.GONE);
    }
    
    public abstract void directions();
    
    protected void showWeb(String external) {
        if (!external.startsWith("http://") && !external.startsWith("https://"))
            external = "http://" + external;
        Uri webpage = Uri.parse(external);
        // Wrapping the intent in a chooser asks the user which app to open the page with each
        // time.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, webpage), null));
    }
    
    protected void dial(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and does not
        // place the call.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }
    
    protected void showInfo() {
        // Only the media info button calls this, and type "m" always creates a
        // MediaDetailsFragment, so the cast matches.
        final MediaDetailsFragment mediaDetails = (MediaDetailsFragment) contentFragment;
        // The child is told the info is shown while the dialog is open; the OK button resets the
        // flag.
        mediaDetails.setInfoShown(true);
        
        new AlertDialog.Builder(getActivity())
                .setMessage(content.getDescription())
                .setPositiveButton(R.string.wf_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mediaDetails.setInfoShown(false);
                    }
                })
                .show();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("fff", "config change");
        // Forces portrait after a configuration change unless the webview child is playing video
        // fullscreen, so only fullscreen video can stay in landscape.
        if (contentFragment instanceof ContentWebviewFragment && !((ContentWebviewFragment) contentFragment).isVideoFullscreen())
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    public boolean onBackPressed() {
        // The child gets the first chance to consume the back press; this fragment's default
        // handling runs only if the child does not.
        return (contentFragment != null && contentFragment.onBackPressed()) || super.onBackPressed();
    }
    
    @Override
    public void onFullscreenVideo() {
        // Fullscreen video takes the whole screen, so both the button row and the action bar are
        // hidden.
        buttonsContainer.setVisibility(View.GONE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
    }
    
    @Override
    public void onFullscreenVideoCompletion() {
        // Rebuilds the buttons from the current view, re-checking every condition instead of
        // restoring the earlier visibility.
        setupButtons(getView());
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.show();
    }
}
