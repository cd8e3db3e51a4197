/*
 * Shows one MediaEntity from the arguments: video and audio play in a VideoView, and images load
 * into an ImageView through Picasso. For video and audio, onViewCreated wires error, prepared and
 * (on API 18+) info listeners, then sets the URI and seeks to any saved position. The prepared
 * listener keeps the MediaPlayer, hides the buffering spinner, sizes the view for video and starts
 * playback. onPause records the position and pauses, and onResume seeks back and restarts; both
 * use the VideoView's visibility to tell video mode from image mode. Every error path shows an
 * ErrorDialogFragment only when none is already registered under its tag.
 */
package com.weltazo.lib.ui.content.details;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.WeltazoBaseFragment;
import com.weltazo.lib.ui.dialog.ErrorDialogFragment;
import com.weltazo.wflibrary.content.MediaEntity;
import com.weltazo.wflibrary.content.WFMedia;

public class MediaDetailsFragment extends WeltazoBaseFragment {

    private static final String TAG = MediaDetailsFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String ARG_CONTENT = "arg:content";
    /**
     * Key for the playback position in milliseconds, saved in onSaveInstanceState and read back in
     * onViewCreated.
     */
    public static final String VIDEO_POSITION = "state:video_position";

    private MediaEntity mediaItem;
    /**
     * -1 means no position has been recorded; onResume seeks only when the value is 0 or more.
     */
    private int videoPosition = -1;
    private View bufferingProgress;
    private View imageLayout;
    private VideoView videoView;
    private ImageView imageView;
    private TextView imageTitleView;
    /**
     * Set in onPrepared and reused by onConfigurationChanged to resize the view.
     */
    private MediaPlayer mediaPlayer;
    private ErrorDialogFragment dialog;
    /**
     * True from onPrepared until the next onPause; a configuration change resizes the view only
     * while this is true.
     */
    private boolean isVideoReady;
    /**
     * Records whether setInfoShown paused playback, so hiding the info resumes only playback that
     * it paused itself.
     */
    private boolean isVideoPausedOnInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(AppResources.LayoutIds.wf_fragment_media_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mediaItem = (MediaEntity)getArguments().getSerializable(ARG_CONTENT);

        imageLayout = view.findViewById(AppResources.ResourceIds.wf_media_image_layout);
        imageTitleView = (TextView)view.findViewById(AppResources.ResourceIds.wf_media_image_title);
        imageView = (ImageView)view.findViewById(AppResources.ResourceIds.wf_media_image);
        videoView = (VideoView)view.findViewById(AppResources.ResourceIds.wf_media_video);
        bufferingProgress = view.findViewById(AppResources.ResourceIds.wf_media_progress);

        if (mediaItem.getType() == WFMedia.MediaType.VIDEO || mediaItem.getType() == WFMedia.MediaType.AUDIO) {
            Uri urlUri = Uri.parse(mediaItem.getDescriptionUrl());

            final MediaController mc = new MediaController(getActivity());
            videoView.setMediaController(mc);
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    Log.d(TAG, "onError");
                    int title;
                    int message;
                    // Errors with an I/O or timeout extra, or a server-died code, get the network
                    // title and message; all other errors pass 0 as the title together with the
                    // bad-video message.
                    if (extra == MediaPlayer.MEDIA_ERROR_IO ||
                                extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT ||
                                what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        title = AppResources.ResourceStrings.wf_error_network;
                        message = AppResources.ResourceStrings.wf_error_connection_message;
                    }
                    else {
                        title = 0;
                        message = AppResources.ResourceStrings.wf_media_bad_video;
                    }

                    dialog = (ErrorDialogFragment)getFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG);
                    if (dialog == null) {
                        dialog = ErrorDialogFragment.newInstance(title, message);
                        dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
                    }

                    // Returning true marks the error as handled, so VideoView shows no error alert
                    // of its own.
                    return true;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;

                    mc.show();
                    isVideoReady = true;
                    bufferingProgress.setVisibility(View.GONE);
                    videoView.requestFocus();
                    // Only video is resized; audio keeps the layout's size.
                    if (mediaItem.getType() == WFMedia.MediaType.VIDEO) {
                        adjustVideoViewSize(mp);
                    }

                    // Playback is started only if it is not already playing, for example after
                    // onResume has called start.
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    }

                }
            });

            videoView.setVideoURI(urlUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Buffering start and end toggle the spinner; track lag shows a poor-network
                // dialog but returns false, so the event is not marked as handled.
                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        switch (what) {

                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                bufferingProgress.setVisibility(View.VISIBLE);
                                return true;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                bufferingProgress.setVisibility(View.GONE);
                                return true;
                            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                                dialog = (ErrorDialogFragment)getFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG);
                                if (dialog == null) {
                                    dialog = ErrorDialogFragment.newInstance(
                                            AppResources.ResourceStrings.wf_error_poor_network_connection,
                                                            AppResources.ResourceStrings.wf_error_connection_message );
                                    dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
                                }
                                return false;
                        }

                        return false;
                    }
                });
            }
            // Visibility doubles as the mode flag: onPause and onResume act only when the
            // VideoView is visible.
            videoView.setVisibility(View.VISIBLE);

            if (savedInstanceState != null) {
                // Restores the saved position, defaulting to 0 when the key is missing.
                videoView.seekTo(savedInstanceState.getInt(VIDEO_POSITION,0));
            }

        }
        else if (mediaItem.getType() == WFMedia.MediaType.IMAGE) {

            // On success the title and image layout appear and the spinner hides; on failure a
            // bad-image dialog is shown instead.
            Picasso.with(getContext()).load(mediaItem.getDescriptionUrl()).into(imageView, new Callback() {

                @Override
                public void onSuccess() {
                    imageTitleView.setText(mediaItem.getTitle());
                    imageLayout.setVisibility(View.VISIBLE);
                    bufferingProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    dialog = (ErrorDialogFragment)getFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG);
                    if (dialog == null) {
                        dialog = ErrorDialogFragment.newInstance(0, AppResources.ResourceStrings.wf_media_bad_image);
                        dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(VIDEO_POSITION, videoView.getCurrentPosition());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Image items leave the VideoView hidden, so this pauses only video or audio.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoPosition = videoView.getCurrentPosition();
            videoView.pause();
            isVideoReady = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show connection error dialog
        if (!NetworkUtils.hasNetworkConnection(getActivity())) {
            // With no network a dialog is shown and playback is not resumed; otherwise playback
            // seeks to the recorded position and starts.
            dialog = (ErrorDialogFragment)getFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG);
            if (dialog == null) {
                dialog = ErrorDialogFragment.newInstance(AppResources.ResourceStrings.wf_error_no_network_connection,
                        AppResources.ResourceStrings.wf_error_connection_message);
                dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
            }
        }
        else if (videoView.getVisibility() == View.VISIBLE) {
            if (videoPosition >= 0) {
                videoView.seekTo(videoPosition);
            }
            videoView.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Video only: the action bar is hidden in landscape and shown in any other orientation,
        // and the view is resized once the player is ready.
        if (mediaItem.getType() == WFMedia.MediaType.VIDEO) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    actionBar.hide();
                }
                else {
                    actionBar.show();
                }
            }

            if (mediaPlayer != null && isVideoReady) {
                adjustVideoViewSize(mediaPlayer);
            }
        }
    }

    public void setInfoShown(boolean shown) {

        if (shown) {
            // Playback is paused only when a video is actually playing; otherwise the flag is
            // cleared, so hiding the info later does not start anything.
            if (mediaItem.getType() == WFMedia.MediaType.VIDEO && videoView.isPlaying()) {
                videoView.pause();
                isVideoPausedOnInfo = true;
            }
            else {
                isVideoPausedOnInfo = false;
            }
        }
        else {
            if (isVideoPausedOnInfo) {
                videoView.start();
            }
        }
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. For a 1920x1080 video
     * (ratio 1.78) on a 1080x1920 screen (ratio 0.56), the video is wider, so the width becomes
     * 1080 and the height 607. For a 640x480 video (ratio 1.33) on a 1920x1080 screen, the height
     * becomes 1080 and the width 1440.
     */
    private void adjustVideoViewSize(MediaPlayer mp) {
        float videoProportion = (float)mp.getVideoWidth() / (float) mp.getVideoHeight();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenWidth;
        int screenHeight;

        // Below API 13, Display has no getSize, so the older getWidth and getHeight are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        else {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        float screenProportion = (float) screenWidth / (float) screenHeight;

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        videoView.setLayoutParams(lp);
    }
}
