/*
 * Drives the radio app's main playback screen. On attach it binds to CustomStreamPlayerService and
 * registers a local broadcast receiver for now-playing, show and talking-point events. It mirrors
 * each StreamState change into the play button, colour ring, like/dislike buttons and marquee
 * text. Two seconds after the view is created, if the stream is not playing, it requests a preroll
 * audio ad; the ad finishing, failing or having no URL all lead to startServices, which waits for
 * app configuration and sends a PLAY intent. While resumed, a Timer polls song metadata and
 * refreshes text and background, and talking points pass through login, record-audio permission
 * and RecordActivity, whose result decides whether the point reappears and the stream resumes.
 */
package com.miretix.jacarandafm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obleno.sdk.companionView.OblenoCompanionListener;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miretix.jacarandafm.asynctasks.GetImageAsyncTask;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.custom.view.BackgroundImageView;
import com.miretix.jacarandafm.facebook.FacebookUtils;
import com.miretix.jacarandafm.facebook.listeners.FacebookLoginCompletedListener;
import com.miretix.jacarandafm.facebook.model.FacebookLoginResult;
import com.miretix.jacarandafm.google.GoogleUtils;
import com.miretix.jacarandafm.google.listeners.GoogleLoginCompletedListener;
import com.miretix.jacarandafm.google.model.GoogleLoginResult;
import com.miretix.jacarandafm.likedislike.LikeDislikeRequest;
import com.miretix.jacarandafm.likedislike.callback.LikeDislikeResponseCallback;
import com.miretix.jacarandafm.likedislike.model.LastLikedDislikedSong;
import com.miretix.jacarandafm.likedislike.model.LikeDislikeResponse;
import com.miretix.jacarandafm.radioshow.ShowRetriever;
import com.miretix.jacarandafm.radioshow.callback.ShowRequestCallback;
import com.miretix.jacarandafm.radioshow.event.ShowEventContainer;
import com.miretix.jacarandafm.radioshow.model.CurrentShowInfo;
import com.miretix.jacarandafm.record.RecordActivity;
import com.miretix.jacarandafm.record.event.TalkingPointEndingEvent;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.rewind.RewindRequest;
import com.miretix.jacarandafm.rewind.callback.RewindResponseCallback;
import com.miretix.jacarandafm.rewind.model.RewindItem;
import com.miretix.jacarandafm.rewind.model.RewindResponse;
import com.miretix.jacarandafm.services.CommonService;
import com.miretix.jacarandafm.songs.CurrentPlayingSongRetriever;
import com.miretix.jacarandafm.songs.callback.CurrentPlayingSongRequestCallback;
import com.miretix.jacarandafm.songs.model.CurrentPLayingSongInfo;
import com.miretix.jacarandafm.traffic.HuaweiTrafficBottomSheetActivity;
import com.miretix.jacarandafm.traffic.TrafficBottomSheetActivity;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.NarratiiveUtils;
import com.miretix.jacarandafm.util.PermissionUtils;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.util.UIUtil;
import com.miretix.jacarandafm.util.callback.FadeOutAnimationCompletedCallback;
import com.miretix.jacarandafm.weather.WeatherWebActivity;
import com.renravio.stream.CommandResult;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;
import com.tritondigital.ads.Ad;
import com.tritondigital.ads.AdLoader;
import com.tritondigital.ads.AdRequestBuilder;

import java.util.Arrays;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own AdLoader listener and the completion and error listener of the preroll
 * MediaPlayer. onAttach requires the host to be an Activity that also implements LoginManager,
 * because the login dialog casts the stored activity to LoginManager to sign in with Facebook or
 * Google. Much of the shared state lives outside the fragment: current song and show info in
 * StreamApplication statics, the play icon and now-playing views in MainFragment statics, and the
 * resume-after-recording flag in a static field here.
 */
public class PlayFragment extends Fragment
        implements AdLoader.AdLoaderListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Tag used for logging.
     */
    private static final String TAG = "PlayFragment";

    /**
     * Keys to pass traffic data to the activity.
     */
    public static final String KEY_TRAFFIC_PUB_DATE = "traffic_pub_date";

    /**
     * Bundle key for the traffic item's enclosure URL. It goes into the extras of the intent that
     * opens the traffic bottom-sheet activity, next to KEY_TRAFFIC_PUB_DATE, which carries
     * String.valueOf(pubDate).
     */
    public static final String KEY_TRAFFIC_URL = "traffic_url";

    /**
     * The request code for the record audio permission.
     */
    private static final int PERMISSIONS_REQUEST_CODE_RECORD_AUDIO = 889;

    /**
     * The duration of the {@link RotateAnimation} used for rotating the colour ring and the
     * play/pause/buffering view.
     */
    private static final int ROTATE_ANIMATION_DURATION = 2000;

    /**
     * Boolean that indicates if the playstream should automatically be played when returning to the activity.
     * Set to true when the process of launching the Talking Point record activity has been started and then
     * set back to false once the stream has been resumed.
     */
    public static boolean playStreamAutomaticallyOnReturn = false;

    /**
     * Boolean indicating if the like/dislike animation is currently playing.
     */
    private static boolean isLikeDislikeAnimationHappening = false;

    /**
     * Boolean that indicates if the like/dislike gui elements are or are going to be visible.
     */
    private boolean likeDislikeButtonsAreVisible;

    /**
     * Reference to the traffic item object.
     */
    private RewindItem trafficItem;

    /**
     * Used to execute any calls back to the host activity, most importantly
     * the {@link LoginManager} methods.
     */
    private Activity activity;

    /**
     * A receiver to handle the now playing, show and talking point broadcasts.
     */
    private BroadcastReceiver eventReceiver;

    /**
     * Boolean indicating whether or not this fragment is bound to the
     * {@link CustomStreamPlayerService}.
     */
    private boolean serviceBound = false;

    /**
     * An utility monitor object which provides access to the stream player service.
     */
    private StreamPlayerServiceMonitor serviceMonitor = null;

    /**
     * A reference to the {@link CustomStreamPlayerService} which is used to
     * send commands, such as play / pause etc, and to register and unregister
     * {@link StreamPlayerServiceListener} implementors.
     */
    private CustomStreamPlayerService streamPlayerService;

    /**
     * Performed every time the user presses play / stop - this cheap check prevents multiple
     * calls if the user is spamming the button.
     */
    private long lastPlayTap = 0;

    /**
     * The last known state as returned by the {@link StreamPlayerServiceListener}.
     */
    private StreamState lastKnownStreamState;

    /**
     * Created fresh by processAds on each ad request, with this fragment as its listener, so a
     * load ends in either onAdLoaded or onAdLoadingError.
     */
    private AdLoader adLoader;
    /**
     * Preroll player. playAudioAd creates it and clearAudioPlayer releases and nulls it.
     * clearAudioPlayer runs on the Playing state, on play taps, on station toggles and when the ad
     * ends or fails, so the ad never keeps running once the stream takes over.
     */
    private MediaPlayer audioPlayer;
    /**
     * The last loaded ad bundle, kept so onCompletion can pass the same bundle to
     * Ad.trackImpression once the ad has played to the end.
     */
    private Bundle ad;
    /**
     * Rebuilt by processAds. buildAdRequest resets its query parameters before adding new ones, so
     * values from an earlier request never carry over.
     */
    private AdRequestBuilder adRequestBuilder;

    /**
     * Reference to the play background image.
     */
    private BackgroundImageView imagePlayBackground;

    /**
     * Reference to the song like/dislike gui element.
     */
    private ImageView imagePlayLikeDislike;

    /**
     * Reference to the play/pause/buffering image.
     */
    private ImageView imagePlayPause;

    /**
     * Reference to the traffic image.
     */
    private ImageView imageTraffic;

    /**
     * Reference to the weather image.
     */
    private ImageView imageWeather;

    /**
     * Reference to the station toggle image view.
     */
    private ImageView imageStationToggle;

    /**
     * Text views for the show name and song details.
     */
    private TextView textSongTitle, textArtist, txtTopic, txtShowName;

    /**
     * The references to the like and dislike buttons.
     */
    private ImageView imgLike, imgDislike;

    /**
     * Reference to the colour ring which goes around the play image when it is playing.
     */
    private ImageView imgColourRing;

    /**
     * The object which controls / animates the colour ring around the play image.
     */
    private RotateAnimation rotateAnimation;

    /**
     * Contains the text label which indicates either playing or paused.
     */
    private TextView txtNowPlaying;

    /**
     * The control notification which displays the control to open the talking point record dialog.
     */
    private View controlNotification;

    /**
     * The talking point action control.
     */
    private Button btnTalkingPointAction;

    /**
     * The talking point close image.
     */
    private View imgCloseTalkingPointNotification;

    /**
     * Used to track the current active talking point event.
     * Set to null if there is currently no active event.
     */
    private TalkingPointEvent evtTalkingPoint;

    /**
     * The timer used to run tasks on a schedule.
     * It is responsible for getting the current song information and
     * updating the text views and the background.
     */
    private Timer metaDataTimer;

    /**
     * The circle indicating that traffic information is available.
     */
    private View trafficNotificationCircle;

    /**
     * Cross-fades a new bitmap into the background view using the platform fade_out and fade_in
     * animations. The bitmap is swapped only when fade-out ends, so the old image stays visible
     * until then. A null context makes the call a no-op, which covers callers that run after the
     * fragment has detached. The tag is the image URL, or "default" for the bundled image, and
     * updateBackgroundAsync compares later URLs against the view's tag to avoid reloading the same
     * picture.
     */
    public static void ImageViewAnimatedChange(Context c, final BackgroundImageView v, final Bitmap new_image, final String tag) {
        if(c != null) {
            final Animation out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
            final Animation in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The swap and the fade-in both happen inside onAnimationEnd, so the new image
                    // appears only after the old one has fully faded out. The tag goes in with the
                    // bitmap.
                    v.setImageBitmap(new_image, c.getResources(), tag);
                    v.startAnimation(in);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Starting fade-out is the only direct action. Everything else follows from the
            // listener above once the animation ends.
            v.startAnimation(out);
        }
    }

    /**
     * Starts the animation to show the like and dislike buttons or hide them.
     */
    private static void animateLikeView(View likeView, boolean show, float startOffset) {
        // Same animation without a caller listener. Only the PlayAnimationListener on the alpha
        // part runs, which sets the final visibility and the shared animation-in-progress flag.
        animateLikeView(likeView, show, startOffset, null);
    }

    /**
     * Builds a 700 ms slide plus a fade. Showing slides from startOffset pixels to the view's
     * resting place with a strong overshoot and fades 0 to 1 over 350 ms. Hiding slides from rest
     * to startOffset with an ease curve and fades 1 to 0 over 250 ms. For example, showing with
     * startOffset 380 starts the view 380 px to the right, lets it spring past its place and
     * settle there. An optional listener receives the set's start and end events.
     */
    private static void animateLikeView(
            View likeView, boolean show, float startOffset, Animation.AnimationListener listener) {
        // Cancels any running animation on this button first, so a quick show followed by a hide
        // does not stack two transforms on the same view.
        likeView.clearAnimation();
        float fromXDelta = show ? startOffset : 0.0f;
        float toXDelta = show ? 0.0f : startOffset;
        TranslateAnimation xAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0.0f, 0.0f);
        xAnimation.setDuration(700);
        // The 3.5 tension makes the shown buttons overshoot their place and spring back. Hiding
        // uses an ease-out curve with no bounce.
        Interpolator interp = show ? new OvershootInterpolator(3.5f) : new FastOutSlowInInterpolator();
        xAnimation.setInterpolator(interp);

        // trigger the visibility amendment.
        float alphaFrom = show ? 0.0f : 1.0f;
        float alphaTo = show ? 1.0f : 0.0f;
        AlphaAnimation alphaOut = new AlphaAnimation(alphaFrom, alphaTo);
        alphaOut.setInterpolator(new AccelerateInterpolator());
        // The fade is shorter than the 700 ms slide. On hide, PlayAnimationListener sets GONE when
        // the 250 ms fade ends, while the slide keeps running on an invisible view.
        alphaOut.setDuration(show ? 350 : 250);
        alphaOut.setAnimationListener(new PlayAnimationListener(likeView, show));


        // shareInterpolator is false, so the alpha keeps its accelerate curve and the slide keeps
        // its overshoot or ease curve. A shared interpolator would replace both.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaOut);
        animationSet.addAnimation(xAnimation);

        // The caller's listener goes on the whole set, not on a part, so its start and end fire
        // once for the combined animation. animationListener uses them to stop and restart the
        // marquee.
        if (listener != null) {
            animationSet.setAnimationListener(listener);
        }

        likeView.startAnimation(animationSet);
    }

    /**
     * synchronized, and guarded by serviceBound, so a second call or a call after a failed
     * bindService does nothing. The UI listener is removed from the monitor before unbinding so no
     * state callbacks reach a fragment that is going away. The flag is cleared before
     * unbindService, so a failure inside unbindService still leaves the fragment marked unbound.
     */
    protected synchronized void doUnbind() {
        if (this.serviceBound) {
            if (this.serviceMonitor != null) {
                this.serviceMonitor.removeListener(this.streamPlayerServiceListener);
            }
            this.serviceBound = false;
            getActivity().unbindService(this.serviceConnection);
        }
    }

    /**
     * Pairs with onDetach. It stores the host activity, registers the broadcast receiver and binds
     * to the stream service with BIND_AUTO_CREATE. serviceBound holds bindService's return value,
     * so doUnbind only unbinds a binding that actually succeeded. The service reference itself
     * arrives later, in serviceConnection.onServiceConnected.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // requires the activity to implement the login manager interface.
        if (context instanceof Activity && context instanceof LoginManager) {
            // The activity field is used by the broadcast manager, preference reads, dialogs,
            // toasts and the LoginManager casts. onDetach sets it back to null.
            this.activity = (Activity) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement LoginManager");
        }

        // Must come after the activity is stored, because the receiver is registered with
        // LocalBroadcastManager.getInstance(this.activity).
        setupBroadcastReceiver();

        LogUtil.d(TAG, "Binding to StreamPlayerService from onCreate");
        Intent intent = new Intent(context, CustomStreamPlayerService.class);
        // Binding is asynchronous. Until onServiceConnected runs, streamPlayerService stays null,
        // and the play, resume and state-sync paths take their null branches.
        serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Undoes onAttach in order: unregister the receiver through the same activity-based
     * LocalBroadcastManager, unbind the service, and only then drop the activity reference.
     * Unregistering needs this.activity, so clearing it first would break that call.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        LogUtil.d(TAG, "Un-registering the UpdateNowPlaying broadcast receiver in the PlayFragment.");
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.eventReceiver);

        this.doUnbind();

        this.activity = null;
        CommonUtils.onExitApp(getContext());
    }

    /**
     * Inflates the layout and caches every view the other methods touch. The like and dislike
     * buttons start disabled until setupLikeAndDislikeButtonStates enables them for a known song.
     * The talking-point topic, action button and close icon are found inside controlNotification
     * rather than the root. The ad companion view is handed to the consent check, which sets it up
     * only after the user has agreed.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_play, container, false);
        this.imagePlayLikeDislike = view.findViewById(R.id.imagePlayLikeDislike);
        this.imagePlayPause = view.findViewById(R.id.imagePlayPlayPauseBuffering);
        this.imageTraffic = view.findViewById(R.id.imageTraffic);
        this.trafficNotificationCircle = view.findViewById(R.id.traffic_notification_circle);
        this.imageWeather = view.findViewById(R.id.imagePlayWeather);
        this.imageStationToggle = view.findViewById(R.id.imageStationToggle);
        this.textSongTitle = view.findViewById(R.id.textPlaySongTitle);
        this.textArtist = view.findViewById(R.id.textPlayArtist);
        this.txtShowName = view.findViewById(R.id.txtPlayShowName);
        this.imgLike = view.findViewById(R.id.imagePlayLike);
        this.imgDislike = view.findViewById(R.id.imagePlayDislike);
        this.imgColourRing = view.findViewById(R.id.imagePlayColourRing);
        this.imagePlayBackground = view.findViewById(R.id.imagePlayBackground);
        // Needs imgLike and imgDislike, which are looked up just above. The buttons stay disabled
        // until song information enables them, so a tap before any song is known does nothing.
        this.toggleLikeDislikeButtonsEnabledState(false);
        this.txtNowPlaying = view.findViewById(R.id.txtPlayNowPlaying);

        this.controlNotification = view.findViewById(R.id.controlNotification);
        // These three views belong to the notification layout, so they are looked up in
        // controlNotification and not in the fragment root.
        this.txtTopic = this.controlNotification.findViewById(R.id.txtTopic);
        this.btnTalkingPointAction = this.controlNotification.findViewById(R.id.btnTalkingPointAction);
        this.imgCloseTalkingPointNotification
                = this.controlNotification.findViewById(R.id.imgCloseTalkingPointNotification);

        OblenoCompanionView adsCompanionView = view.findViewById(R.id.oblenoCompanionView);
        // The companion view gets its listener only when consent is already stored or is given in
        // the dialog this call may show. Rejecting closes the app.
        oblenoComplianceAlert(adsCompanionView);


        return view;
    }

    /**
     * Attaches a listener that only logs each companion-ad lifecycle callback. Loading, display,
     * failure and out-of-context events change nothing in the UI and trigger no retry.
     */
    private void setUpObleNoCompanionView(OblenoCompanionView companionView) {
        OblenoCompanionListener _companionListener =
                new OblenoCompanionListener() {
                    @Override
                    public void onCompanionViewWillLoadAd(OblenoCompanionView companionView) {
                        LogUtil.e(TAG, "+++++++++++++ onCompanionViewWillLoadAd");
                    }

                    @Override
                    public void onCompanionViewDidDisplayAd(OblenoCompanionView companionView) {
                        LogUtil.e(TAG, "+++++++++++++ onCompanionViewDidDisplayAd");
                    }

                    @Override
                    public void onCompanionViewDidFailToDisplay(OblenoCompanionView companionView, String errorDescription, String errorDetail) {
                        LogUtil.e(TAG, "+++++++++++++ onCompanionViewDidFailToDisplay");
                    }

                    @Override
                    public void onCompanionViewOutOfContext(OblenoCompanionView companionView) {
                        LogUtil.e(TAG, "+++++++++++++ onCompanionViewOutOfContext");
                    }
                };
        companionView.setCompanionListener(_companionListener);
    }

    /**
     * Starts the preroll flow. It creates a new request builder and loader, registers this
     * fragment for the load result, fills in the query, then loads. onViewCreated calls it only
     * when the bound stream is not already playing.
     */
    private void processAds() {
        adRequestBuilder = new AdRequestBuilder(this.getContext());
        adLoader = new AdLoader();
        adLoader.setListener(this);
        buildAdRequest();
        loadAdRequest(adRequestBuilder);
    }

    /**
     * While the ad loads, both this screen and MainFragment show the buffering icon, and the play
     * button spins via animateButton. The spin stops when playAudioAd clears the animation as the
     * ad starts, or later when the player state changes the button.
     */
    private void loadAdRequest(AdRequestBuilder adRequestBuilder) {
        adLoader.load(adRequestBuilder);
        MainFragment.updatePlayIcon(R.drawable.play_buffering);
        setAnimationBack(R.drawable.play_buffering);
    }

    /**
     * Keeps the ad bundle for impression tracking and creates a music-stream MediaPlayer. With a
     * "url" entry, the player prepares asynchronously and this fragment receives its completion
     * and error callbacks. Without one, the player is released at once and the stream is started
     * directly. The finally block re-enables the play button on every path.
     */
    private void playAudioAd(Bundle ad) {
        try {
            this.ad = ad;
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            String urlString = ad.getString("url");
            if (urlString != null) {
                audioPlayer.setOnCompletionListener(this);
                audioPlayer.setOnErrorListener(this);
                audioPlayer.setDataSource(urlString);
                audioPlayer.prepareAsync();
                // Runs once async preparation finishes. If the stream is not playing, the ad
                // starts, the spinning button stops and the pause icon shows. If the stream is
                // already playing, the ad is not started and only the icons and enabled state are
                // updated.
                audioPlayer.setOnPreparedListener(mp -> {
                    if (!streamPlayerService.isPlaying()) {

                        audioPlayer.start();

                        imagePlayPause.clearAnimation();
                        imagePlayPause.setImageResource(R.drawable.play_pause);
                        MainFragment.updatePlayIcon(R.drawable.pause);
                    } else {
                        imagePlayPause.setEnabled(true);
                        imagePlayPause.setImageResource(R.drawable.play_pause);
                        MainFragment.updatePlayIcon(R.drawable.pause);
                    }
                });
            } else {
                // No URL in the ad bundle means nothing can play. The just-created player is
                // released and the stream starts straight away.
                this.clearAudioPlayer();
                imagePlayPause.setEnabled(true);
                startServices();
            }
        } catch (Exception e) {
            // Any failure while setting the data source or preparing only re-enables the play
            // button here.
            imagePlayPause.setEnabled(true);
        } finally {
            imagePlayPause.setEnabled(true);
        }
    }

    /**
     * Clears earlier query parameters, then sets the ad host and adds asset type "audio", type
     * "preroll", the custom segment id and the station. The station parameter name depends on the
     * value: an all-digit id such as "12345" is sent as stid, and any other text, such as "ABCFM",
     * is sent as stn. build() is called before loadAdRequest hands the builder to the loader.
     */
    private void buildAdRequest() {
        adRequestBuilder.resetQueryParameters();
        adRequestBuilder.setHost(getAdHost());
        adRequestBuilder.addQueryParameter("at", getAssetType());
        adRequestBuilder.addQueryParameter("type", getType());
        adRequestBuilder.addQueryParameter("csegid", getSegmentId());
        adRequestBuilder.addQueryParameter(TextUtils.isDigitsOnly(getStation()) ? "stid" : "stn", getStation());
        adRequestBuilder.build();
    }

    /**
     * Read from string resources on each call. getString needs the fragment to be attached, which
     * holds on the onViewCreated path that builds the request.
     */
    private String getAdHost() {
        return getString(R.string.stream_ad_url);
    }

    /**
     * Fixed value for the "at" query parameter, asking only for audio ads.
     */
    private String getAssetType() {
        return "audio";
    }

    /**
     * Fixed value for the "type" query parameter, asking only for a preroll ad.
     */
    private String getType() {
        return "preroll";
    }

    /**
     * Station value from resources. buildAdRequest also uses it to choose between the stid and stn
     * parameter names.
     */
    private String getStation() {
        return getString(R.string.station_id);
    }

    /**
     * Custom segment id from resources, sent as the csegid query parameter.
     */
    private String getSegmentId() {
        return getString(R.string.custom_segment_id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No extra setup here. Views are wired in onCreateView and onViewCreated, and the service
        // binding happens in onAttach.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the like and dislike click handlers, restores the saved like state if a song is
        // already known, and wires the other controls. It then schedules the ad-plus-metadata
        // start two seconds later on the main thread, because Handler() here binds to the current
        // looper. If the service has not connected or is already playing by then, the delayed
        // block does nothing and neither the ad nor the metadata loop starts from here.
        super.onViewCreated(view, savedInstanceState);
        this.setupLikeAndDislikeButtons();
        if (StreamApplication.getCurrentSongInfo() != null) {
            this.setupLikeAndDislikeButtonStates(
                    StreamApplication.getCurrentSongInfo().artist,
                    StreamApplication.getCurrentSongInfo().title);
        }
        this.setupOnClickListeners();

        // Start playing after a short delay and also start the metadata loop
        // so related views/controls get updated
        new Handler().postDelayed(() -> {
            if (streamPlayerService != null && !streamPlayerService.isPlaying()) {
                // The pre-roll comes first; its end, or "no ad", starts the stream (startServices).
                processAds();
                loopCheckCurrentPlay();
            }
        }, 2000);

    }

    /**
     * Runs on an AsyncTask worker so that waiting for configuration never blocks the main thread.
     * Once configuration is ready it sends a PLAY intent to the stream service, but only after the
     * setup wizard is done and while RecordActivity is not visible. If recording is on screen, it
     * sets playStreamAutomaticallyOnReturn instead so the stream resumes when recording ends.
     * Every problem is caught and logged. onPostExecute re-enables the play button on the main
     * thread whatever the outcome.
     */
    private void startServices() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    LogUtil.d(TAG, "Checking / waiting for configuration from API...");
                    // Blocks this worker until the application's configuration lock is released,
                    // so the PLAY command is never sent before the stream settings exist.
                    StreamApplication.configLock.await();

                    if (activity != null && PreferenceUtils.isWizardCompleted(activity)) {
                        // If the record activity is visible, do not send the play command now
                        if (!StreamApplication.getApplication().isSpecificActivityVisible("record.RecordActivity")) {
                            Intent intent = new Intent(activity, CustomStreamPlayerService.class);
                            // The PLAY action goes through startService, not the bound reference,
                            // so it works even before onServiceConnected has run.
                            intent.setAction("com.renravio.action.PLAY");
                            LogUtil.d(TAG, "Wizard is complete. Starting service with intent=[%s]", intent);
                            activity.startService(intent);
                        } else {
                            LogUtil.d(TAG, "Record activity is visible. Do not start playing, but play when it exits.");
                            playStreamAutomaticallyOnReturn = true;
                        }
                    } else {
                        LogUtil.d(TAG, "Wizard has not been completed. Service will not be started.");
                    }
                } catch (Throwable throwable) {
                    LogUtil.e(TAG, "There was a problem sending a command to the StreamPlayerService", throwable);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the main thread after the background work, so touching the view is
                // allowed here.
                imagePlayPause.setEnabled(true);
            }
        }.execute();

    }

    /**
     * Asynchronously retrieves the current song's art or the background image.
     * If there is no image url or the image cannot be retrieved then the default background is used.
     */
    private void updateBackgroundAsync() {
        // With neither song nor show info, there is no URL to load, so the current background is
        // left as it is.
        if (StreamApplication.getCurrentSongInfo() == null && StreamApplication.getCurrentShowInfo() == null) {

            LogUtil.v(TAG, "updateBackgroundAsync - no artist image url, ignoring instruction");
            return;
        }

        // Song info wins over show info: the show image is used only when no song is known.
        GetImageAsyncTask.ImageOrigin imageOrigin = StreamApplication.getCurrentSongInfo() == null ? GetImageAsyncTask.ImageOrigin.Show : GetImageAsyncTask.ImageOrigin.NowPlaying;

        // When a song is known, its artistArtUrl is used even if the show has an image. A song
        // without art therefore gets the default background, not the show picture.
        String imageUrl = imageOrigin == GetImageAsyncTask.ImageOrigin.Show ? StreamApplication.getCurrentShowInfo().getShowImageUrl() : StreamApplication.getCurrentSongInfo().artistArtUrl;

        if (TextUtils.isEmpty(imageUrl)) {
            defaultBackgroundImage();
        } else if (!imageUrl.equals(this.imagePlayBackground.getTag())) {
            GetImageAsyncTask task = new GetImageAsyncTask(
                    imageOrigin,
                    imageUrl,
                    GetImageAsyncTask.ImageTarget.Background
            ) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap == null) {
                        LogUtil.w(TAG, "No bitmap received, defaulting background");
                        defaultBackgroundImage();
                    } else {
                        ImageViewAnimatedChange(getContext(), imagePlayBackground, bitmap, imageUrl);
                    }
                }
            };

            task.execute();
        }
    }

    private void defaultBackgroundImage() {
        // Decodes the bundled default drawable and cross-fades it in with the tag "default".
        // Without a context, for example after detach, the call does nothing.
        Context context = getContext();
        if (context != null) {
            ImageViewAnimatedChange(context, this.imagePlayBackground,
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.play_background_default), "default");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen event for this fragment. requireNonNull throws if the fragment is not
        // attached, which cannot happen during onResume.
        NarratiiveUtils.logEvent(Objects.requireNonNull(getContext()), TAG);
        // onPause cancels and nulls the timer, so a null here means the polling loop has to be
        // started again.
        if (metaDataTimer == null) {
            loopCheckCurrentPlay();
        }
        // Analytics, like state, text, background, stored talking point and weather are refreshed
        // only after the setup wizard has been completed.
        if (PreferenceUtils.isWizardCompleted(activity)) {
            AnalyticsUtil.gaScreenEvent((StreamApplication) activity.getApplication(), activity, "Play");

            if (StreamApplication.getCurrentSongInfo() != null) {
                setupLikeAndDislikeButtonStates(StreamApplication.getCurrentSongInfo().artist,
                        StreamApplication.getCurrentSongInfo().title
                );
            }

            reconfigureTextViews();
            updateBackgroundAsync();
            this.retrieveCurrentTalkingPointFromSharedPrefs();
            setWeatherIcon();
        }

        // Brings the controls in line with the service state, which may have changed while the
        // screen was paused. This runs only once the binding has produced a service.
        if (this.streamPlayerService != null) {
            toggleViewForPlayerState(streamPlayerService.getState());
            // This and onActivityResult both clear the static flag. Only onActivityResult also
            // calls streamPlay, so here the flag only triggers a now-playing refresh when the
            // stream is not playing.
            if (PlayFragment.playStreamAutomaticallyOnReturn) {
                PlayFragment.playStreamAutomaticallyOnReturn = false;
                if (this.streamPlayerService != null && !this.streamPlayerService.isPlaying()) {
                    this.retrieveNowPlayingFromApi();
                }
            }
        }

        // Do the request for the traffic data.
        RewindRequest rewindRequest = new RewindRequest();
        // Fetches traffic on every resume. Success with at least one item stores the first item
        // and fades the indicator dot in. Success with no items fades the dot out but keeps any
        // earlier trafficItem. Failure clears trafficItem and hides the dot at once. The callbacks
        // switch to the UI thread themselves, and skip the UI entirely when the fragment has no
        // activity.
        rewindRequest.performTrafficRequestAsync(new RewindResponseCallback() {
            @Override
            public void onSuccessful(RewindResponse responseItem) {

                Activity activity = getActivity();

                if (responseItem != null && responseItem.getCountItems() > 0) {
                    // Only the first item is kept. The traffic tap handler reads its pubDate and
                    // enclosure URL.
                    trafficItem = responseItem.items.get(0);

                    if (activity != null) {
                        activity.runOnUiThread(
                                () -> UIUtil.fadeViewIn(trafficNotificationCircle)
                        );
                    }
                } else {
                    if (activity != null) {
                        activity.runOnUiThread(
                                () -> UIUtil.fadeViewOut(trafficNotificationCircle)
                        );
                    }
                }
            }

            @Override
            public void onFailed() {
                // Clearing the item makes later traffic taps do nothing until a request succeeds
                // again.
                trafficItem = null;
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(
                            () -> {
                                if (trafficNotificationCircle != null) {
                                    trafficNotificationCircle.setVisibility(View.GONE);
                                }
                            }
                    );
                }
            }
        });
    }

    private void loopCheckCurrentPlay() {
        // Reuses the timer if it exists and creates one otherwise. A cancelled Timer cannot take
        // new tasks, which is why onPause sets the field to null rather than only cancelling it.
        metaDataTimer = metaDataTimer == null ? new Timer() : metaDataTimer;
        // The song poll runs at once and then every 35 seconds with fixed delay. Both tasks share
        // the timer's single background thread, so a slow poll holds back the 5-second refresh
        // task.
        metaDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d(TAG, "get current playing");
                // Runs on the Timer thread, not the main thread. Its results reach the UI through
                // StreamApplication state and broadcasts, which the 5-second task and the receiver
                // pick up.
                CurrentPlayingSongRetriever.loopGetCurrentPlayingSong();
                System.gc();
            }
        }, 0, 35 * 1000); // 35 secs

        // The UI refresh runs every 5 s. reconfigureTextViews posts to the main thread, and
        // updateBackgroundAsync is posted there too. It only starts a download when the image URL
        // differs from the view's tag.
        metaDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d(TAG, "update current playing");
                // Runs on the Timer thread. It is allowed because reconfigureTextViews reads the
                // shared state here and posts its view changes to the main looper.
                reconfigureTextViews();
                new Handler(Looper.getMainLooper()).post(() -> updateBackgroundAsync());
                System.gc();
            }
        }, 0, 5 * 1000); // 5 secs
    }

    private void setWeatherIcon() {
        // Delegates fetching and showing the current weather icon to CommonService, passing the
        // endpoint and the target image view. It is called from onResume and when the weather
        // click listener is set up.
        new CommonService().setCurrentWeatherIcon("https://www.radio-station.example/api/v1/weather_data/", imageWeather);
    }

    @Override
    public void onPause() {
        // cancel stops both scheduled tasks, purge drops them from the queue, and null makes
        // onResume build a new timer through loopCheckCurrentPlay.
        if (metaDataTimer != null) {
            metaDataTimer.cancel();
            metaDataTimer.purge();
            metaDataTimer = null;
        }

        if (streamPlayerService != null) {
            // Updates the controls to the current service state before the screen goes to the
            // background.
            toggleViewForPlayerState(streamPlayerService.getState());
        }

        // The preroll is only paused here, not released.
        if ((audioPlayer != null) && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The colour ring spins forever once started. Clearing the animation here stops it when
        // the fragment is destroyed. The null check covers a fragment whose view was never
        // created.
        if (imgColourRing != null) {
            imgColourRing.clearAnimation();
            imgColourRing.setAnimation(null);
        }

        super.onDestroy();
    }

    private void setupBroadcastReceiver() {
        // The null check means the receiver is created and registered only once per fragment
        // instance, and later calls do nothing.
        if (this.eventReceiver == null) {
            LogUtil.d(TAG, "Registering a new UpdateNowPlaying broadcast receiver in PlayFragment.");

            this.eventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A switch on a null String would throw, so intents without an action are
                    // dropped first.
                    if (intent == null || intent.getAction() == null) return;

                    final String action = intent.getAction();
                    LogUtil.v(TAG, "Intent received - action=[%s]", action);

                    switch (action) {
                        case "com.renravio.stream.ui.ACTION_UPDATE_TALKING_POINT":
                            // Builds the event from the intent extras and shows it.
                            // enableTalkingPointEvent also makes it the active event, which an
                            // ENDING broadcast later has to match.
                            final TalkingPointEvent evtStart = new TalkingPointEvent(intent);
                            enableTalkingPointEvent(evtStart);
                            break;
                        case "com.renravio.stream.ui.ACTION_TALKING_POINT_ENDING":
                            // An ENDING event is applied only when its id matches the active
                            // talking point. A stale ending for an older point cannot hide a newer
                            // one, and with no active point there is nothing to end.
                            final TalkingPointEndingEvent event = new TalkingPointEndingEvent(intent);

                            // if there is no talking point in place then there it cannot be ending
                            if (evtTalkingPoint == null || evtTalkingPoint.id != event.id) {
                                LogUtil.w(
                                        TAG,
                                        "ignoring event because there is no active talking point that matches this ENDING event");
                                return;
                            }

                            // Non-forced disable: the notification fades out only while its action
                            // button is still enabled. In every case the button is disabled and
                            // the active event is cleared.
                            disableTalkingPoint();
                            break;
                        case "com.renravio.stream.ui.ACTION_UPDATE_SHOW":
                            // Update the show showing/play state.
                            LogUtil.d(TAG, "Intent received - showArtUrl=[%s] showName=[%s] showSummary=[%s]",
                                    intent.getStringExtra("com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_ART_URL"),
                                    intent.getStringExtra("com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_NAME"),
                                    intent.getStringExtra("com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_SUMMARY")
                            );

                            // Show updates change the UI only when no song is known. With a song
                            // present, its artist and title keep priority over the show
                            // information.
                            if (StreamApplication.getCurrentSongInfo() == null) {
                                reconfigureTextViews();

                                // if from paused state, there is no fade “in / out”
                                // animation going on.
                                if (lastKnownStreamState == StreamState.Playing
                                        || lastKnownStreamState == StreamState.Buffering) {

                                    if (likeDislikeButtonsAreVisible) {
                                        animateLikeAndDislikeButtons(false, animationListener);
                                    } else {
                                        // reset the animations up
                                        setTextViewMarquee(true);
                                    }
                                }
                            } else {
                                LogUtil.d(TAG, "A song is currently playing. Will not update the UI with the show information.");
                            }
                            break;
                        case "com.renravio.stream.ui.ACTION_UPDATE_NOW_PLAYING":
                            // The artist and title extras are used only for the saved like/dislike
                            // lookup. The text views and background are refreshed from
                            // StreamApplication's current song info.
                            String artist
                                    = intent.getStringExtra("com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST");

                            String title
                                    = intent.getStringExtra("com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_TITLE");

                            LogUtil.d(TAG, "Intent received. artist=[%s] title=[%s]", artist, title);
                            setupLikeAndDislikeButtonStates(artist, title);

                            // reconfigureTextViews reads StreamApplication's stored song, not
                            // these extras. Senders such as onSongChanged store the song info
                            // before broadcasting, so the two agree.
                            reconfigureTextViews();
                            updateBackgroundAsync();
                            // if this song update came not during pause we want the like/dislike buttons to show
                            if ((lastKnownStreamState == StreamState.Playing || lastKnownStreamState == StreamState.Buffering)
                                   && !likeDislikeButtonsAreVisible) {

                                // reset the animations up
                                animateLikeAndDislikeButtons(true, animationListener);
                            }
                            break;
                        case "com.renravio.stream.ui.ACTION_REMOVE_TALKING_POINT":
                            // Removal uses the non-forced disable, so the fade-out only happens if
                            // the action button was still enabled.
                            disableTalkingPoint();
                            break;
                        default:
                            // Only reached if an action added to the filter has no case above.
                            // Such intents are logged and ignored.
                            LogUtil.w(TAG,
                                    String.format("unhandled intent: [%s] action: %s", intent, action));
                            break;
                    }
                }
            };

            // The intent filter used to listen for the now playing, show and talking point events
            IntentFilter filter = new IntentFilter();
            // The filter lists exactly the five actions the switch handles. A new action needs
            // both a filter entry here and a case in the switch.
            filter.addAction("com.renravio.stream.ui.ACTION_UPDATE_NOW_PLAYING");
            filter.addAction("com.renravio.stream.ui.ACTION_UPDATE_SHOW");
            filter.addAction("com.renravio.stream.ui.ACTION_UPDATE_TALKING_POINT");
            filter.addAction("com.renravio.stream.ui.ACTION_REMOVE_TALKING_POINT");
            filter.addAction("com.renravio.stream.ui.ACTION_TALKING_POINT_ENDING");

            // Register the broadcast receiver now so we can receive the events
            LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.eventReceiver, filter);
        }
    }

    /**
     * Sets the states of the like or dislike buttons based on the currently playing song and artist.
     * @param currentArtist The currently playing artist.
     * @param currentTitle The currently playing song.
     */
    private void setupLikeAndDislikeButtonStates(String currentArtist, String currentTitle) {

        // Restores a saved vote when the same song is still playing. Artist and title must both
        // match exactly. For a saved ("A", "B", liked) and current ("A", "B"), like shows the
        // liked image and is disabled while dislike stays enabled. For a current ("A", "C"), or a
        // null artist or title, both buttons fall back to the default images and are enabled.
        LogUtil.d(TAG, "Getting last liked/disliked song information from shared preferences");

        // Attempting to get the last liked/disliked song from shared preferences.
        LastLikedDislikedSong lastLiked = PreferenceUtils.getLastSongLikedDisliked(activity);

        // Nothing saved means the buttons go straight to the defaults below.
        if (lastLiked != null) {
            if (lastLiked.getArtist().equals(currentArtist) &&
                    lastLiked.getTitle().equals(currentTitle)) {

                LogUtil.d(TAG, "Same song is currently playing that was last liked. Updating views. artist=[%s] title=[%s] like/dislike=[%s]",
                        currentArtist, currentTitle, lastLiked.isLiked() ? "liked" : "disliked");

                if (lastLiked.isLiked()) {
                    this.imgDislike.setImageResource(R.drawable.play_dislike);
                    this.imgLike.setImageResource(R.drawable.play_liked);
                    this.imgDislike.setVisibility(View.VISIBLE);
                    this.imgLike.setVisibility(View.VISIBLE);

                    // The chosen button is disabled so the same vote cannot be sent twice, while
                    // the other stays enabled so the user can change their mind.
                    this.imgLike.setEnabled(false);
                    this.imgDislike.setEnabled(true);
                } else {
                    this.imgLike.setImageResource(R.drawable.play_like);
                    this.imgDislike.setImageResource(R.drawable.play_disliked);
                    this.imgDislike.setVisibility(View.VISIBLE);
                    this.imgLike.setVisibility(View.VISIBLE);

                    this.imgDislike.setEnabled(false);
                    this.imgLike.setEnabled(true);
                }

                // Skips the default setup below, which would otherwise re-enable both buttons and
                // reset the images.
                return;
            } else {
                LogUtil.d(TAG,
                        "Currently playing song is different. Setting like/dislike buttons to defaults. currentArtist=[%s] currentTitle=[%s] lastLikedArtist=[%s] lastLikedTitle=[%s]",
                        currentArtist, currentTitle, lastLiked.getArtist(), lastLiked.getTitle());
            }
        } else {
            LogUtil.d(TAG, "No last liked song was found. Setting like/dislike buttons to defaults.");
        }

        // All buttons are enabled and set to default values for artist or song change.
        this.toggleLikeDislikeButtonsEnabledState(true);
        this.imgDislike.setImageResource(R.drawable.play_dislike);
        this.imgLike.setImageResource(R.drawable.play_like);
        this.imgDislike.setVisibility(View.VISIBLE);
        this.imgLike.setVisibility(View.VISIBLE);
    }

    /**
     * Attempts to retrieve the talking point from shared preferences.
     * If the talking point has not been responded to and has not expired then it is displayed in
     * the UI. If not, then it is disabled (hidden).
     */
    private void retrieveCurrentTalkingPointFromSharedPrefs() {

        LogUtil.d(TAG, "Retrieving the talking point from shared preferences.");

        // The stored event may be null. updateUIForTalkingPointEvent then disables the talking
        // point.
        TalkingPointEvent talkingPointEvent = PreferenceUtils.getTalkingPointEvent(this.activity);

        this.updateUIForTalkingPointEvent(talkingPointEvent);
    }

    /**
     * Given the specified {@link TalkingPointEvent}, the talking point is either displayed or
     * hidden (disabled).
     * @param talkingPointEvent Enables or disables a talking point depending on the specified state.
     */
    public void updateUIForTalkingPointEvent(final TalkingPointEvent talkingPointEvent) {

        // Posts to the main looper so the method can be called from any thread. A talking point is
        // shown only when it has an end time, has not been responded to, and the current time is
        // at or before that end time. With an end time of 10:00:00, a check at 09:59:59 shows it
        // and one at 10:00:01 disables it. A dismissed but unexpired event still goes through
        // enableTalkingPointEvent, which sets its text but leaves it hidden.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null event or a null end time cannot be checked for expiry, so both lead to
                // the disable branch.
                if (talkingPointEvent != null && talkingPointEvent.endTime != null) {

                    final long currentTime = System.currentTimeMillis();
                    final long talkingPointEndTime = talkingPointEvent.endTime.getTime();

                    LogUtil.d(TAG, "Checking to see if talking point should be displayed. currentTime=[%d] talkingPointEndTime=[%d] %s",
                            currentTime, talkingPointEndTime, talkingPointEvent);

                    // If it has not already been responded to, and the current time is not
                    // after the end time for this event then display the talking point.
                    if (!talkingPointEvent.hasResponded && System.currentTimeMillis() <= talkingPointEvent.endTime.getTime()) {

                        LogUtil.d(TAG, "Enabling talking point.");

                        enableTalkingPointEvent(talkingPointEvent);
                    } else {
                        LogUtil.d(TAG, "Talking point has either already been responded or expired. Not going to show it.");
                        disableTalkingPoint();
                    }
                } else {
                    LogUtil.d(TAG, "Talking point event is null or the end time is null. Disabling talking point.");
                    disableTalkingPoint();
                }
            }
        });
    }

    /**
     * Sets up the click events for the dislike and like buttons.
     */
    private void setupLikeAndDislikeButtons() {
        this.imgDislike.setOnClickListener(v -> {
            // The static flag is set by PlayAnimationListener while the buttons slide, so taps
            // during that slide are ignored.
            if (isLikeDislikeAnimationHappening) {
                return;
            }
            // The shrink-grow feedback plays on every accepted tap. The vote itself needs a
            // current song with a non-empty artist and title.
            UIUtil.startShrinkGrowAnimation(activity, imgDislike);

            CurrentPLayingSongInfo currentSongInfo = StreamApplication.getCurrentSongInfo();

            if (currentSongInfo != null) {
                String artist = currentSongInfo.artist;
                String title = currentSongInfo.title;

                if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(title)) {
                    // Images switch before the request is sent, and no response can undo this
                    // switch, since the callback only logs.
                    imgDislike.setImageResource(R.drawable.play_disliked);
                    imgLike.setImageResource(R.drawable.play_like);

                    initiateLikeOrDislikeApiRequest(false);

                    // Saving the vote lets setupLikeAndDislikeButtonStates restore it on resume or
                    // on a repeated now-playing update for the same song.
                    PreferenceUtils.setLastSongLikedDisliked(this.activity, artist, title, false);
                    // Shows the large dislike image and disables both buttons. When it fades out,
                    // only the like button is enabled again.
                    showLikeOrDislike(R.drawable.play_dislike_large, false);
                }
            }
        });

        this.imgLike.setOnClickListener(v -> {
            // Mirrors the dislike handler: ignored during the slide animation, and a vote only
            // with a non-empty artist and title.
            if (isLikeDislikeAnimationHappening) {
                return;
            }
            UIUtil.startShrinkGrowAnimation(activity, imgLike);

            CurrentPLayingSongInfo currentSongInfo = StreamApplication.getCurrentSongInfo();
            if (currentSongInfo != null) {
                String artist = currentSongInfo.artist;
                String title = currentSongInfo.title;

                if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(title)) {
                    imgLike.setImageResource(R.drawable.play_liked);
                    imgDislike.setImageResource(R.drawable.play_dislike);

                    initiateLikeOrDislikeApiRequest(true);

                    PreferenceUtils.setLastSongLikedDisliked(this.activity, artist, title, true);
                    // After the large like image fades, only the dislike button is re-enabled, so
                    // the like cannot be sent again for this song.
                    showLikeOrDislike(R.drawable.play_like_large, true);
                }
            }
        });
    }

    /**
     * Sets the enabled state of both the like and dislike buttons at the same time.
     * @param toEnable When true, both the like and dislike buttons are enabled. They are disabled
     *                 if this param is false.
     */
    private void toggleLikeDislikeButtonsEnabledState(boolean toEnable) {
        // Only the enabled flag changes. Images and visibility are left for the callers to set.
        this.imgDislike.setEnabled(toEnable);
        this.imgLike.setEnabled(toEnable);
    }

    /**
     * Performs a like or dislike api request based on the specified value.
     * @param isLike When true, a like request is performed. When false, a dislike
     *               request is performed.
     */
    private void initiateLikeOrDislikeApiRequest(final boolean isLike) {

        // Reads the current song again, not the click handler's copy. Without song info only a
        // warning is logged and no request is sent.
        final CurrentPLayingSongInfo currentSongInfo = StreamApplication.getCurrentSongInfo();

        if (currentSongInfo != null) {

            final String artist = currentSongInfo.artist;
            final String title = currentSongInfo.title;

            // Both outcomes only log. The icons and saved preference set by the click handler stay
            // as they are whether the request succeeds or fails.
            LikeDislikeResponseCallback callback = new LikeDislikeResponseCallback() {

                @Override
                public void onSuccessful(LikeDislikeResponse response) {
                    LogUtil.d(TAG, "Like/Dislike was successful. like/dislike=[%s] response=[%s]",
                            isLike ? "like" : "dislike", response);
                }

                @Override
                public void onFailed() {
                    LogUtil.d(TAG, "Like/Dislike failed. artist=[%s] title=[%s] like/dislike=[%s]",
                            artist, title, isLike ? "like" : "dislike");
                }
            };

            LikeDislikeRequest request = new LikeDislikeRequest();
            if (isLike) {
                LogUtil.d(TAG, "Performing Like request. artist=[%s] title=[%s]", artist, title);
                // The stream identifier goes with artist and title, so a vote is tied to the
                // station stream as well as the song.
                request.performSongLikeAsync(
                        StreamApplication.getStreamIdentifier(),
                        artist,
                        title,
                        callback);

            } else {
                LogUtil.d(TAG, "Performing Dislike request. artist=[%s] title=[%s]", artist, title);
                request.performSongDislikeAsync(
                        StreamApplication.getStreamIdentifier(),
                        artist,
                        title,
                        callback);
            }
        } else {
            LogUtil.w(TAG, "Cannot perform the like or dislike. No song information has been retrieved.");
        }
    }

    /**
     * Attaches the click events to the controls on the screen, which include, but are not limited to...
     * 1. Play / Pause
     * 2. Traffic
     * 3. Talking Point.
     */
    private void setupOnClickListeners() {
        // Besides attaching listeners, weather setup also loads the icon right away, and station
        // toggle setup hides the toggle and makes it unclickable.
        setupPlayPauseImageOnClickListener();

        setupTrafficImageOnClickListener();

        setupTalkingPointOnClickListener();

        setupCloseTalkingPointImageOnClickListener();

        setupWeatherImageOnClickListener();
        setupStationToggleImageOnClickListener();
    }

    /**
     * Sets the on click listener for the close talking point.
     */
    private void setupCloseTalkingPointImageOnClickListener() {
        this.imgCloseTalkingPointNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the notification immediately. The action button stays enabled and
                // evtTalkingPoint stays set, so a matching ENDING broadcast is still recognised.
                PlayFragment.this.hideTalkingPointNotification();

                // If the talking point object exists and this click event is running then the
                // user has dismissed the talking point.
                if (evtTalkingPoint != null) {
                    // The whole event is saved with hasDismissed set. When it is reloaded on
                    // resume, enableTalkingPointEvent sets its text but leaves the notification
                    // hidden.
                    evtTalkingPoint.hasDismissed = true;
                    LogUtil.d(TAG, "Talking point has been dismissed. Updating event and saving it to shared prefs. %s", evtTalkingPoint);

                    // Flag the talking point as dismissed but leave all the other values.
                    PreferenceUtils.setTalkingPointEvent(activity, evtTalkingPoint);
                }
            }
        });
    }

    /**
     * Sets the on click listener for the talking point action.
     */
    private void setupTalkingPointOnClickListener() {
        this.btnTalkingPointAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recording requires a Facebook or Google login. Without one, the tap is counted
                // in analytics and the login dialog opens.
                if (!FacebookUtils.isLoggedInToFacebook()
                        && !GoogleUtils.isLoggedInToGoogle()) {

                    AnalyticsUtil.localyticsEvent("Attempted Recording Without Login");

                    PlayFragment.this.showLoginDialog();
                } else {
                    UIUtil.startShrinkGrowAnimation(activity, PlayFragment.this.btnTalkingPointAction);

                    // Disabled to block repeat taps while the permission check and RecordActivity
                    // start. It is re-enabled when the permission request is cancelled or denied,
                    // or when the talking point is re-enabled after returning.
                    PlayFragment.this.btnTalkingPointAction.setEnabled(false);

                    PlayFragment.this.showRecordActivityWrapper(evtTalkingPoint);
                }

            }
        });
    }

    /**
     * Sets up the on click events for the traffic image.
     */
    private void setupTrafficImageOnClickListener() {
        this.imageTraffic.setOnClickListener(v -> {
            // The bottom-sheet class depends on CommonUtils.isGmsAvailable. The intent is built on
            // every tap but only started when traffic data exists.
            Class activityClass;
            if (CommonUtils.isGmsAvailable(this.activity)) {
                activityClass = TrafficBottomSheetActivity.class;
            } else {
                activityClass = HuaweiTrafficBottomSheetActivity.class;
            }
            Intent intent = new Intent(this.activity, activityClass);

            // Without traffic data the tap does nothing and the icon stays clickable.
            if (trafficItem != null && trafficItem.enclosure != null) {
                // Clickability is switched off for 3 seconds after launching, so quick repeat taps
                // do not open several sheets.
                imageTraffic.setClickable(false);

                Bundle bundle = new Bundle();
                // String.valueOf turns the pub date into text, so a null pubDate arrives as the
                // text "null".
                bundle.putString(KEY_TRAFFIC_PUB_DATE, String.valueOf(this.trafficItem.pubDate));
                bundle.putString(KEY_TRAFFIC_URL, this.trafficItem.enclosure.url);

                intent.putExtras(bundle);
                startActivity(intent);
                // Handler() binds to the main looper here because click listeners run on the main
                // thread.
                new Handler().postDelayed(()-> imageTraffic.setClickable(true),3000L);
            }
        });
    }

    private void showLoginDialog() {

        // Three-button login prompt: negative signs in with Facebook, positive with Google,
        // neutral cancels. Each sign-in goes through the host's LoginManager. On success it saves
        // the login type, starts a CAS session, disables the action button, hides the notification
        // and continues to the permission and record flow. Cancel or failure shows a
        // provider-specific toast. The dismiss listener logs the cancel analytics event on every
        // dismissal, including those caused by pressing a login button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder.setTitle(this.getString(R.string.loginDialogTitle))
                .setMessage(this.getString(R.string.loginDialogText))
                .setNegativeButton(
                        this.getString(R.string.facebookLoginDialogLogin),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                FacebookLoginCompletedListener listener
                                        = new FacebookLoginCompletedListener() {
                                    @Override
                                    public void onFacebookLoginCompleted(FacebookLoginResult result) {
                                        FacebookLoginResult.Result facebookResult = result.getResult();
                                        LogUtil.d(TAG, "Facebook login completed. result=[%s]", facebookResult);

                                        switch (facebookResult) {
                                            case Success:

                                                // The saved login type records which provider the
                                                // user chose.
                                                PreferenceUtils.setLoginType(activity, LoginActivity.LoginType.FACEBOOK);

                                                // The boolean passed here is true on the Facebook
                                                // path and false on the Google path below.
                                                CasManager.getInstance().startCasSessionAsync(activity, true);

                                                btnTalkingPointAction.setEnabled(false);

                                                // Hide the current talking point
                                                hideTalkingPointNotification();

                                                // Continues with the active talking point:
                                                // permission check, then RecordActivity.
                                                showRecordActivityWrapper(evtTalkingPoint);
                                                break;
                                            case Cancelled:
                                            case Failed:

                                                // Cancelled and Failed share this block. Only the
                                                // message resource differs between them.
                                                @StringRes int resId;
                                                if (facebookResult == FacebookLoginResult.Result.Cancelled) {
                                                    resId = R.string.preferencesFacebookLoginCancelled;

                                                } else {
                                                    resId = R.string.preferencesFacebookLoginFailed;
                                                }

                                                String message
                                                        = PlayFragment.this.getString(resId);

                                                Toast toast = Toast.makeText(
                                                        activity,
                                                        message,
                                                        Toast.LENGTH_SHORT);

                                                toast.show();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                ((LoginManager) activity).signIntoFacebook(listener);
                            }
                        }
                )
                .setPositiveButton(
                        this.getString(R.string.googleLoginDialogLogin),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                GoogleLoginCompletedListener listener
                                        = new GoogleLoginCompletedListener() {
                                    @Override
                                    public void onGoogleLoginCompleted(GoogleLoginResult result) {

                                        GoogleLoginResult.Result loginResult = result.getResult();
                                        LogUtil.d(TAG, "Google login completed. result=[%s]", loginResult);

                                        switch (loginResult) {
                                            case Success:

                                                // Saves the login type for the Google path.
                                                PreferenceUtils.setLoginType(activity, LoginActivity.LoginType.GOOGLE);

                                                // Same session start as on the Facebook path, with
                                                // false as the provider flag.
                                                CasManager.getInstance().startCasSessionAsync(activity, false);

                                                btnTalkingPointAction.setEnabled(false);

                                                // Hide the current talking point
                                                hideTalkingPointNotification();

                                                // Same continuation as after a Facebook login:
                                                // permission check, then recording.
                                                showRecordActivityWrapper(evtTalkingPoint);
                                                break;
                                            case Cancelled:
                                            case Failed:

                                                // Chooses between the Google-cancelled and
                                                // Google-failed message.
                                                @StringRes int resId;
                                                if (loginResult == GoogleLoginResult.Result.Cancelled) {
                                                    resId = R.string.preferencesGoogleLoginCancelled;

                                                } else {
                                                    resId = R.string.preferencesGoogleLoginFailed;
                                                }

                                                String message
                                                        = PlayFragment.this.getString(resId);

                                                Toast toast = Toast.makeText(
                                                        activity,
                                                        message,
                                                        Toast.LENGTH_SHORT);

                                                toast.show();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                ((LoginManager) activity).signIntoGoogle(listener);
                            }
                        })
                .setNeutralButton(
                        this.getString(R.string.loginDialogCancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog also triggers the dismiss listener below, so
                                // a cancel is tracked there.
                                dialogInterface.dismiss();
                            }
                        }
                )
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // track attempt.
                        AnalyticsUtil.localyticsEvent(
                                PlayFragment.this.getString(R.string.analytics_talking_point_login_cancel));
                    }
                })
                .show();

    }

    /**
     * Checks to see if the application has the record audio permission and if not,
     * requests it.
     */
    private void checkPermissionsIfRequired() {
        // Does nothing while detached. The fragment's own requestPermissions is used, so the
        // result returns to this fragment's onRequestPermissionsResult with
        // PERMISSIONS_REQUEST_CODE_RECORD_AUDIO. If the permission is already granted, recording
        // opens at once.
        if (getActivity() != null) {
            // Check whether the record audio permission has been granted.
            if (!PermissionUtils.hasPermissions(getActivity(),
                    PermissionUtils.PERMISSION_RECORD_AUDIO)) {

                // Something is missing, go and request them.
                LogUtil.d(TAG, "App does not have the following permissions. Going to request them: %s",
                        Arrays.toString(PermissionUtils.PERMISSION_RECORD_AUDIO));

                requestPermissions(PermissionUtils.PERMISSION_RECORD_AUDIO, PERMISSIONS_REQUEST_CODE_RECORD_AUDIO);

            } else {
                this.showRecordActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Checked first because the dialogs below need a live activity. Results for other request
        // codes are ignored after logging.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        LogUtil.d(TAG, "onRequestPermissionsResult. result=[%d] permissions=%s grantResults=%s",
                requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));

        if (requestCode == PERMISSIONS_REQUEST_CODE_RECORD_AUDIO) {
            // An empty permissions array means the request was interrupted without an answer. The
            // action button is re-enabled only while a talking point is still active.
            if (permissions.length == 0) {
                LogUtil.d(TAG, "The user cancelled the the permission requests.");

                if (this.evtTalkingPoint != null) {
                    this.btnTalkingPointAction.setEnabled(true);
                }
            } else {

                boolean permissionsGranted = true;

                // A single DENIED entry counts the whole request as denied. Granted needs every
                // entry granted.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permissionsGranted = false;
                        break;
                    }
                }

                if (!permissionsGranted) {
                    if (this.evtTalkingPoint != null) {
                        this.btnTalkingPointAction.setEnabled(true);
                    }

                    // A rationale means the user may still be asked, so the dialog's OK runs
                    // checkPermissionsIfRequired again. Without a rationale, only a non-cancelable
                    // notice is shown and nothing is requested.
                    if (PermissionUtils.shouldShowRequestPermissionRationale(
                            activity,
                            PermissionUtils.PERMISSION_RECORD_AUDIO)) {
                        // Either the first time the permission has been requested or the user hit "Deny"
                        // in which case we can ask them again.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        activity.getString(
                                                R.string.permissionsRequiresRecordAudioPermissions,
                                                activity.getString(R.string.app_name)
                                        )
                                )
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                PlayFragment.this.checkPermissionsIfRequired();
                                            }
                                        }
                                )
                                .setNegativeButton(
                                        R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                LogUtil.d(TAG, "User chose to not try and perform the permission request again.");
                                            }
                                        }
                                )
                                .create().show();
                    } else {
                        // The user has hit deny and then checked the don't ask again option so
                        // there is not point attempting to request the permission again.
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.permissionsRecordAudioDeniedForever)
                                .setCancelable(false)
                                .setNeutralButton(R.string.ok, null)
                                .create().show();
                    }
                } else {
                    LogUtil.d(TAG, "Record audio permissions granted. Navigating to the record audio activity.");
                    // Granted, so recording opens. showRecordActivity checks once more that a
                    // talking point is still active.
                    this.showRecordActivity();
                }
            }
        }
    }

    private void showRecordActivityWrapper(@Nullable TalkingPointEvent talkingPointEvent) {
        // The parameter is only used for this null check. When neither it nor the active field
        // holds an event, the talking point is disabled instead of opening recording.
        if (talkingPointEvent == null && this.evtTalkingPoint == null) {
            this.disableTalkingPoint();
            return;
        }

        // From here on, only the evtTalkingPoint field is used: the permission check leads to
        // showRecordActivity, which reads the field.
        this.checkPermissionsIfRequired();
    }

    /**
     * Opens the Record Activity with the correct details passed in.
     */
    private void showRecordActivity() {
        // A talking point can end while the permission dialog is open, so the active event is
        // checked again before anything is launched.
        if (this.evtTalkingPoint == null) {
            this.disableTalkingPoint();
            return;
        }

        // Pause the stream if it is currently playing before opening the Record Activity
        if (this.streamPlayerService != null && this.streamPlayerService.isPlaying()) {

            LogUtil.d(TAG, "Pausing the stream because we navigating to the record activity.");

            // Setting the flag before stopping tells onActivityResult and onResume that this
            // screen paused the stream and should resume it after recording.
            PlayFragment.playStreamAutomaticallyOnReturn = true;

            this.streamPlayerService.streamStop();

            Toast toast = Toast.makeText(
                    this.activity,
                    this.getString(R.string.recordStreamPaused),
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        // Sends the talking point's id, topic, button text and start and end times as epoch
        // milliseconds. Both times are dereferenced, so the active event must have both set.
        Intent intent = new Intent(this.activity, RecordActivity.class);
        intent.putExtra("com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_ID", this.evtTalkingPoint.id);
        intent.putExtra("com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_TOPIC", this.evtTalkingPoint.topic);
        intent.putExtra("com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_BUTTON_TEXT", this.evtTalkingPoint.buttonText);
        intent.putExtra("com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_START_TIME", this.evtTalkingPoint.startTime.getTime());
        intent.putExtra("com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_END_TIME", this.evtTalkingPoint.endTime.getTime());

        // Uses MainActivity's request code, which onActivityResult checks before reading the
        // returned talking point.
        this.startActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_CODE_SHOW_RECORD_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult requestCode=[%d] resultCode=[%d]", requestCode, resultCode);
        // Only the record request code is handled. The result code is not checked, so the returned
        // intent alone decides what happens.
        if (requestCode == MainActivity.ACTIVITY_REQUEST_CODE_SHOW_RECORD_ACTIVITY) {
            LogUtil.d(TAG, "Activity result received for the Record Activity.");

            if (data != null) {
                // The returned intent is read as a TalkingPointEvent. hasResponded decides between
                // hiding it for good and showing it again.
                TalkingPointEvent newStatus = new TalkingPointEvent(data);

                if (newStatus.hasResponded) {
                    // Disable the talking point because the user has already responded.
                    this.disableTalkingPoint(true);
                } else {
                    // User cancelled, re-enable the talking point.
                    this.enableTalkingPointEvent(newStatus);
                }
            } else {
                // No data came back, for example when recording was left without a result. The
                // active talking point is shown again unchanged, unless it was dismissed.
                this.enableTalkingPointEvent();
            }

            // Resume the stream now that we are returning from the record activity
            if (PlayFragment.playStreamAutomaticallyOnReturn) {
                // The flag is cleared before playing, so a later onResume does not run this resume
                // step a second time.
                PlayFragment.playStreamAutomaticallyOnReturn = false;
                if (this.streamPlayerService != null && !this.streamPlayerService.isPlaying()) {
                    this.retrieveNowPlayingFromApi();
                    // The now-playing request runs in the background while playback starts right
                    // away, without waiting for the request to finish.
                    this.streamPlayerService.streamPlay();
                }
            }
        }
    }

    /**
     * Preforms a request to the API to retrieve the currently playing song, followed by the
     * show information.
     */
    public void retrieveNowPlayingFromApi() {
        // Every outcome goes on to the show request. Any result other than success sets the
        // current song info to null, so the UI falls back to show information.
        CurrentPlayingSongRetriever.getCurrentPlayingSongInformationAsync(new CurrentPlayingSongRequestCallback() {
            @Override
            public void onSuccessful(@NonNull CurrentPLayingSongInfo currentPLayingSongInfo) {
                LogUtil.d(TAG, "Received the current playing song from the API. currentPlayingSongInfo=[%s]", currentPLayingSongInfo);
                // A successful result goes through the application's song event handler rather
                // than being stored here, so the handler decides how the UI is updated.
                StreamApplication.getApplication().getCurrentPlayingSongEventHandler().process(currentPLayingSongInfo);

                retrieveShowInformationFromApi();
            }

            @Override
            public void onNoContent() {
                LogUtil.d(TAG, "Request to get the NowPlaying event from the API returned no song is playing.");

                StreamApplication.setCurrentSongInfo(null);

                retrieveShowInformationFromApi();
            }

            @Override
            public void onFailed() {
                LogUtil.e(TAG, "Request to get the NowPlayingEvent from the API failed.");

                StreamApplication.setCurrentSongInfo(null);

                retrieveShowInformationFromApi();
            }

            @Override
            public void onAborted() {
                LogUtil.d(TAG, "Request to get the current NowPlayingEvent from the API was aborted.");

                StreamApplication.setCurrentSongInfo(null);

                retrieveShowInformationFromApi();
            }
        });
    }

    /**
     * Preforms a request to the API to retrieve the information on the current radio show to be playing.
     * This is the fallback option if there is no now playing event found in the API.
     */
    private void retrieveShowInformationFromApi() {
        // A non-null container goes to the application's show event handler. A null container
        // leaves the current show info as it is. Failure or abort sets the show info to null.
        ShowRetriever.getShowInformationAsync(new ShowRequestCallback() {
            @Override
            public void onSuccessful(ShowEventContainer showEventContainer) {
                LogUtil.d(TAG, "Received the Show information from the API. %s", showEventContainer);

                if (showEventContainer != null) {

                    // perform the processing of the show event that has been received,
                    // this will update the ui etc.
                    StreamApplication.getApplication()
                            .getShowEventHandler()
                            .process(showEventContainer);
                }
            }

            @Override
            public void onFailed() {
                LogUtil.e(TAG, "Request to get the Show information from the API failed");
                StreamApplication.setCurrentShowInfo(null);
            }

            @Override
            public void onAborted() {
                LogUtil.d(TAG, "Request to get the current Show information from the API was aborted.");
                StreamApplication.setCurrentShowInfo(null);
            }
        });
    }

    private void setupWeatherImageOnClickListener() {
        // Loads the icon immediately, then opens WeatherWebActivity on tap.
        setWeatherIcon();
        imageWeather.setOnClickListener(v -> startActivity(new Intent(getActivity(), WeatherWebActivity.class)));
    }

    private void setupStationToggleImageOnClickListener() {
        // The toggle is hidden and made unclickable. showStationToggle reverses both.
        if (imageStationToggle != null) {
            imageStationToggle.setClickable(false);
            imageStationToggle.setVisibility(View.INVISIBLE);
            imageStationToggle.setVisibility(View.GONE);
        }
    }

    private void onStationToggleClicked(View view) {
        // Passes true, so the stream switches to the other station instead of re-applying the
        // current one.
        setCurrentStreamDependencies(true);
    }

    private void showStationToggle() {
        // Undoes the hiding done in setupStationToggleImageOnClickListener.
        imageStationToggle.setVisibility(View.VISIBLE);
        imageStationToggle.setClickable(true);
    }

    /**
     * Configure dependent variables that are used conjointly with the GOLD/ECR switch functionality
     */
    private void setCurrentStreamDependencies(boolean isToggleClick) {
        // A null last-played value counts as the default stream, "ECR".
        String last = CommonUtils.getLastPlayed();
        if (last == null) {
            last = "ECR";
        }

        int icon = 0, backgroundColor = 0;
        String url = null, title = null;
        // A case-insensitive "gold" match means the gold stream was last played, and the two if
        // blocks are exclusive, so exactly one sets the values. With last "ECR" and a toggle, the
        // result is the gold URL, the gold app name, the gold toolbar colour and icon_ecr_default.
        // Without a toggle, it is the ECR URL, "Welcome to" plus the app name, the default colour
        // and icon_ecr_gold.
        if (!last.toLowerCase().contains("gold")) {
            icon = isToggleClick ? R.drawable.icon_ecr_default : R.drawable.icon_ecr_gold;
            url = isToggleClick ? getString(R.string.stream_url_gold) : getString(R.string.stream_url_ecr);
            title = isToggleClick ? getString(R.string.app_name_gold) : "Welcome to " + getString(R.string.app_name);
            backgroundColor = isToggleClick ? R.color.toolbarBackgroundColourGold : R.color.toolbarBackgroundColour;
        }

        if (last.toLowerCase().contains("gold")) {
            icon = isToggleClick ? R.drawable.icon_ecr_gold : R.drawable.icon_ecr_default;
            url = isToggleClick ? getString(R.string.stream_url_ecr) : getString(R.string.stream_url_gold);
            title = isToggleClick ? "Welcome to " + getString(R.string.app_name) : getString(R.string.app_name_gold);
            backgroundColor = isToggleClick ? R.color.toolbarBackgroundColour : R.color.toolbarBackgroundColourGold;
        }

        if (imageStationToggle != null)
            imageStationToggle.setImageResource(icon);

        // Saving the chosen URL as last played means the next call reads the station just
        // selected. A second toggle therefore switches back.
        CommonUtils.logLastPlayed(url, this.getContext());

        // Switching stations: both quality URLs are set to the same stream, any preroll is
        // released, the stream stops, and the action bar and parent tabs take the new title and
        // colour. One second later handlePlayPause finds the stream stopped and starts it, and
        // song and show info are fetched again.
        if (isToggleClick) {
            streamPlayerService.setStreamUrlHigh(url);
            streamPlayerService.setStreamUrlLow(url);
            this.clearAudioPlayer();
            streamPlayerService.streamStop();
            StreamApplication.MEDIA_MARK_PLAYER_ID = "YOUR_MEDIA_MARK_PLAYER_ID";
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                Objects.requireNonNull(mainActivity.getSupportActionBar()).setTitle(title);
                Objects.requireNonNull(mainActivity.getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(getResources().getColor(backgroundColor)));

                // getParentFragment is cast to MainFragment, so this fragment must be hosted
                // inside a MainFragment.
                MainFragment mainFragment = (MainFragment) getParentFragment();
                mainFragment.setTabColor(backgroundColor);
                mainFragment.setUpTabIcons();
            }

            new Handler().postDelayed(() -> {
                // The stream was stopped above, so this runs handlePlayPause's not-playing branch,
                // which starts the new URL immediately.
                this.handlePlayPause();
                CurrentPlayingSongRetriever.loopGetCurrentPlayingSong();
                retrieveShowInformationFromApi();
            }, 1 * 1000);

        }
    }

    private void setupPlayPauseImageOnClickListener() {
        // Every tap goes through handlePlayPause, which handles debouncing and the ad player.
        this.imagePlayPause.setOnClickListener(v -> handlePlayPause());
    }

    /**
     * Two paths, split on whether the stream service is playing. When it is not playing, any
     * player held in CommonService is stopped, reset and released, and the stream is started right
     * away, without the debounce below. When it is playing, any pending ad player is released
     * first, and then the debounced state switch runs. Without a service connection the tap only
     * reaches the debounced path, which logs it.
     */
    private void handlePlayPause() {
        if (this.streamPlayerService != null && !streamPlayerService.isPlaying()) {
            // CommonService keeps a shared static player. It is stopped, reset and released here.
            // The finally block nulls the reference even if one of those calls throws.
            if (CommonService.player != null) {
                try {
                    CommonService.player.stop();
                    CommonService.player.reset();
                    CommonService.player.release();
                    CommonService.player = null;
                } catch (Exception e) {
                    LogUtil.e(TAG, String.valueOf(e));
                } finally {
                    CommonService.player = null;
                }
            }

            // This check follows the shared player teardown and reads the service state again. In
            // this branch the service was not playing when checked above, so normally the else
            // path runs: the stream starts with the pause icons shown, or the start's result shows
            // why it could not.
            if (streamPlayerService.isPlaying()) {
                streamPlayerService.streamStop();
                this.imagePlayPause.setImageResource(R.drawable.play_play);
                MainFragment.updatePlayIcon(R.drawable.play);
            } else {
                CommandResult commandResult = streamPlayerService.streamPlay();
                // A refusal because of wifi-only mode gets its own message. Any other non-success
                // result gets the generic could-not-play message.
                if (commandResult == CommandResult.Success) {
                    this.imagePlayPause.setImageResource(R.drawable.play_pause);
                    MainFragment.updatePlayIcon(R.drawable.pause);
                } else {
                    Toast.makeText(
                            this.activity,
                            this.getString(commandResult == CommandResult.WifiOnly ? R.string.playCouldNotPlayWifiOnly : R.string.playCouldNotPlay),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }

            return;
        }
        // Any preroll is released before the debounce check, so even a tap that the debounce
        // ignores stops the ad.
        this.clearAudioPlayer();
        // debounce multiple clicks, so only do processing if its a click that is >750ms since
        // last click.
        long currentClickTime = SystemClock.elapsedRealtime();
        // lastPlayTap changes only on accepted taps. With taps at 10,000 ms and 10,500 ms of
        // elapsed time, the gap of 500 is not above 750, so the second tap is ignored; a tap at
        // 10,800 ms gives 800 and is handled.
        if ((currentClickTime - this.lastPlayTap) > 750) {
            lastPlayTap = SystemClock.elapsedRealtime();

            if (this.streamPlayerService != null) {
                // Playing stops the stream, Buffering and Paused do nothing, and any other state
                // starts it. Since the not-playing case returned above, this switch is reached
                // only while the service reports playing, or without a service.
                switch (this.streamPlayerService.getState()) {
                    case Playing:
                        // take the animation off now
                        setTextViewMarquee(false);

                        if (streamPlayerService.isPlaying()) {
                            streamPlayerService.streamStop();
                        }

                        break;

                    case Buffering:
                        break;

                    case Paused:
                        break;

                    default:
                        setTextViewMarquee(false); // otherwise UI not updated if song change whilst playing

                        CommandResult commandResultPlay = streamPlayerService.streamPlay();
                        LogUtil.d(TAG, "Result from attempting to start the stream: result=[%s]", commandResultPlay);

                        // Success has no case, so no toast is shown. Only Failure and WifiOnly
                        // produce a message.
                        switch (commandResultPlay) {
                            case Failure:
                                Toast.makeText(
                                        this.activity,
                                        this.getString(R.string.playCouldNotPlay),
                                        Toast.LENGTH_SHORT
                                ).show();
                                break;
                            case WifiOnly:
                                Toast.makeText(
                                        this.activity,
                                        this.getString(R.string.playCouldNotPlayWifiOnly),
                                        Toast.LENGTH_SHORT
                                ).show();
                                break;
                        }
                        break;
                }
            } else {
                LogUtil.w(TAG, "Not bound to service, play command ignored!");
            }
        }
    }

    /**
     * Starts the animation to show the like and dislike buttons or hide them.
     */
    public void animateLikeAndDislikeButtons(final boolean toShow, @Nullable final Animation.AnimationListener listener) {

        // Computes how far the like button must move so its centre reaches the middle of the
        // screen. Like slides from that offset and dislike from its negative, so both appear to
        // come from the centre. Example: width 1080 gives distTo 540; a like button at x 100, 120
        // px wide, gives 540 - 100 - 60 = 380. The integer divisions drop fractions. Only the
        // dislike animation gets the listener, so callers see one start and one end.
        if (this.getActivity() != null) {
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            float distTo = size.x / 2;
            int[] loc = new int[2];
            this.imgLike.getLocationOnScreen(loc);
            float xtravel = distTo - loc[0] - (this.imgLike.getMeasuredWidth() / 2);

            animateLikeView(this.imgLike, toShow, xtravel);
            animateLikeView(this.imgDislike, toShow, -xtravel, listener);

            // The flag changes as soon as the animation starts, not when it ends. Callers that
            // check it see the target state during the slide. Without an activity nothing happens
            // and the flag keeps its old value.
            likeDislikeButtonsAreVisible = toShow;
        }
    }

    /**
     * Shows the large like or dislike image and re-enables the other button once it has faded out.
     */
    private void showLikeOrDislike(int resId, boolean isLike) {
        // Both buttons are disabled while the large image shows. The talking point hides at once
        // and the show name fades out, so the vote image has the space to itself.
        this.toggleLikeDislikeButtonsEnabledState(false);
        this.imagePlayLikeDislike.setImageResource(resId);
        UIUtil.fadeViewIn(this.imagePlayLikeDislike);
        this.hideTalkingPointNotification(0);
        UIUtil.fadeViewOut(this.txtShowName, 0);
        // Once the large image has faded, the talking point reappears unless it is missing or
        // dismissed, the show name fades back in, and only the opposite button is enabled again.
        UIUtil.fadeViewOut(this.imagePlayLikeDislike, 1000, new FadeOutAnimationCompletedCallback() {
            @Override
            public void onCompleted() {
                PlayFragment.this.enableTalkingPointEvent();
                UIUtil.fadeViewIn(PlayFragment.this.txtShowName);
                // Enable the like or dislike button that was disabled.
                if (isLike) {
                    PlayFragment.this.imgDislike.setEnabled(true);
                } else {
                    PlayFragment.this.imgLike.setEnabled(true);
                }
            }
        });
    }

    private void enableTalkingPointEvent() {
        // Re-applies the active event. When it is null, the talking point is disabled instead.
        enableTalkingPointEvent(this.evtTalkingPoint);
    }

    /**
     * Configures the given talking point to be enabled.
     * @param evtTalkingPoint The talking point event that contains all the details.
     */
    private void enableTalkingPointEvent(final TalkingPointEvent evtTalkingPoint) {

        // Stores the event and sets its topic and button text even when it was dismissed. The
        // notification fades in and the action button is enabled only for events the user has not
        // dismissed. Since a dismissed event still becomes the active one, a matching ENDING
        // broadcast can still clear it.
        LogUtil.d(TAG, "Enabling talking point: %s", evtTalkingPoint);

        if (evtTalkingPoint == null) {
            LogUtil.d(TAG, "Talking point is null, disabling.");
            this.disableTalkingPoint();
            return;
        }

        this.evtTalkingPoint = evtTalkingPoint;

        this.txtTopic.setText(this.evtTalkingPoint.topic);
        this.btnTalkingPointAction.setText(this.evtTalkingPoint.buttonText);

        // Only enable the talking point if it has not been dismissed by the user.
        if (!evtTalkingPoint.hasDismissed) {
            LogUtil.d(TAG, "Talking point has not been dismissed. Enabling it.");

            UIUtil.fadeViewIn(this.controlNotification);
            this.btnTalkingPointAction.setEnabled(true);

        } else {
            LogUtil.d(TAG, "Talking point has been dismissed. Not enabling it.");
        }
    }

    /**
     * Fades out the talking point notification.
     */
    private void hideTalkingPointNotification() {
        // Fades out with UIUtil's default timing. The overload below passes an explicit delay.
        UIUtil.fadeViewOut(this.controlNotification);
    }

    private void hideTalkingPointNotification(int delay) {
        // Called with 0 by showLikeOrDislike, so the notification is hidden while the large vote
        // image shows.
        UIUtil.fadeViewOut(this.controlNotification, delay);
    }

    private void disableTalkingPoint() {
        // Non-forced, so the notification fades only while its button is still enabled.
        this.disableTalkingPoint(false);
    }

    /**
     * Disables the Talking Point functionality and hides the relevant controls after a Talking Point
     * has finished or after the start time etc... but only if the button is enabled.
     */
    private void disableTalkingPoint(boolean forceHide) {
        // The fade happens only when forced or while the button is enabled. A button disabled by a
        // tap on the action, during login or recording, makes a non-forced call just clear the
        // state. onActivityResult forces it after a response so the notification does go away. The
        // event is always cleared and the button always disabled.
        if (forceHide || this.btnTalkingPointAction.isEnabled()) {
            this.hideTalkingPointNotification();
        }

        this.btnTalkingPointAction.setEnabled(false);
        this.evtTalkingPoint = null;
    }

    /**
     * Updates the user interface controls, based on whether or not the stream is playing or not.
     *
     * @param streamState The current state that will be used to set the state of the controls on the UI.
     */
    private void toggleViewForPlayerState(final StreamState streamState) {
        // Without a bound service, state updates are dropped.
        if (streamPlayerService == null) {
            return; // nothing to do
        }

        // Read before posting, because the service listener overwrites lastKnownStreamState right
        // after calling this. The runnable can then compare the new state with the state before
        // the change.
        final StreamState stateBeforeSchedulingUiUpdate = this.lastKnownStreamState;

        // we wrap the UI state change here as the listeners can get called from any thread and
        // UI actions can only be performed on the UI thread
        Activity activity = getActivity();
        // The listener can call from any thread, so view work moves to the UI thread. A finishing
        // or missing activity skips the update entirely.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LogUtil.d(TAG, "Updating UI controls. current=[%s] previousState=[%s]", streamState, stateBeforeSchedulingUiUpdate);

                    @DrawableRes int iconResId;
                    switch (streamState) {
                        case Playing:
                            // Reaching Playing releases any preroll player, so an ad prepared in
                            // the background cannot start over the live stream.
                            clearAudioPlayer();

                            if (txtNowPlaying != null) {
                                txtNowPlaying.setText(R.string.playNowPlaying);
                            }

                            // If not previously playing or in buffering mode then animate the like/dislike
                            // buttons back into view.
                            if (stateBeforeSchedulingUiUpdate != StreamState.Buffering &&
                                    stateBeforeSchedulingUiUpdate != StreamState.Playing) {

                                if (StreamApplication.getCurrentSongInfo() != null) {
                                    animateLikeAndDislikeButtons(true, animationListener);
                                } else {
                                    setTextViewMarquee(true);
                                    LogUtil.d(TAG, "Will not animate the like/dislike buttons into being visible because no song is playing");
                                }
                            }

                            // move the colour ring around at a fixed rate
                            rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setDuration(ROTATE_ANIMATION_DURATION);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            imgColourRing.startAnimation(rotateAnimation);

                            iconResId = R.drawable.play_pause;

                            MainFragment.updatePlayIcon(R.drawable.pause);
                            break;
                        case Paused:
                            // Shows the paused label. The ring's rotation is stopped inside the
                            // same txtNowPlaying null check.
                            if (txtNowPlaying != null) {
                                txtNowPlaying.setText(R.string.playPaused);
                                imgColourRing.clearAnimation();
                                imgColourRing.setAnimation(null);
                            }

                            // Hiding without a listener keeps the marquee stopped, because nothing
                            // restarts it at the end of the animation.
                            if (likeDislikeButtonsAreVisible) {
                                setTextViewMarquee(false);
                                animateLikeAndDislikeButtons(false, null);
                            }

                            MainFragment.updatePlayIcon(R.drawable.play);
                            iconResId = R.drawable.play_play;
                            break;
                        case Buffering:
                            // Coming from Paused or no earlier state, buffering already shows the
                            // like buttons when a song is known. Coming from Playing, the buttons
                            // are left as they are.
                            if (stateBeforeSchedulingUiUpdate == StreamState.Paused ||
                                    stateBeforeSchedulingUiUpdate == null) {

                                if (StreamApplication.getCurrentSongInfo() != null) {
                                    animateLikeAndDislikeButtons(true, animationListener);
                                } else {
                                    setTextViewMarquee(true);
                                    LogUtil.d(TAG, "Will not animate the like/dislike buttons into being visible because no song is playing");
                                }
                            }

                            MainFragment.updatePlayIcon(R.drawable.play_buffering);

                            iconResId = R.drawable.play_buffering;
                            break;
                        default:
                            // The switch handles Playing, Paused and Buffering. Any other state
                            // throws on the UI thread.
                            throw new IllegalStateException("Unknown state");
                    }

                    // While buffering, the play button spins via animateButton. In every other
                    // state its spinning animation is removed.
                    imagePlayPause.setImageResource(iconResId);
                    if (streamState == StreamState.Buffering) {
                        MainFragment.updatePlayIcon(R.drawable.play_buffering);
                        animateButton();
                    } else {
                        imagePlayPause.setAnimation(null);
                    }
                }
            });
        }
    }

    private void setAnimationBack(int resId) {
        // Sets the icon and starts the play button spinning. Used while the preroll ad loads.
        imagePlayPause.setImageResource(resId);
        animateButton();
    }

    private void animateButton(){
        // The colour ring stops before the play button spins, so only one rotating element is on
        // screen.
        imgColourRing.clearAnimation();
        imgColourRing.setAnimation(null);
        // This local RotateAnimation is separate from the rotateAnimation field. It turns the play
        // button 360 to 0 degrees, counter-clockwise, every 2000 ms, repeating forever.
        RotateAnimation rotateAnimation = new RotateAnimation(360,0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(ROTATE_ANIMATION_DURATION);
        imagePlayPause.startAnimation(rotateAnimation);
    }

    private void setTextViewMarquee(boolean isSelected){
        // selecting the text views starts their marquee scrolling, deselecting stops it
        txtShowName.setSelected(isSelected);
        // The artist and title lines are selected or deselected together with the show name.
        textArtist.setSelected(isSelected);
        textSongTitle.setSelected(isSelected);
    }

    /**
     * Reconfigures the text views given the current show and song information held by the
     * {@link StreamApplication}. The update is posted to the main thread.
     */
    public void reconfigureTextViews() {

        // Both values are read on the calling thread, which may be the Timer thread, and the view
        // changes are posted to the main looper. With a song, its artist and title fill the two
        // lines. With no song but a show, those lines hold the show name and summary. With
        // neither, only the show-name line is hidden and the rest is left. Text is set only when
        // non-empty and different, so the 5-second refresh does not rewrite unchanged views.
        final CurrentShowInfo currentShowInfo = StreamApplication.getCurrentShowInfo();
        final CurrentPLayingSongInfo currentPLayingSongInfo = StreamApplication.getCurrentSongInfo();

        LogUtil.v(TAG, "Reconfiguring text views based on current state song=[%s] show=[%s]", currentPLayingSongInfo, currentShowInfo);

        new Handler(Looper.getMainLooper()).post(() -> {

            if (null != currentShowInfo) {
                // Records the show actually displayed, separate from the latest show info fetched.
                StreamApplication.displayedShowInfo = currentShowInfo;

                String showName = currentShowInfo.getShowName();
                // An empty show name never replaces the current text.
                if (!TextUtils.isEmpty(showName) && !showName.equals(txtShowName.getText())) {
                    txtShowName.setText(showName);
                }
            }

            boolean isShowingSong = currentPLayingSongInfo != null;

            // Only show the show name line when a song is playing.
            txtShowName.setVisibility(!isShowingSong ? View.INVISIBLE : View.VISIBLE);
            if (isShowingSong) {

                String currArtist = currentPLayingSongInfo.artist;
                // Records the song being displayed whenever one is known.
                StreamApplication.displayedSongInfo = currentPLayingSongInfo;
                if (!TextUtils.isEmpty(currArtist) && !currArtist.equals(textArtist.getText())) {
                    textArtist.setText(currArtist);
                }

                String currTitle = currentPLayingSongInfo.title;
                if (!TextUtils.isEmpty(currTitle) && !currTitle.equals(textSongTitle.getText())) {
                    textSongTitle.setText(currTitle);

                    String showName = (currentShowInfo != null ? currentShowInfo.getShowName() : "");
                    // Runs only when the title changes, so MainFragment gets one update per new
                    // song, not one per refresh. For artist "X" and title "Y" it receives "X - Y",
                    // plus the show name or an empty string.
                    MainFragment.updateCurrentSongView(currentPLayingSongInfo.albumArtMedium, currArtist + " - " + currTitle, showName);
                }
            } else if (currentShowInfo != null) {
                // With no song, the displayed song is cleared and the show becomes what is
                // displayed.
                StreamApplication.displayedSongInfo = null;
                StreamApplication.displayedShowInfo = currentShowInfo;

                String currArtist = currentShowInfo.getShowName();
                if (!TextUtils.isEmpty(currArtist) && !currArtist.equals(textArtist.getText())) {
                    // MainFragment is updated when the show name changes here, and again below if
                    // the summary also changes.
                    MainFragment.updateCurrentShowView(currentShowInfo.getShowImageUrl(), currentShowInfo.getShowName(), currentShowInfo.getShowSummary());
                    textArtist.setText(currArtist);
                }

                String currTitle = currentShowInfo.getShowSummary();
                if (!TextUtils.isEmpty(currTitle) && !currTitle.equals(textSongTitle.getText())) {
                    MainFragment.updateCurrentShowView(currentShowInfo.getShowImageUrl(), currentShowInfo.getShowName(), currentShowInfo.getShowSummary());
                    // The summary takes the title line.
                    textSongTitle.setText(currTitle);
                }
            }
        });
    }

    /**
     * {@link StreamPlayerServiceListener} implementation which will control what is displayed to the
     * user, such as the play or pause image on the button.
     */
    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onStreamPlayerStateChanged(final StreamState newState) {
            // The view update runs with the previous state captured before lastKnownStreamState is
            // overwritten on the next line. Swapping these two steps would break the
            // previous-state checks that decide the button animations.
            LogUtil.d(TAG, "StreamPlayerStateChanged. newState=[%s]", newState);

            // toggle the buttons
            toggleViewForPlayerState(newState);
            // Written after the update is scheduled, so the broadcast receiver's Playing and
            // Buffering checks see the newest state from here on.
            lastKnownStreamState = newState;
        }

        @Override
        public void onServiceTermination() {
            // Termination is only logged. The fields are cleared in onServiceDisconnected, not
            // here.
            LogUtil.d(TAG, "onServiceTermination");
        }

        @Override
        public void onStreamPlayerServiceAnomaly(Throwable throwable) {
        }

        @Override
        public void onVolumeChanged(final int newVolume) {
            // we don't do anything when the volume is changed here
        }

        @Override
        public void onMute() {
            // we don't do anything when the stream is muted here
        }

        @Override
        public void onUnMute() {
            // we don't do anything when the stream is un-muted here
        }

        // Used only when custom event handling is off and the metadata has a song. The song info
        // is built from the stream's track and artist, then a NOW_PLAYING broadcast is sent, which
        // this fragment's receiver turns into UI updates. The info is stored before broadcasting,
        // because the receiver reads the stored info.
        @Override
        public void onSongChanged(Song newSong, boolean successForegroundStart) {
            if(!StreamApplication.getIsCustomEventHandlingEnabled() && newSong!=null) {
                LogUtil.d(TAG, "onSongChanged. track=[%s] artist=[%s]", newSong.track, newSong.artist);

                StreamApplication.setCurrentSongInfo(new CurrentPLayingSongInfo(
                        newSong.track,
                        newSong.artist,
                        null,
                        null));

                LogUtil.d(TAG, "Building intent to update the ui with the now song and artist from the stream meta. action=[%s] artist=[%s] title=[%s] ", "com.renravio.stream.ui.ACTION_UPDATE_NOW_PLAYING", newSong.artist , newSong.track);

                // Build the intent that will be used to update the ui with the artist and title of the song.
                Intent intent = new Intent("com.renravio.stream.ui.ACTION_UPDATE_NOW_PLAYING");
                intent.putExtra("com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST", newSong.artist);
                intent.putExtra("com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_TITLE", newSong.track);

                // Send the intent off to the PlayFragment so it can update the song and artist.
                LogUtil.d(TAG, "Sending intent.");
                // Sent through the application-wide LocalBroadcastManager, the same instance the
                // receiver is registered with.
                LocalBroadcastManager.getInstance(StreamApplication.getApplication()).sendBroadcast(intent);
            }
        }

        @Override
        public void onPlayerException(Throwable throwable) {
            // Player errors are recorded in Crashlytics and logged. The UI changes only through
            // the state callbacks.
            FirebaseCrashlytics.getInstance().recordException(throwable);
            LogUtil.e(TAG, "Error in playing the stream", throwable);
        }
    };

    /**
     * {@link ServiceConnection} object which routes the state of events between this Fragment and
     * the service itself.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is used as the service monitor. serviceMonitor.getService(activity) gives
            // the service used for commands.
            serviceMonitor = (StreamPlayerServiceMonitor) service;

            streamPlayerService = (CustomStreamPlayerService) serviceMonitor.getService(activity);
            LogUtil.v(TAG, "Binding PlayFragment to StreamPlayerService");
            // see if the user prefers to only play the stream when on WifiOnly
            if (activity != null && streamPlayerService != null) {
                boolean playOnlyOverWifi = PreferenceUtils.isOnlyPlayOverWifi(activity);
                LogUtil.d(TAG, "isOnlyPlayOverWifi state: %s", playOnlyOverWifi);
                streamPlayerService.setWifiOnlyMode(playOnlyOverWifi);
            }

            // attach our UI listener
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "PlayFragment's StreamPlayerServiceListener has been added");

            // Make sure we're in the correct state.
            toggleViewForPlayerState(streamPlayerService.getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected only runs when the service process dies, not on unbindService.
            // Fields are cleared so later code takes the "not bound" paths; the binding stays
            // until doUnbind.
            streamPlayerService = null;
            serviceMonitor = null;
            LogUtil.v(TAG, "Application unbound from StreamPlayerService");
        }
    };

    /**
     * Listens for animation events so that event updates can be made
     * in relation to the animation.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // The marquee stops while the buttons slide, then restarts in onAnimationEnd for both
            // the show and hide animations.
            setTextViewMarquee(false); // stop the marqueeing while the like/dislike buttons are being shown
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setTextViewMarquee(true);
        }
    };

    @Override
    public void onAdLoaded(AdLoader adLoader, Bundle ad) {
        // A loaded ad goes straight to playback. The stream starts later, from onCompletion or
        // onError.
        this.playAudioAd(ad);
    }

    @Override
    public void onAdLoadingError(AdLoader adLoader, int errorCode) {
        // A load error, including no ad being available, re-enables the button, releases any
        // player and starts the stream, so users always reach the live stream. The error code is
        // not used.
        imagePlayPause.setEnabled(true);
        this.clearAudioPlayer();
        this.startServices();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // An impression is tracked only when the ad finishes playing, using the bundle saved in
        // playAudioAd. Then the stream starts.
        Ad.trackImpression(this.ad);
        this.clearAudioPlayer();
        this.startServices();
    }

    private void clearAudioPlayer() {
        // Safe to call repeatedly: after release the field is null, and later calls do nothing.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A playback error releases the player and starts the stream, so a broken ad never blocks
        // live audio.
        this.clearAudioPlayer();
        this.startServices();
        return false;
    }


    /**
     * Attached to the alpha part of each like and dislike animation. The static
     * isLikeDislikeAnimationHappening flag is shared by both buttons, so it is set when either
     * fade starts and cleared when either ends; the click handlers check it to ignore taps
     * mid-animation.
     */
    public static class PlayAnimationListener implements Animation.AnimationListener {

        private boolean mShow;
        private View mView;

        public PlayAnimationListener(View view, boolean show) {
            // Captures the direction and the target view, so the visibility applied at the end
            // matches the direction that was animated.
            mShow = show;
            mView = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            isLikeDislikeAnimationHappening = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // no implementation
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE after hiding takes the buttons out of the layout and stops them from being
            // tapped. VISIBLE after showing keeps them on screen once the animation transform
            // ends.
            mView.setVisibility(mShow ? View.VISIBLE : View.GONE);
            isLikeDislikeAnimationHappening = false;
        }
    }

    /**
     * Consent is stored in CommonUtils local storage as the text "true". When present, the
     * companion ad view is set up directly. Otherwise a non-cancelable dialog explains that
     * location data is collected for location-based adverts while the app is in use. Allow stores
     * consent and sets up the view; Reject exits the app and finishes the activity. Since this
     * runs from onCreateView, the dialog returns on each view creation until the user accepts.
     */
    private void oblenoComplianceAlert(OblenoCompanionView companionView) {
        // localStorageGet is called twice, once for the null check and once for the comparison.
        if (CommonUtils.localStorageGet("oblenoComplianceAlert") != null &&
                CommonUtils.localStorageGet("oblenoComplianceAlert").equals(String.valueOf(true))) {
            //setup obleno
            setUpObleNoCompanionView(companionView);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Please Note:");
            builder.setMessage("This app collects location data that is sent to 'sonar.obleno.com', to deliver proper location based adverts, ONLY when the app is in use.");
            builder.setPositiveButton("Allow", (dialog, which) -> {
                Toast.makeText(activity, "Thank you", Toast.LENGTH_SHORT).show();
                // Storing "true" makes later view creations skip the dialog and set up the
                // companion view directly.
                CommonUtils.localStorageAdd("oblenoComplianceAlert", String.valueOf(true));
                //setup obleno
                setUpObleNoCompanionView(companionView);
            });
            builder.setNegativeButton("Reject", (dialog, which) -> {
                // Rejecting closes the app: exit cleanup runs, then the host activity finishes.
                CommonUtils.onExitApp(activity);
                activity.finish();
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

}
