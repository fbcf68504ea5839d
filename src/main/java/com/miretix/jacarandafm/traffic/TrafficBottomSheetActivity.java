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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
    private static final String TAG = "TrafficBottomSheetActivity";
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final Pattern TIME_PATTERN = Pattern.compile("\\b((0?[1-9]|1[012])([:.][0-5][0-9])?(\\s?[ap]m)|([01]?[0-9]|2[0-3])([:.][0-5][0-9]))\\b");

    private CustomBottomSheetBehavior customBottomSheetBehavior;
    private String trafficItemUrl;
    private MediaPlayer mediaPlayer;
    private ProgressCircle playPauseButton;
    private TextView swipeUpTextView;
    private MapView mapView;
    private GoogleMap map;

    private boolean serviceBound = false;
    private StreamPlayerServiceMonitor serviceMonitor = null;
    private CustomStreamPlayerService streamPlayerService;

    private final StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onServiceTermination() {
            // The service is about to be killed, so this screen closes.
            finish();
        }

        @Override
        public void onStreamPlayerStateChanged(StreamState state) {
        }

        @Override
        public void onSongChanged(Song song, boolean hasChanged) {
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
        public void onPlayerException(Throwable throwable) {
        }

        @Override
        public void onStreamPlayerServiceAnomaly(Throwable throwable) {
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMonitor = (StreamPlayerServiceMonitor) service;
            serviceBound = true;
            streamPlayerService = (CustomStreamPlayerService) serviceMonitor.getService(TrafficBottomSheetActivity.this);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_bottom_sheet);

        playPauseButton = (ProgressCircle) findViewById(R.id.rewindItemPlayStop);
        swipeUpTextView = (TextView) findViewById(R.id.swipe_up_text);
        customBottomSheetBehavior = (CustomBottomSheetBehavior) CustomBottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The title shows the last time named in the bulletin's publication date.
            Matcher matcher = TIME_PATTERN.matcher(extras.getString(PlayFragment.KEY_TRAFFIC_PUB_DATE));
            while (matcher.find()) {
                ((TextView) findViewById(R.id.traffic_report_title)).setText(getString(R.string.traffic_report_title, matcher.group(1)));
            }
            trafficItemUrl = extras.getString(PlayFragment.KEY_TRAFFIC_URL);
        }

        bindService(new Intent(this, CustomStreamPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        playPauseButton.setOnClickListener(v -> onPlayPauseClicked());

        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Expanded once laid out, so the sheet slides up from its starting state.
        new Handler().postDelayed(() -> customBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 100);

        findViewById(R.id.touch_outside).setOnClickListener(view -> {
            if (customBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                customBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        customBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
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
     * Plays or pauses the bulletin; the live stream is stopped while it plays and started again when it ends.
     */
    private void onPlayPauseClicked() {
        if (streamPlayerService != null && streamPlayerService.isPlaying()) {
            streamPlayerService.streamStop();
        }

        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("title", "Latest Traffic Report");
        AnalyticsUtil.localyticsEvent("DidPlayRewindItem", attributes);

        if (playPauseButton.isAnimationInProgress()) {
            return;
        }

        if (mediaPlayer == null) {
            prepareMediaPlayer(trafficItemUrl);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (playPauseButton.isPlaying()) {
                animateIconTransition();
            }
            playPauseButton.pausePlayingAnimation();
        } else {
            if (!playPauseButton.isPlaying()) {
                animateIconTransition();
            }
            startPlaying();
        }
    }

    private void prepareMediaPlayer(String recordingUrl) {
        destroyMediaPlayer();
        mediaPlayer = new MediaPlayer();

        try {
            // The query string, if any, is not part of the audio's address.
            int queryStart = recordingUrl.indexOf('?');
            String streamUrl = queryStart >= 0 ? recordingUrl.substring(0, queryStart) : recordingUrl;
            LogUtil.d(TAG, "Preparing media player for url: %s", streamUrl);

            mediaPlayer.setDataSource(this, Uri.parse(streamUrl));
            playPauseButton.startLoadingAnimation();
            mediaPlayer.setOnPreparedListener(mp -> {
                playPauseButton.stopLoadingAnimation();
                startPlaying();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                LogUtil.e(TAG, "mediaplayer ERROR: what = " + what + ", extra = " + extra);
                playPauseButton.stopLoadingAnimation();
                playPauseButton.startIconFadeOutFadeInAnimation(R.drawable.play_play_small);
                return true;
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                animateIconTransition();
                playPauseButton.stopPlayingAnimation();
                playPauseButton.setSweepAngle(0);
                playPauseButton.invalidate();
                LogUtil.d(TAG, "Traffic bulletin playback has completed.");

                if (streamPlayerService != null && !streamPlayerService.isPlaying()) {
                    streamPlayerService.streamPlay();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            LogUtil.e(TAG, "Failed to initialize the MediaPlayer", e);
        }
    }

    private void destroyMediaPlayer() {
        if (mediaPlayer != null) {
            playPauseButton.stopPlayingAnimation();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startPlaying() {
        mediaPlayer.start();

        // A paused bulletin resumes its progress; a new one starts it over its whole duration.
        if (playPauseButton.getCurrentPlayTime() > 0) {
            playPauseButton.resumePlayingAnimation();
        } else {
            playPauseButton.setSweepAngle(0);
            if (!playPauseButton.isPlaying()) {
                animateIconTransition();
            }
            playPauseButton.startPlayingAnimation(mediaPlayer.getDuration());
        }
    }

    private void animateIconTransition() {
        playPauseButton.startIconFadeOutFadeInAnimation(playPauseButton.isPlaying() ? R.drawable.play_play_small : R.drawable.play_pause_small);
    }

    private void setStatusBarDim(boolean dim) {
        getWindow().setStatusBarColor(dim ? Color.TRANSPARENT : ContextCompat.getColor(this, R.color.traffic_header_status_bg));
    }

    @Override
    public void onBackPressed() {
        // Hiding the sheet releases the player and finishes the activity.
        customBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showTrafficAroundUser();
        } else {
            ActivityCompat.requestPermissions(this, PermissionUtils.PERMISSION_ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && map != null) {
            showTrafficAroundUser();
        }
    }

    /**
     * Shows the traffic layer and, when the device knows where it is, zooms to a 5 km circle around the user.
     */
    @SuppressWarnings("MissingPermission")
    private void showTrafficAroundUser() {
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setTrafficEnabled(true);

        Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(userLatLng).zoom(14f).build()));
            map.addCircle(new CircleOptions().center(userLatLng).radius(5000).strokeColor(Color.argb(100, 0, 0, 0)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyMediaPlayer();
        mapView.onDestroy();
        if (serviceBound) {
            serviceBound = false;
            serviceMonitor.removeListener(streamPlayerServiceListener);
            unbindService(serviceConnection);
        }
    }
}
