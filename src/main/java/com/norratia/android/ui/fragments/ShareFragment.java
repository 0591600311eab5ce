/*
 * Runs the share screen for one recorded video: onCreateView restores or fetches the video, builds
 * the description field, the voice overlay controls and a grid of share target icons, then shows
 * the video or a waiting or no-video state. Each target's on/off choice lives in SharedPreferences
 * under "shareOn" plus the channel's display name, read by restoreShareStates and toggleTarget and
 * written by setTargetOn. Tapping Share builds one ShareModel per enabled target into an
 * UploadBuilder, registers for UploadObserver events and starts the upload service. Upload
 * callbacks act only when their local id matches localVideo, and shareTo then hands each model to
 * its channel, holding LINE back until onRequestResult when EMAIL is also requested. Event
 * registrations are dropped in onStop and made again in onStart.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.ShareEvents;
import com.norratia.android.UploadObserver;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.upload.UploadBuilder;
import com.norratia.android.share.AuthStore;
import com.norratia.android.share.EmailShare;
import com.norratia.android.share.FacebookShare;
import com.norratia.android.share.KakaoTalkShare;
import com.norratia.android.share.LineShare;
import com.norratia.android.share.NicoNicoShare;
import com.norratia.android.share.ShareChannel;
import com.norratia.android.share.TwitterShare;
import com.norratia.android.share.YouTubeShare;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.core.UploadCenter;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.playback.FilterTouchListener;
import com.norratia.android.ui.playback.NewlineStrippingFilter;
import com.norratia.android.ui.views.RoundedImageView;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.scribe.model.Token;

/**
 * Provides the UI for sharing a video.
 * <p/>
 * Starts the upload service with the selected share targets and responds to upload events from {@link UploadObserver}. It provides custom tap handling to make forms more intuitive, and loads the thumbnail in the background.
 */
public final class ShareFragment extends BaseFragment implements AuthListener, ShareEvents.ShareListener, VideoStatusListener {
    private View rootView;
    /**
     * Fields without private are package-visible so the separate listener classes in this package,
     * such as ThumbnailSetter and TargetClickListener, can reach them.
     */
    RoundedImageView thumbnail;
    private ImageView playOverlay;
    Button shareButton;
    EditText descriptionInput;
    private TextView voiceOverlayStatus;
    ToggleButton voiceOverlayToggle;
    /**
     * Parallel to shareTargets: icon i shows target i, and TargetClickListener passes that same
     * index.
     */
    ImageView[] shareTargetIcons;
    /**
     * Channels in the order of SdkState.getShareTargetIds; the index links the channel, its icon
     * and its preference key.
     */
    ShareChannel[] shareTargets;
    /**
     * Maps each channel's source to the channel; shareTo uses it to skip models whose source has
     * no target here. A second channel with the same source replaces the first.
     */
    private HashMap<Source, ShareChannel> targetsBySource = new HashMap<Source, ShareChannel>();
    /**
     * The video currently shown, set by showVideo; every upload callback compares its local id
     * with this one and ignores events for other videos.
     */
    LocalVideo localVideo;
    /**
     * The video obtained at creation or rebuilt from saved state; null leads to the no-video
     * screen.
     */
    private LocalVideo shareVideo = null;

    /**
     * Taken from SdkState at creation or from saved state; false hides both voice controls in
     * updateVoiceOverlay.
     */
    private boolean voiceOverlaySupported = false;
    private boolean voiceOverlayPlayerEnabled = false;
    private boolean voiceTrackExists = false;

    /**
     * True while a LINE share waits for the result of the EMAIL share; set in shareTo and cleared
     * in onRequestResult.
     */
    private boolean lineAndEmail = false;
    /**
     * Counts from 0 to 3 through onCreateView and is logged if it fails, showing how far creation
     * got.
     */
    private int createStep;
    /**
     * Together with the next two fields, holds the deferred LINE share; all three are cleared once
     * it is sent.
     */
    private String pendingLocalId = null;
    private String pendingVideoId = null;
    private ShareModel pendingLineModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        try {
            createStep = 0; // if there's an error, see which step it occurred on in the user's logs
            // A saved state exists only when the fragment is recreated; its keys are the ones
            // onSaveInstanceState writes.
            if (savedState != null) {
                // Restore the video
                this.shareVideo = new LocalVideo(savedState.getString("video_share_local_id", ""), savedState.getString("video_share_directory_path", ""));
                this.shareVideo.ready = savedState.getBoolean("video_share_ready", false);
                this.shareVideo.successfullyUploaded = savedState.getBoolean("video_share_successfully_uploaded", false);
                this.shareVideo.title = savedState.getString("video_share_title", null);
                // MetadataTypeToken supplies the generic Type Gson needs to rebuild the metadata
                // list for both videos.
                Type type = new MetadataTypeToken(this).getType();
                // A missing key decodes the default "[]" into an empty list.
                this.shareVideo.metadata = (List) new Gson().fromJson(savedState.getString("video_share_metadata", "[]"), type);
                this.shareVideo.duration = savedState.getDouble("video_share_duration", 0);
                this.shareVideo.serverId = savedState.getString("video_share_server_id", null);
                this.localVideo = new LocalVideo(savedState.getString("video_local_id", ""), savedState.getString("video_directory_path", ""));
                this.localVideo.ready = savedState.getBoolean("video_ready", false);
                this.localVideo.successfullyUploaded = savedState.getBoolean("video_successfully_uploaded", false);
                this.localVideo.title = savedState.getString("video_title", null);
                this.localVideo.metadata = (List) new Gson().fromJson(savedState.getString("video_metadata", "[]"), type);
                this.localVideo.duration = savedState.getDouble("video_duration", 0);
                this.localVideo.serverId = savedState.getString("video_server_id", null);
                // These getBoolean calls return false when the key is absent.
                this.voiceOverlaySupported = savedState.getBoolean("vo_dev_enabled");
                this.voiceOverlayPlayerEnabled = savedState.getBoolean("vo_player_enabled");
                this.voiceTrackExists = savedState.getBoolean("vo_track_exists");
                this.lineAndEmail = savedState.getBoolean("line_and_email");

                // A voice track needs the native library; if loading throws anything, the track is
                // treated as absent, which hides the toggle in updateVoiceOverlay.
                if (this.voiceTrackExists) {
                    try {
                        System.loadLibrary("kamcordcore");
                    } catch (Throwable t) {
                        Norratia.Logger.warn("Couldn't load libkamcordcore! Disabling voice track.");
                        t.printStackTrace();
                        this.voiceTrackExists = false;
                    }
                }
            }
            else {
                // The video can be null here. The voice track flag guards against that, and the
                // screen then shows that no video is available.
                this.shareVideo = Norratia.getVideoToShare();
                this.voiceOverlaySupported = SdkState.isVoiceOverlaySupported();
                this.voiceOverlayPlayerEnabled = SdkState.isVoiceOverlayEnabled();
                this.voiceTrackExists = (this.shareVideo != null) && this.shareVideo.hasVoiceTrack();
            }
            createStep++;

            // These three registrations are undone in onStop and made again in onStart.
            // UploadObserver is registered only when the share button is clicked.
            ShareEvents.register(this);
            UploadCenter.register(this);
            Norratia.getAuthCenter().addListener(this);

            createStep++;
            // The layout and every view id are resolved by name at run time through
            // ResourceLookup.
            rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_share"), container, false);

            // thumbnail and share button
            thumbnail = (RoundedImageView) rootView.findViewById(ResourceLookup.getIdentifier("id", "thumbnailButton"));
            playOverlay = (ImageView) rootView.findViewById(ResourceLookup.getIdentifier("id", "thumbnailPlayOverlay"));
            shareButton = (Button) rootView.findViewById(ResourceLookup.getIdentifier("id", "share"));
            shareButton.setTypeface(FontLoader.getTypeface(FontLoader.FontWeight.SEMIBOLD));

            // edit text
            descriptionInput = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "description"));
            // FocusListener hides the soft keyboard when the field loses focus, which
            // ClearFocusTouchListener causes on taps outside it.
            descriptionInput.setOnFocusChangeListener(new FocusListener(this));
            descriptionInput.setFilters(new InputFilter[]{new NewlineStrippingFilter()});

            // voice overlay toggle
            voiceOverlayStatus = (TextView) rootView.findViewById(ResourceLookup.getIdentifier("id", "voiceOverlayStatus"));
            voiceOverlayToggle = (ToggleButton) rootView.findViewById(ResourceLookup.getIdentifier("id", "voiceOverlayToggle"));
            // Runs after both voice views are found and before the change listener is attached, so
            // the setChecked call inside it does not reach VoiceToggleListener.
            this.updateVoiceOverlay();
            voiceOverlayToggle.setOnCheckedChangeListener(new VoiceToggleListener(this));

            // set the listener that will clear focus from the EditText unless the touch is inside its rectangle
            FrameLayout touchInterceptor = (FrameLayout) rootView.findViewById(ResourceLookup.getIdentifier("id", "touchInterceptor"));
            touchInterceptor.setOnTouchListener(new ClearFocusTouchListener(this));

            // initialize and set the layout for the share targets
            int[] targetIds = SdkState.getShareTargetIds();
            this.shareTargets = new ShareChannel[targetIds.length];
            for (int i = 0; i < this.shareTargets.length; i ++) {
                this.shareTargets[i] = AuthStore.channelFor(targetIds[i]);
                this.targetsBySource.put(this.shareTargets[i].getSource(), this.shareTargets[i]);
            }
            this.shareTargetIcons = new ImageView[targetIds.length];
            GridLayout parent = (GridLayout) rootView.findViewById(ResourceLookup.getIdentifier("id", "shareTargetsContainer"));
            // The column count drives the right margins below; a count of 0 skips the modulo so it
            // never divides by zero.
            int cols = parent.getColumnCount();
            for (int i = 0; i < this.shareTargetIcons.length; i ++) {
                this.shareTargetIcons[i] = new ImageView(this.getHostActivity());
                GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
                // items in the rightmost column and the last item get no right margin
                if ((cols != 0) && ((i + 1) % cols == 0) || i >= this.shareTargetIcons.length - 1) {
                    ; // don't add anything
                }
                else {
                    layout.rightMargin = ResourceLookup.getDimension("norratiaShareTargetButtonSpacing");
                }
                // Every icon gets the bottom margin, whatever its column.
                layout.bottomMargin = ResourceLookup.getDimension("norratiaShareTargetButtonSpacing");
                this.shareTargetIcons[i].setLayoutParams(layout);
                this.shareTargetIcons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.shareTargetIcons[i].setOnTouchListener(new FilterTouchListener());
                parent.addView(this.shareTargetIcons[i]);
            }
            // States are applied only after every icon exists, because setTargetOn indexes
            // shareTargetIcons.
            this.restoreShareStates();
            for (int i = 0; i < this.shareTargetIcons.length; i ++) {
                // Each listener keeps its index, which ties the icon to its channel and preference
                // key.
                this.shareTargetIcons[i].setOnClickListener(new TargetClickListener(this, i));
            }
            createStep++; // yes, these are magic numbers. Sue me
            // Three outcomes: no video, a video still being prepared (button disabled with the
            // working text until localVideoReady calls showVideo), or a ready video.
            if (shareVideo == null) {
                this.showNoVideo();
            }
            else if (!shareVideo.ready) {
                // the video is still being prepared
                thumbnail.setVisibility(View.VISIBLE);
                playOverlay.setVisibility(View.GONE);
                shareButton.setText(ResourceLookup.getIdentifier("string", "norratiaWorking"));
                shareButton.setEnabled(false);
            }
            else {
                this.showVideo(shareVideo);
            }
            return rootView;
        }
        catch (Exception e) {
            // Any failure is logged with the step reached, and the fragment returns a null view.
            Norratia.Logger.error("ShareFragment", "There was an error in onCreateView, progress = " + createStep);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // States are read again on resume so the icons match any preference values written while
        // the fragment was not resumed.
        this.restoreShareStates();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from another screen, such as the email chooser or the replay, this screen hears
        // the events again.
        ShareEvents.register(this);
        UploadCenter.register(this);
        Norratia.getAuthCenter().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The upload observer is dropped here as well, so an upload still running after the screen
        // stops no longer reaches uploaderDone.
        UploadObserver.unregister(this);
        ShareEvents.unregister(this);
        UploadCenter.unregister(this);
        Norratia.getAuthCenter().removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keys mirror those read in onCreateView; a null video writes none of its keys, and the
        // restore side then falls back to the defaults passed to each getter.
        if (shareVideo != null) {
            bundle.putString("video_share_local_id", shareVideo.localId);
            bundle.putString("video_share_directory_path", shareVideo.directoryPath);
            bundle.putBoolean("video_share_ready", shareVideo.ready);
            bundle.putBoolean("video_share_successfully_uploaded", shareVideo.successfullyUploaded);
            bundle.putString("video_share_title", shareVideo.title);
            bundle.putString("video_share_metadata", new Gson().toJson(shareVideo.metadata));
            bundle.putDouble("video_share_duration", shareVideo.duration);
            bundle.putString("video_share_server_id", shareVideo.serverId);
        }

        if (localVideo != null) {
            bundle.putString("video_local_id", localVideo.localId);
            bundle.putString("video_directory_path", localVideo.directoryPath);
            bundle.putBoolean("video_ready", localVideo.ready);
            bundle.putBoolean("video_successfully_uploaded", localVideo.successfullyUploaded);
            bundle.putString("video_title", localVideo.title);
            bundle.putString("video_metadata", new Gson().toJson(localVideo.metadata));
            bundle.putDouble("video_duration", localVideo.duration);
            bundle.putString("video_server_id", localVideo.serverId);
        }

        bundle.putBoolean("vo_dev_enabled", voiceOverlaySupported);
        bundle.putBoolean("vo_player_enabled", voiceOverlayPlayerEnabled);
        bundle.putBoolean("vo_track_exists", voiceTrackExists);
        bundle.putBoolean("line_and_email", lineAndEmail);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Applies each target's stored choice to its icon; null channels are skipped and any error is
     * logged rather than thrown.
     */
    private void restoreShareStates() {
        try {
            SharedPreferences prefs = Norratia.getSharedPreferences();
            for (int i = 0; i < shareTargets.length; i ++) {
                if (shareTargets[i] == null) {
                    continue;
                }
                // A channel whose display name is Email reads the key shareOnEmail, and a missing
                // key counts as off.
                this.setTargetOn(i, prefs.getBoolean("shareOn" + shareTargets[i].getDisplayName(), false));
            }
        }
        catch (Throwable t) {
            Norratia.Logger.debug("Something went wrong in onResume()!");
            t.printStackTrace();
        }
    }

    /**
     * Stores the choice and updates the icon on the UI thread; runOnUiThread runs the task at once
     * when called there, so a caller on the UI thread sees the new preference on its next read.
     */
    private void setTargetOn(final int index, final boolean on) {
        this.getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (shareTargets[index] == null) {
                    return;
                }
                SharedPreferences prefs = Norratia.getSharedPreferences();
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                prefs.edit().putBoolean("shareOn" + shareTargets[index].getDisplayName(), on).apply();
                if (on) {
                    shareTargetIcons[index].setBackgroundResource(ResourceLookup.getIdentifier("drawable", "norratia_card_background_green"));
                }
                else {
                    shareTargetIcons[index].setBackgroundResource(ResourceLookup.getIdentifier("drawable", "norratia_card_background"));
                }
                // The channel supplies a different small icon for the on and off states.
                shareTargetIcons[index].setImageResource(shareTargets[index].getSmallIconResId(on));
            }
        });
    }

    /**
     * Sets up the voice controls for three cases: supported with a track (toggle shows the player
     * setting), supported without a track (toggle hidden, status offers enabling or says it is
     * enabled), and unsupported (both hidden).
     */
    private void updateVoiceOverlay() {
        // Cleared first because only one branch sets a listener; without this an earlier enable
        // link would stay clickable after the setting changes.
        voiceOverlayStatus.setOnClickListener(null); // reset for whatever happens to be the current state
        voiceOverlayStatus.setText(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlay"));
        if (voiceOverlaySupported) {
            if (voiceTrackExists) { // not necessarily still recording; just has a voiceTrack
                // The toggle starts out matching the stored player setting.
                voiceOverlayToggle.setChecked(voiceOverlayPlayerEnabled);
                return;
            }
            else {
                if (!voiceOverlayPlayerEnabled) {
                    voiceOverlayStatus.setText(ResourceLookup.getIdentifier("string", "norratiaEnableVoiceOverlay"));
                    voiceOverlayStatus.setOnClickListener(new VoiceEnableClickListener(this));
                    voiceOverlayStatus.setOnTouchListener(new FilterTouchListener());
                }
                else {
                    voiceOverlayStatus.setText(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayEnabledExclamation"));
                }
                // Without a track there is nothing to switch, so only the status text remains.
                voiceOverlayToggle.setVisibility(View.GONE);
            }
        }
        else {
            rootView.findViewById(ResourceLookup.getIdentifier("id", "voiceOverlayStatus")).setVisibility(View.GONE);
            voiceOverlayToggle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVoiceSettingChanged() {
        // Re-reads the stored setting after a change is announced through ShareEvents and rebuilds
        // the voice controls from it.
        voiceOverlayPlayerEnabled = SdkState.isVoiceOverlayEnabled();
        this.updateVoiceOverlay();
    }

    /**
     * Used when no video exists or its preparation failed; the disabled button means nothing can
     * be shared.
     */
    void showNoVideo() { // failed
        thumbnail.setVisibility(View.INVISIBLE);
        playOverlay.setVisibility(View.GONE);
        descriptionInput.setVisibility(View.INVISIBLE);
        shareButton.setText(ResourceLookup.getIdentifier("string", "norratiaNoVideoAvailable"));
        shareButton.setEnabled(false);
    }

    /**
     * Sets localVideo first so upload callbacks and the replay listener refer to this video, then
     * starts loading the thumbnail; synchronized keeps concurrent calls on this fragment from
     * overlapping.
     */
    synchronized final void showVideo(LocalVideo video) {
        // Load the thumbnail in the background
        localVideo = video;
        (new Thread(new LoadThumbnailTask(this, video))).start();
        thumbnail.setOnClickListener(new ReplayClickListener(this.getHostActivity()));
        thumbnail.setOnTouchListener(new View.OnTouchListener() { // set button to translucent when pressed
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // A touch that moves outside the view restores full opacity, so the thumbnail does
                // not stay dimmed.
                if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
                    thumbnail.setImageAlpha(255);
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        thumbnail.setImageAlpha(128); // half alpha, ~0.500
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        thumbnail.setImageAlpha(255);
                        break;
                }
                // Returning false leaves the tap to the click listener that opens the replay.
                return false;
            }
        });
        // The listener holds this video, so the next showVideo call replaces it with one for the
        // new video.
        shareButton.setOnClickListener(new ShareClickListener(this, video));
        shareButton.setOnTouchListener(new FilterTouchListener()); // use the filter
        shareButton.setText(ResourceLookup.getIdentifier("string", "norratiaShare"));
        shareButton.setEnabled(true);
        thumbnail.setVisibility(View.VISIBLE);
        playOverlay.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
    }

    /**
     * These upload events need no reaction on this screen.
     */
    @Override
    public void videoUploadFinished(String localId) { }

    @Override
    public void voiceUploadStarted(String localId) { }

    @Override
    public void voiceUploadFinished(String localId) { }

    @Override
    public void uploadProgressed(String localId, float progress) { }

    @Override
    public void uploadStarted(String localId, int flags) { }

    @Override
    public void uploadFinished(String localId) { }

    @Override
    public void localVideoReady(final LocalVideo video) {
        // Moved to the UI thread because showVideo changes views.
        this.getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                showVideo(video);
            }
        });
    }

    @Override
    public void localVideoFailed(LocalVideo video) {
        this.getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                showNoVideo();
            }
        });
    }

    @Override
    public void uploaderDone(String localId, final boolean successful) {
        // Events for a different local id are ignored.
        if ((localVideo.localId == null) || (!localVideo.localId.equals(localId))) {
            return;
        }
        // Stored before the UI update; ShareClickListener checks it together with serverId to
        // decide whether the next share is a reshare.
        localVideo.successfullyUploaded = successful;
        this.getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Removes the progress overlay that ShareClickListener shows for a first
                    // upload.
                    TabBuilder.hideProgress((ViewGroup) getHostActivity().findViewById(ResourceLookup.getIdentifier("id", "mainlayout")));
                    shareButton.setEnabled(true);
                    descriptionInput.setEnabled(true);
                    descriptionInput.setFocusable(true);
                    descriptionInput.setFocusableInTouchMode(true);
                    for (int i = 0; i < shareTargetIcons.length; i ++) {
                        shareTargetIcons[i].setEnabled(true);
                    }
                    // The observer registration made on the share click ends with the upload.
                    UploadObserver.unregister(ShareFragment.this);
                    // After a failure the button reads Retry, and pressing it runs
                    // ShareClickListener again for the same video.
                    if (successful) {
                        shareButton.setText(ResourceLookup.getIdentifier("string", "norratiaShare"));
                    }
                    else {
                        shareButton.setText(ResourceLookup.getIdentifier("string", "norratiaRetry"));
                    }
                }
                catch (Throwable t) {
                    Norratia.Logger.debug("Something went wrong when finishing uploading!");
                }
            }
        });
    }

    @Override
    public void videoUploadStarted(String localId) {
        if ((localVideo.localId == null) || (!localVideo.localId.equals(localId))) {
            return;
        }
        this.getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The progress overlay goes away as soon as the video upload itself starts.
                    TabBuilder.hideProgress((ViewGroup) getHostActivity().findViewById(ResourceLookup.getIdentifier("id", "mainlayout")));
                }
                catch (Throwable t) {
                    Norratia.Logger.debug("Something went wrong when starting uploading!");
                }
            }
        });
    }

    @Override
    public void receivedVideoId(String localId, String videoId) {
        if ((localVideo.localId == null) || (!localVideo.localId.equals(localId))) {
            return;
        }
        // Kept so a later share of the same video can count as a reshare once it is also marked
        // uploaded.
        localVideo.serverId = videoId;
    }

    @Override
    public void shareTo(List<ShareModel> shares, String localId, String videoId) {
        if ((localVideo.localId == null) || (!localVideo.localId.equals(localId))) {
            return;
        }
        // One model per source; if a source repeats, the last model wins.
        HashMap<Source, ShareModel> map = new HashMap<Source, ShareModel>();
        for (ShareModel model : shares) {
            map.put(model.source, model);
        }
        lineAndEmail = false;
        // LINE is held back only when both LINE and EMAIL are requested and both have channels
        // here; for LINE, EMAIL and TWITTER all present, EMAIL and TWITTER are shared now and LINE
        // waits.
        if (map.containsKey(Source.LINE) && map.containsKey(Source.EMAIL) &&
                targetsBySource.containsKey(Source.LINE) && targetsBySource.containsKey(Source.EMAIL)) {
            lineAndEmail = true;
            pendingLocalId = localId;
            pendingVideoId = videoId;
            pendingLineModel = map.get(Source.LINE);
        }
        for (Iterator<Source> i = map.keySet().iterator(); i.hasNext(); ) {
            Source key = i.next();
            // Skips the deferred LINE model and any source with no channel on this screen.
            if (((lineAndEmail) && (key == Source.LINE)) || (!targetsBySource.containsKey(key))) {
                continue;
            }
            targetsBySource.get(key).share(this, videoId, map.get(key));
        }
    }

    @Override
    public void onRequestResult(int requestCode) {
        // Only request code 12345 is acted on here.
        if (requestCode == 12345) {
            // The deferred LINE share is sent only if it belongs to the video still shown, and the
            // pending fields are cleared after it.
            if (lineAndEmail && (localVideo.localId != null) && localVideo.localId.equals(pendingLocalId)) {
                targetsBySource.get(Source.LINE).share(this, pendingVideoId, pendingLineModel);
                lineAndEmail = false;
                pendingLocalId = null;
                pendingVideoId = null;
                pendingLineModel = null;
            }

            // The result is reported for this code whether or not a LINE share was pending.
            ResourceLookup.reportResult(this.getHostActivity(), this.getResultData());
        }
    }

    @Override
    public void onAuthChange(final String accountType, final boolean loggedIn) {
        this.getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Logins need no change; only a logout switches a target off.
                    if (loggedIn) {
                        return;
                    }
                    int i = -1;
                    for (int j = 0; j < shareTargets.length; j++) {
                        // The account type is matched against display names, and the first match
                        // wins.
                        if ((shareTargets[j] != null) && (shareTargets[j].getDisplayName().equals(accountType))) {
                            i = j;
                            break;
                        }
                    }
                    if (i < 0) {
                        return;
                    }
                    // Switching the target off also clears its stored choice, so it is left out of
                    // the next share.
                    setTargetOn(i, false);
                }
                catch (Throwable t) {
                    Norratia.Logger.debug("Something went wrong during an authentication change!");
                }
            }
        });
    }

    @Override
    public void onUsernameUpdate(String accountType) { }

    /**
     * Flips the stored choice for one target; returns true only when it went from off to on, and
     * false for a null channel.
     */
    boolean toggleTarget(int index) {
        if (shareTargets[index] != null) {
            SharedPreferences prefs = Norratia.getSharedPreferences();
            boolean isOn = prefs.getBoolean("shareOn" + shareTargets[index].getDisplayName(), false);
            setTargetOn(index, !isOn);
            if (!isOn) {
                return true;
            }
        }
        return false;
    }

    final class ShareClickListener implements View.OnClickListener {
        private LocalVideo video;
        private ShareFragment fragment;

        ShareClickListener(ShareFragment fragment, LocalVideo video) {
            this.fragment = fragment;
            this.video = video;
        }

        public void onClick(View view) {
            // The network is checked first, so no control gets locked when there is no connection.
            if (!ResourceLookup.isNetworkAvailable()) {
                new NoConnectionDialog().show(this.fragment.getHostActivity().getFragmentManager(), null);
                return;
            }
            // The form is locked until uploaderDone unlocks it.
            this.fragment.descriptionInput.setFocusable(false);
            this.fragment.descriptionInput.setFocusableInTouchMode(false);
            this.fragment.descriptionInput.setEnabled(false);
            this.fragment.shareButton.setText(ResourceLookup.getIdentifier("string", "norratiaUploading"));
            this.fragment.shareButton.setEnabled(false);
            for (int i = 0; i < this.fragment.shareTargetIcons.length; i ++) {
                this.fragment.shareTargetIcons[i].setEnabled(false);
            }

            String title = this.fragment.descriptionInput.getEditableText().toString();
            // An empty description becomes null so each channel below falls back to its own
            // default title.
            if ((title != null) && (title.length() == 0)) {
                title = null;
            }

            UploadBuilder builder = new UploadBuilder();
            SharedPreferences prefs = Norratia.getSharedPreferences();

            for (int i = 0; i < this.fragment.shareTargets.length; i ++) {
                // Only channels whose stored choice is on get a model.
                if ((this.fragment.shareTargets[i] == null) || !prefs.getBoolean("shareOn" + this.fragment.shareTargets[i].getDisplayName(), false)) {
                    continue;
                }

                ShareModel model = new ShareModel();
                if (this.fragment.shareTargets[i] instanceof EmailShare) {
                    model.source = Source.EMAIL;
                    model.title = (title != null) ? title : SdkState.getEmailTitle();
                    model.description = SdkState.getEmailDescription();
                }
                else if (this.fragment.shareTargets[i] instanceof FacebookShare) {
                    model.source = Source.FACEBOOK;
                    model.title = (title != null) ? title : SdkState.getDefaultTitle();
                    model.description = SdkState.getDefaultDescription();
                    Token token = FacebookShare.getStoredToken();
                    if (token != null) {
                        model.access_token = token.getToken();
                    }
                }
                else if (this.fragment.shareTargets[i] instanceof LineShare) {
                    model.source = Source.LINE;
                    model.title = (title != null) ? title : SdkState.getDefaultTitle();
                }
                else if (this.fragment.shareTargets[i] instanceof NicoNicoShare) {
                    model.source = Source.NICO_NICO;
                    // The channel prefix is bracketed in front: prefix P and title Run give "[P]
                    // Run".
                    model.title = "[" + SdkState.getChannelPrefix() + "] " + ((title != null) ? title : SdkState.getDefaultTitle());
                    model.description = SdkState.getNicoDescription();
                    Token token = NicoNicoShare.getStoredToken();
                    if (token != null) {
                        model.access_token = token.getToken();
                        model.refresh_token = token.getSecret();
                    }
                }
                else if (this.fragment.shareTargets[i] instanceof TwitterShare) {
                    model.source = Source.TWITTER;
                    model.title = (title != null) ? title : SdkState.getTwitterTitle();
                    model.description = SdkState.getTwitterDescription();
                }
                else if (this.fragment.shareTargets[i] instanceof YouTubeShare) {
                    model.source = Source.YOUTUBE;
                    model.title = "[" + SdkState.getChannelPrefix() + "] " + ((title != null) ? title : SdkState.getDefaultTitle());
                    model.description = SdkState.getYoutubeDescription();
                    Token token = YouTubeShare.getStoredToken();
                    if (token != null) {
                        model.access_token = token.getToken();
                        model.refresh_token = token.getSecret();
                    }
                }
                else if (this.fragment.shareTargets[i] instanceof KakaoTalkShare) {
                    model.source = Source.KAKAOTALK;
                    model.title = ((title != null) && (!title.isEmpty())) ? title : SdkState.getKakaoTitle();
                }
                // A channel type not handled above leaves source null and adds no share.
                if (model.source != null) {
                    builder.addShare(model);
                }
            }

            builder.setUserTitle(title);
            builder.setVideoDirectory(video.directoryPath);
            builder.setLocalId(video.localId);
            // Voice is sent only with a track, the stored setting on and the toggle checked; if
            // any is false, only the video is uploaded.
            builder.setVoiceEnabled((this.video.hasVoiceTrack()) && (SdkState.isVoiceOverlayEnabled()) && (this.fragment.voiceOverlayToggle.isChecked()));

            // Attach some extra metadata.
            try {
                // addMetadata can throw JSONException, which is caught so the upload still starts
                // without these entries.
                this.video.addMetadata(1000, "NorratiaInfoFingerprint", Build.FINGERPRINT);
                this.video.addMetadata(1000, "NorratiaInfoDevice", Norratia.getDevice());
                this.video.addMetadata(1000, "NorratiaInfoBoard", Norratia.getBoard());
                this.video.addMetadata(1000, "NorratiaInfoID", Build.ID);
                this.video.addMetadata(1000, "NorratiaInfoVersion", "" + Build.VERSION.SDK_INT);
            }
            catch (JSONException e) {
                Norratia.Logger.error("Unable to attach Norratia metadata to video!");
                e.printStackTrace();
            }

            // Pass along metadata if we have it.
            builder.setMetadata(this.video.metadata);

            // Pass along video ID if we have it.
            builder.setServerId(this.video.serverId);

            // Set video hash and tampering status.
            builder.setVideoHash(this.video.videoHash);
            builder.setTampered(this.video.tampered);

            if ((this.video.successfullyUploaded) && (this.video.serverId != null)) { // if true, this is a reshare
                builder.setReshare(true);
            }
            else {
                // The progress overlay is shown only for a first upload; videoUploadStarted and
                // uploaderDone hide it.
                TabBuilder.showProgress((ViewGroup) this.fragment.getHostActivity().findViewById(ResourceLookup.getIdentifier("id", "mainlayout")));
            }

            // Registered before the service starts so no upload event is missed; it is dropped in
            // uploaderDone or onStop.
            UploadObserver.register(this.fragment);
            Intent intent = builder.buildIntent();
            this.fragment.getHostActivity().startService(intent);
        }
    }

    /**
     * Opens the replay screen for localVideo when the thumbnail is tapped.
     */
    final class ReplayClickListener implements View.OnClickListener {
        private Activity activity;
        private ShareFragment fragment;

        ReplayClickListener(Activity activity) {
            // The enclosing fragment is taken directly rather than passed in.
            this.fragment = ShareFragment.this;
            this.activity = activity;
        }

        public void onClick(View v) {
            Intent intent = new Intent(activity, ReplayActivity.class);
            ReplayVideoPlayerIntentModel model = new ReplayVideoPlayerIntentModel();
            model.video_uri = fragment.localVideo.getVideoUri();
            // Same three conditions as the upload's voice flag, so the replay matches what would
            // be shared.
            if ((fragment.localVideo.hasVoiceTrack()) && (SdkState.isVoiceOverlayEnabled()) && (fragment.voiceOverlayToggle.isChecked())) {
                model.voice_uri = fragment.localVideo.getVoiceUri();
            }
            // The model travels to ReplayActivity as a JSON string under the "serialized" extra.
            intent.putExtra("serialized", new Gson().toJson(model));
            activity.startActivityForResult(intent, 0);
        }
    }
}
