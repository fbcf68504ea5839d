package com.miretix.jacarandafm.traffic;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.miretix.jacarandafm.CustomStreamPlayerService;
import com.miretix.jacarandafm.PlayFragment;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.custom.view.ProgressCircle;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PermissionUtils;
import com.miretix.jacarandafm.util.UIUtil;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The traffic sheet on devices with Google Play services: the latest traffic bulletin with its audio, over a Google
 * map of the traffic around the user. {@link HuaweiTrafficBottomSheetActivity} is the same sheet with Huawei's map.
 */
public class TrafficBottomSheetActivity extends AppCompatActivity implements OnMapReadyCallback {


    private static final String TAG = TrafficBottomSheetActivity.class.getSimpleName();

    private CustomBottomSheetBehavior customBottomSheetBehavior;
    private String trafficItemUrl;
    private MediaPlayer mediaPlayer;
    private ProgressCircle playPauseButton;
    private TextView swipeUpTextView;

    private boolean serviceBound = false;
    private StreamPlayerServiceMonitor serviceMonitor = null;
    private StreamPlayerServiceListener streamPlayerServiceListener;
    private CustomStreamPlayerService streamPlayerService;

    private MapView mMapView;
    private GoogleMap mMap;

    private boolean mLocationPermissionGranted;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    public TrafficBottomSheetActivity() {

        streamPlayerServiceListener = new StreamPlayerServiceListener() {

            //Listener for the StreamPlayerService. The methods in this class are called whenever the StreamPlayerService changes state

            @Override
            public void onStreamPlayerStateChanged(StreamState state) {
            }

            @Override
            public void onSongChanged(Song song, boolean successForegroundStart) {
            }

            @Override
            public void onServiceTermination() {
                //Service is about to be killed, close this screen
                finish();
            }

            @Override
            public void onMute() {
            }

            @Override
            public void onUnMute() {
            }

            @Override
            public void onVolumeChanged(int volume) {
            }

            @Override
            public void onPlayerException(Throwable thr) {
            }

            @Override
            public void onStreamPlayerServiceAnomaly(Throwable thr) {
            }
        };
    }

    //Object that handles binding and unbinding to the stream player service
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMonitor = (StreamPlayerServiceMonitor) service;
            serviceBound = true;
            streamPlayerService =  (CustomStreamPlayerService) serviceMonitor.getService(TrafficBottomSheetActivity.this);

            LogUtil.v(TAG, "Binding TrafficBottomSheetActivity to StreamPlayerService");
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "TrafficBottomSheetActivity's StreamPlayerServiceListener has been added");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            serviceMonitor = null;
            LogUtil.v(TAG, "TrafficBottomSheetActivity Unbound from StreamPlayerService");
        }
    };

    protected synchronized void doUnbind() {
        if (serviceBound) {
            serviceBound = false;
            serviceMonitor.removeListener(streamPlayerServiceListener);
            unbindService(serviceConnection);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyMediaPlayer();
        mMapView.onDestroy();
        doUnbind();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_traffic_bottom_sheet);

        //Play button for traffic report audio
        playPauseButton = findViewById(R.id.rewindItemPlayStop);
        swipeUpTextView = findViewById(R.id.swipe_up_text);

        customBottomSheetBehavior = (CustomBottomSheetBehavior) CustomBottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

        TextView trafficReport = findViewById(R.id.traffic_report_title);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String stringDate = extras.getString(PlayFragment.KEY_TRAFFIC_PUB_DATE);
            // The same time pattern as the Huawei sheet's: the title shows the last time named in the bulletin's
            // publication date.
            Pattern p = Pattern.compile("\\b((0?[1-9]|1[012])([:.][0-5][0-9])?(\\s?[ap]m)|([01]?[0-9]|2[0-3])([:.][0-5][0-9]))\\b");
            Matcher m = p.matcher(stringDate);
            while(m.find()){
                if (m.group(1)!=null){
                    String pubDateString = m.group(1);

                    trafficReport.setText(
                            String.format(getString(R.string.traffic_report_title), pubDateString));
                }
            }

            trafficItemUrl = extras.getString(PlayFragment.KEY_TRAFFIC_URL);
        }

        LogUtil.d(TAG, "Binding to StreamPlayerService from onCreateView");
        //Kick off the stream player service binding process
        Intent bindIntent = new Intent(this, CustomStreamPlayerService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        //Create an onclick event to switch between playing and pausing from the audio player
        playPauseButton.setOnClickListener(v -> {

            // The live stream is stopped while the bulletin plays; it is started again on completion.
            if (streamPlayerService != null) {
                //Check if there is a stream playing
                if (streamPlayerService.isPlaying()) {
                    streamPlayerService.streamStop();
                }
            }

            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("title", "Latest Traffic Report");
            AnalyticsUtil.localyticsEvent("DidPlayRewindItem", attributes);

            //If the animation is playing don't allow further input
            if (playPauseButton != null &&
                    playPauseButton.isAnimationInProgress()){
                return;
            }

            if (mediaPlayer != null) {
                //If the media player is playing and pause view is showing
                // invert the views and pause the track,
                // and vice versa

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();

                    if (playPauseButton.isPlaying()) {
                        animateIconTransition(playPauseButton);
                    }

                    playPauseButton.pausePlayingAnimation();
                } else {
                    if (!playPauseButton.isPlaying()) {
                        animateIconTransition(playPauseButton);

                    }

                    startPlaying();
                }
            } else {
                //If the media player has yet to be initialized, set it up and start playing
                prepareMediaPlayer(trafficItemUrl);
            }
        });

        //Google Map
        mMapView = findViewById(R.id.mapView);
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        mMapView.onCreate(mapViewBundle);
        mMapView.getMapAsync(this);

        final Handler handler = new Handler();
        // Expanded once laid out, so the sheet slides up from its starting state.
        handler.postDelayed(() -> customBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 100);

        findViewById(R.id.touch_outside).setOnClickListener(view -> {
            if (customBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                customBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        customBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch(newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                    case BottomSheetBehavior.STATE_SETTLING:
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        destroyMediaPlayer();
                        finish();
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        setStatusBarDim(false);
                        UIUtil.fadeViewOut(swipeUpTextView);
                        break;
                    default:
                        setStatusBarDim(true);
                        UIUtil.fadeViewIn(swipeUpTextView);
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * This method is used to set up the mediaPlayer that is used to play the traffic bulletin
     *
     */
    private void prepareMediaPlayer(String recordingUrl){
        destroyMediaPlayer();
        mediaPlayer = new MediaPlayer();

        try {
            //Strip the query string, if there is one
            int queryStart = recordingUrl.indexOf('?');
            String streamURL = queryStart >= 0 ? recordingUrl.substring(0, queryStart) : recordingUrl;

            LogUtil.d(TAG, "Preparing media player for url: %s", streamURL);

            mediaPlayer.setDataSource(this, Uri.parse(streamURL));

            //Starts the loading animation on the playPauseButton
            playPauseButton.startLoadingAnimation();

            //Starts playback once the media player has been prepared
            mediaPlayer.setOnPreparedListener(mp -> {
                LogUtil.d(TAG, "MediaPlayer prepare has completed.");

                //Stops the progress animation
                playPauseButton.stopLoadingAnimation();

                startPlaying();
            });

            //If there is a problem connecting to the media player or the media player server
            //stop the loading animation and start the error animation
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                LogUtil.e(TAG,  "mediaplayer ERROR: what = " + what + ", extra = " + extra);
                playPauseButton.stopLoadingAnimation();
                playPauseButton.startIconFadeOutFadeInAnimation(R.drawable.play_play_small);
                // The errored player is released, so the next tap prepares the bulletin again.
                destroyMediaPlayer();
                return true;
            });

            //Prepares the media player asynchronously and alerts the listener on prepared
            mediaPlayer.prepareAsync();

            //Fire the onComplete listener when the mediaplayer reaches the end of the bulletin
            mediaPlayer.setOnCompletionListener(mp -> {

                //Switch the icon and reset the animation for the playpause button
                animateIconTransition(playPauseButton);
                playPauseButton.stopPlayingAnimation();
                playPauseButton.setSweepAngle(0);
                playPauseButton.invalidate();


                LogUtil.d(TAG,  "Traffic bulletin playback has completed.");

                //Return the service to playing mode
                if (streamPlayerService != null) {
                    if (!streamPlayerService.isPlaying()) {
                        streamPlayerService.streamPlay();
                    }
                }
            });
        } catch (IOException thr) {
            LogUtil.e(TAG, "Failed to initialize the MediaPlayer", thr);
        }
    }

    private void destroyMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                playPauseButton.stopPlayingAnimation();
                LogUtil.d(TAG,  "Releasing media player.");
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch(Exception ignored){

        }
    }

    private void startPlaying() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();

                // A paused bulletin resumes its progress; a new one starts it over its whole duration.
                if (playPauseButton.getCurrentPlayTime() > 0) {
                    playPauseButton.resumePlayingAnimation();
                } else {
                    playPauseButton.setSweepAngle(0);

                    if (!playPauseButton.isPlaying()) {
                        animateIconTransition(playPauseButton);
                    }

                    playPauseButton.startPlayingAnimation(mediaPlayer.getDuration());
                }
            }
        } catch (IllegalStateException ex) {
            LogUtil.e(TAG,  "Error when trying to start playing the media file.", ex);
        }
    }

    private void animateIconTransition(ProgressCircle playPauseButton){
        //Flip the view from playing to pause

        playPauseButton.startIconFadeOutFadeInAnimation(
                playPauseButton.isPlaying() ?
                        R.drawable.play_play_small :
                        R.drawable.play_pause_small);
    }

    @Override
    public void onBackPressed() {
        // Hiding the sheet releases the player and finishes the activity.
        customBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void setStatusBarDim(boolean hidden) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(hidden ?
                    Color.TRANSPARENT : ContextCompat.getColor(this, R.color.traffic_header_status_bg)
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State, including the map's, is saved only once the map is ready.
        if (mMap != null) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Google's map turns the location layer on only with the permission, which updateLocationUI checks.
        updateLocationUI();
        getDeviceLocation();
    }

    @SuppressWarnings("MissingPermission")
    private void getDeviceLocation() {
        /*
         * Get permission
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    PermissionUtils.PERMISSION_ACCESS_FINE_LOCATION,
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
        if (mLocationPermissionGranted) {
            /*
             * Get the last known location of the device (Android's location service: Google's fused location client
             * is not used), which may be null when a location is not available.
             */
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                LatLng mCurrentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate zoomCamera = CameraUpdateFactory.newCameraPosition(new
                        CameraPosition.Builder().target(mCurrentLocationLatLng).zoom(14f).build());
                mMap.animateCamera(zoomCamera);

                mMap.addCircle(new CircleOptions()
                        .center(mCurrentLocationLatLng)
                        .radius(5000)
                        .strokeColor(Color.argb(100, 0, 0, 0)));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    updateLocationUI();
                    getDeviceLocation();
                }
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private void updateLocationUI() {
        if (mMap == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.setTrafficEnabled(true);
        } else {
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setTrafficEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }



}
