/*
 * Runs the home screen: a two-page button menu in a ViewFlipper, a notice strip and a venue
 * background. If app initialization is unfinished, a progress dialog tagged "dialog:progress"
 * blocks the screen until onInitialized dismisses it and fills the notices and background. Button
 * clicks branch on view id to other screens, share or page flips. Directory and directions need a
 * venue in the active state, which onResume resets to the init state. At the root page, Back
 * counts exits in the "feedback" preferences and may defer finishing to the feedback dialog's
 * callbacks.
 */
package com.weltazo.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.weltazo.android.content.DirectionsToActivity;
import com.weltazo.android.content.WhatsHereActivity;
import com.weltazo.android.content.venues.MapLauncher;
import com.weltazo.android.content.venues.VenuesActivity;
import com.weltazo.android.content.venues.VenuesMapActivity;
import com.weltazo.android.dialogs.FeedbackDialogFragment;
import com.weltazo.android.dialogs.NotSupportedVenueDialogFragment;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.android.misc.HomeNotificationContainer;
import com.weltazo.android.misc.ErrorLogger;
import com.weltazo.android.misc.NoticeAdapter;
import com.weltazo.android.preferences.SettingsActivity;
import com.weltazo.lib.ui.dialog.ProgressDialogFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.NoticeEntity;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.database.Database;

import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for every menu button, the feedback dialog's listener and the
 * progress dialog's cancel listener.
 */
public class DashboardActivity extends WeltazoActivity implements View.OnClickListener,
		FeedbackDialogFragment.FeedbackListener, ProgressDialogFragment.OnProgressDialogListener {

	private static final String TAG = DashboardActivity.class.getSimpleName();

	/**
	 * Child 0 is the main menu; more_features moves forward and less_features or Back moves back.
	 */
	private ViewFlipper menuFlipper;

	private HomeNotificationContainer container;
	private NoticeAdapter adapter;

	/**
	 * Each flip sets the animation pair for the next flip, because the pair set after showNext or
	 * showPrevious only applies to the following flip. Forward flips start with inRight/outLeft,
	 * which are then swapped for inLeft/outRight so the backward flip slides the other way.
	 */
	private Animation inLeftAnimation;
	private Animation outLeftAnimation;
	private Animation inRightAnimation;
	private Animation outRightAnimation;
	
	@Override
	protected final void onCreateContent(final Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		
		setContentView(R.layout.dashboard);
		
		inLeftAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left);
		outLeftAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left);
		inRightAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_right);
		outRightAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_right);
		
		View myLocationButton = findViewById(R.id.my_location);
		View directoryButton = findViewById(R.id.directory);
		View directionsToButton = findViewById(R.id.directions_to);
		View moreFeaturesButton = findViewById(R.id.more_features);
		View locationsButton = findViewById(R.id.locations);
		View settingsButton = findViewById(R.id.settings);
		View shareButton = findViewById(R.id.share);
		View lessFeaturesButton = findViewById(R.id.less_features);
		
		menuFlipper = (ViewFlipper) findViewById(R.id.menu_flipper);
		menuFlipper.setInAnimation(inRightAnimation);
		menuFlipper.setOutAnimation(outLeftAnimation);
		
		// Set button click listeners
		myLocationButton.setOnClickListener(this);
		directoryButton.setOnClickListener(this);
		directionsToButton.setOnClickListener(this);
		moreFeaturesButton.setOnClickListener(this);
		locationsButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		lessFeaturesButton.setOnClickListener(this);
		
		container = (HomeNotificationContainer) findViewById(R.id.notification_container);
		adapter = new NoticeAdapter(getBaseContext());
		container.setAdapter(adapter);
		container.setOnNotificationClickListener(new NotificationClickListener());
		
		// When initialization is already complete, the content is filled at once. Otherwise
		// onInitialized must dismiss the dialog using this same tag, and cancelling the dialog
		// finishes the activity.
		if(!AppInitializer.isFullyInitialized()) {
			ProgressDialogFragment.show(getSupportFragmentManager(), "dialog:progress", null, 
					getString(R.string.loading));
		} else unregisterReceivers();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume resets the active state to the init state. Directory and directions in
		// onClick read the active venue from it. Before the first initialization there is none.
		if(!AppInitializer.isFullyInitialized()) return;
		Weltazo.setActiveState(Weltazo.getInitState());
		
		// The provider may be null, so it is enabled on each resume only when present.
		LocationProvider locationProvider = ServiceProvider.getLocationProvider();
    	if(locationProvider != null) locationProvider.setEnabled(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// isFinishing is false when the activity is only going to the background, so
		// finishApplication runs only when this screen is really ending.
		if(isFinishing()) finishApplication();
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		
		// This callback can arrive before initialization is complete; only the complete case
		// dismisses the progress dialog and fills the content.
		if(AppInitializer.isFullyInitialized()) {
			ProgressDialogFragment.dismiss(getSupportFragmentManager(), "dialog:progress");
			unregisterReceivers();
		}
	}
  
	/**
	 * Replaces the adapter's notices with those stored for the init state's venue and adds a
	 * welcome notice when none exist. It then sets the background from that venue's logo. If no
	 * venue is set (id not above 0), it shows the not-supported-venue dialog instead.
	 */
	private void unregisterReceivers() {
		final long initLauncherId = Weltazo.getInitState().getVenueId();
		
		List<NoticeEntity> notices = Database.getNotices(initLauncherId);
		// With no stored notices, one welcome notice is built. Its title includes the venue name
		// when a venue with a name exists, and uses the generic title otherwise.
		if(notices.isEmpty()) {
			String venueName = null;
			// A venue id of 0 or less means no venue, so venueName stays null and the generic
			// title is used.
			if(initLauncherId > 0) {
				VenueEntity venue = Database.getVenue(initLauncherId);
				venueName = venue.getName();
			}
			
			if(venueName != null)
				notices.add(new NoticeEntity(0, -1, getString(R.string.welcome_title_custom, venueName), null, null, 
						initLauncherId));
			else notices.add(new NoticeEntity(0, -1, getString(R.string.welcome_title), null, null, initLauncherId));
		}
		
		// Clearing before addAll replaces the list instead of appending, so calling this again
		// does not duplicate notices. The comparator fixes the display order before the adapter is
		// notified.
		adapter.notices.clear();
		adapter.notices.addAll(notices);
		Collections.sort(adapter.notices, new NoticeAdapter.NoticeComparator());
		adapter.notifyDataSetChanged();
		
		final long initVenueId = Weltazo.getInitState().getVenueId();
		if(initVenueId > 0) {
			VenueEntity initVenue = Database.getVenue(initVenueId);
			String init_venue_logo = initVenue.getVenueLogo();
			
			// An empty or null logo uses the default background directly, without starting a
			// Picasso load.
			if(TextUtils.isEmpty(init_venue_logo))
				((ImageView) findViewById(R.id.background)).setImageResource(R.drawable.main_background_default);
				
			else {		
				// Default background as error image, decoded as RGB_565
				RequestCreator requestCreator = Picasso.with(this).load(init_venue_logo);
				// error() refuses an error resource id when an error drawable is already set.
				requestCreator.error(R.drawable.main_background_default);
				requestCreator.config(Bitmap.Config.RGB_565);
				requestCreator.noFade();
				requestCreator.into((ImageView) findViewById(R.id.background), null);
			}
			
		} else new NotSupportedVenueDialogFragment().show(getSupportFragmentManager(), NotSupportedVenueDialogFragment.TAG);
	}

	@Override
	public void onProgressDialogCanceled(@NonNull ProgressDialogFragment dialog) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// On the second menu page, Back returns to the first page instead of leaving. The pair is
		// reset to the one the next forward flip expects.
		if(menuFlipper.getDisplayedChild() > 0) {
			menuFlipper.showPrevious();
			menuFlipper.setInAnimation(inRightAnimation);
			menuFlipper.setOutAnimation(outLeftAnimation);
			
		} else {
			boolean showDialog = false;
			
			// The dialog needs at least 3 counted root-level Back presses. The minimum day gap is
			// 0, so the time check passes once the first time is stored. For example, the third
			// press with ":don't_show" unset shows the dialog.
			final int prodMarketRating = 3;
			final int prodMinDaysLimit = 0;
			
			SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(
					"feedback", MODE_PRIVATE);
			
			// Once ":don't_show" is true, nothing is counted and Back behaves normally.
			if(!sharedPreferences.getBoolean(":don't_show", false)) {
				final long millisPerDay = 1000L * 3600 * 24;
				
				SharedPreferences.Editor editor = sharedPreferences.edit();
				long launchCount = sharedPreferences.getLong(":launch_count", 0) + 1;
				editor.putLong(":launch_count", launchCount);
				long dateFirstLaunch = sharedPreferences.getLong(":first_launch", 0);
				
				// A stored value of 0 means no first time was recorded yet, so the current time is
				// saved.
				if(dateFirstLaunch == 0) {
					dateFirstLaunch = System.currentTimeMillis();
					editor.putLong(":first_launch", dateFirstLaunch);
				}
				
				if(launchCount >= prodMarketRating && System.currentTimeMillis() >= dateFirstLaunch
						+ prodMinDaysLimit * millisPerDay)
					showDialog = true;
				
				// commit writes the incremented count and any new first time synchronously before
				// the dialog decision takes effect.
				editor.commit();
			}
			
			// When the dialog is shown, the activity does not finish here; onRateClicked or
			// onRatingDeclined calls finish instead.
			if(showDialog) new FeedbackDialogFragment().show(getSupportFragmentManager(), FeedbackDialogFragment.TAG);
			else super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Ids are checked in turn, and each matching branch returns, so at most one action runs
		// per click.
		int id = v.getId();
		
		if(id == R.id.my_location) {
			// This branch reads the init state, unlike the later branches, which read the active
			// state.
			if(Weltazo.getInitState().getVenueId() > 0)
				MapLauncher.openMapAtLastLocation(this);
			
			else startActivity(new Intent(this, VenuesMapActivity.class));
			
			return;
		}
		
		// A venue id of 0 or less means no active venue, so directory and directions only show the
		// limited-usage alert.
		long venueId = Weltazo.getActiveState().getVenueId();
		
		if(id == R.id.directory) {
			if(venueId > 0) {
				startActivity(new Intent(this, WhatsHereActivity.class));
				return;
			
			} else {
				new AlertDialog.Builder(this)
	    			.setMessage(R.string.run_limited_usage)
	    			.setPositiveButton(getString(R.string.proceed), null)
	    			.show();
				return;
			}
		}
		
		if(id == R.id.directions_to) {
			if(venueId > 0) {
				startActivity(new Intent(this, DirectionsToActivity.class));
				return;
			
			} else {
				new AlertDialog.Builder(this)
	    			.setMessage(R.string.run_limited_usage)
	    			.setPositiveButton(getString(R.string.proceed), null)
	    			.show();
				return;
			}
		}
		
		if(id == R.id.more_features) {
			menuFlipper.showNext();
			menuFlipper.setInAnimation(inLeftAnimation);
			menuFlipper.setOutAnimation(outRightAnimation);
			return;
			
		}
		
		if(id == R.id.less_features) {
			menuFlipper.showPrevious();
			menuFlipper.setInAnimation(inRightAnimation);
			menuFlipper.setOutAnimation(outLeftAnimation);
			return;
		}
		
		if(id == R.id.share) {
			try {
				// The name length picks the message form. Up to 40 characters uses the full text
				// with the check-out line, 41 to 70 drops that line, and over 70 uses only the
				// slogan. For example, a 55-character name gets the second form.
				String venueName = "";
				long initLauncherId = Weltazo.getInitState().getVenueId();
				if(initLauncherId > 0) {
					VenueEntity venue = Database.getVenue(initLauncherId);
					if(venue.getName() != null) venueName = venue.getName();
				}
				
				String shareUrl = getString(R.string.weltazo_market_url);
				int venueNameLength = venueName.length();
				
				String shareMessage;
				if(venueNameLength <= 40)
					shareMessage = getString(R.string.weltazo_app_share)
						+ " " + venueName + ". " + getString(R.string.check_out_weltazo) + " " + shareUrl;
				
				else if(venueNameLength <= 70)
					shareMessage = getString(R.string.weltazo_app_share)
						+ " " + venueName + " " + shareUrl;
				
				else shareMessage = getString(R.string.weltazo_slogan) + " " + shareUrl;
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				
        		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
				
        		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
         		
         		// The event is logged only if the chooser started without throwing.
         		FlurryAgent.logEvent("More - Share");
				
			} catch (ActivityNotFoundException e) {
				// When no activity can handle the share, the error is logged and the click does
				// nothing else.
				ErrorLogger.logError(TAG, e);
			}
			
			return;
		}
		
		if(id == R.id.locations) {
			startActivity(new Intent(this, VenuesActivity.class));
			return;
		}
		
		if(id == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return;
		}
	}
	
	@Override
	public final void onRateClicked() {
		// Rating records the dismissal before leaving for the market page.
		FeedbackPrefs.markFeedbackDismissed(getBaseContext());
		
		Context context = getBaseContext();
		
		// The market URI carries this app's package name. FLAG_ACTIVITY_NEW_TASK is set because
		// the activity is started from the base context rather than from the Activity.
		Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ context.getPackageName()));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			ErrorLogger.logError(TAG, e);
		}
		
		// The thanks toast and finish run even when no market app was found.
		Toast.makeText(getApplicationContext(), R.string.thanks_for_feedback, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	public final void onRatingDeclined(boolean dontShowAgain) {
		// Dismissal is saved only when the user asked for it; in both cases finish completes the
		// Back press deferred in onBackPressed.
		if(dontShowAgain) FeedbackPrefs.markFeedbackDismissed(getBaseContext());
		finish();
	}
	
	private final class NotificationClickListener implements HomeNotificationContainer.NotificationClickListener {
		@Override
		public final void onNotificationClick(NoticeEntity launcher) {
			// A notice opens details only if it has a description or a description URL; otherwise
			// the click is ignored.
			if(!(launcher.getDescription() == null && launcher.getDescriptionUrl() == null))
				Navigator.openContentDetails(DashboardActivity.this, launcher, null);
		}
	}
}
