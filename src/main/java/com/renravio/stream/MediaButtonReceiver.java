/*
 * Turns system broadcasts into action intents for the service class returned by
 * StreamPlayerService.getStreamPlayerServiceClass(). Media keys, noisy-audio events and Bluetooth
 * link drops become play, pause or attenuate commands. Connectivity changes carry the network
 * state name, and hardware volume changes carry the new level. Each handled branch builds a fresh
 * intent and calls startService, so the receiver keeps no state between broadcasts.
 */
package com.renravio.stream;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    private static final String TAG = "MediaButtonReceiver";

    /**
     * <p>Forwards media button, connectivity, noisy audio, volume and Bluetooth broadcasts to the stream player service.
     * {@link KeyEvent#KEYCODE_MEDIA_PLAY_PAUSE} key events send the Utils.ACTION_PLAYPAUSE action to the service.
     * </p>
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_MEDIA_BUTTON: {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the key-up half of each press is acted on, so one press sends one command
                // instead of two; a missing key event is ignored.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {

                            Log.v(TAG, String.format("MediaButtonIntent: ACTION_MEDIA_BUTTON - play/pause toggle [%s]", intent));

                            sendIntent(context, Utils.ACTION_PLAYPAUSE);
                        }
                        break;
                        // Stop is sent as ACTION_PAUSE, the same action as the pause key, so no
                        // separate stop command reaches the service from this receiver.
                        case KeyEvent.KEYCODE_MEDIA_STOP: {

                            Log.v(TAG, String.format("MediaButtonIntent: KEYCODE_MEDIA_STOP - stop: [%s]", intent));

                            sendIntent(context, Utils.ACTION_PAUSE);
                        }
                        break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY: {

                            Log.v(TAG, String.format("MediaButtonIntent: KEYCODE_MEDIA_PLAY - play: [%s]", intent));

                            sendIntent(context, Utils.ACTION_PLAY);
                        }
                        break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE: {

                            Log.v(TAG, String.format("MediaButtonIntent: KEYCODE_MEDIA_PAUSE - pause: [%s]", intent));

                            sendIntent(context, Utils.ACTION_PAUSE);
                        }
                        break;
                        default:
                            Log.w(TAG, String.format("MediaButtonIntent: unhandled! - [%s]", intent));
                            break;
                    }
                }
            }
            break;
            case ConnectivityManager.CONNECTIVITY_ACTION: {

                // The State enum name of this NetworkInfo, such as CONNECTED or DISCONNECTED, goes
                // to the service as a plain string under EXTRA_STATE with ACTION_CHANGE_STREAM.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.i(TAG, String.format("Connectivity update detected: %s", networkInfo));

                Intent streamPlayerServiceIntent = new Intent(context, StreamPlayerService.getStreamPlayerServiceClass());
                streamPlayerServiceIntent.putExtra(Utils.EXTRA_STATE, networkInfo.getState().name());
                streamPlayerServiceIntent.setAction(Utils.ACTION_CHANGE_STREAM);

                context.startService(streamPlayerServiceIntent);
            }
            break;
            // Fires when audio output is about to move to the device speaker, for example when
            // headphones are unplugged; the service is asked to attenuate rather than pause.
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:

                sendIntent(context, Utils.ACTION_ATTENUATE);

                break;
            // This platform broadcast has no public constant, so the action and both extra keys
            // are written out as literal strings.
            case "android.media.VOLUME_CHANGED_ACTION": {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("android.media.EXTRA_VOLUME_STREAM_VALUE")
                        && extras.containsKey("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE")) {
                    int currentLevelVolume = extras.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");
                    int previousLevelVolume = extras.getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE");

                    // A broadcast can arrive with an unchanged level: a change from 7 to 7 sends
                    // nothing, while a change from 7 to 8 sends 8 under EXTRA_VOLUME.
                    if (previousLevelVolume != currentLevelVolume) {
                        Intent serviceIntent = new Intent(context, StreamPlayerService.getStreamPlayerServiceClass());
                        serviceIntent.setAction(Utils.ACTION_VOLUME_HARDWARE);
                        serviceIntent.putExtra(Utils.EXTRA_VOLUME, currentLevelVolume);
                        // startService throws IllegalStateException when the app may not start a
                        // service in its current state, for example from the background on newer
                        // Android versions; this volume update is then dropped.
                        try {
                            context.startService(serviceIntent);
                        }catch(IllegalStateException isex){
                            //Ignored when the service cannot be started from the current state
                        }
                    }
                } else {
                    /**
                     * Reports the extras of a volume changed broadcast that lacks the expected volume values
                     */
                    StringBuffer sb = new StringBuffer();
                    // Uses the same key and value layout as Utils.bundleInfoToString, with its own
                    // text for missing extras; the result is logged and also sent to the service
                    // under EXTRA_INFORMATION with ACTION_ANOMOLY.
                    if(extras != null){
                        for(String key : extras.keySet()){
                            sb.append("Key: [").append(key).append("] Value: [").append(extras.get(key)).append("] \n");
                        }
                    } else {
                        sb.append("No extras!");
                    }

                    Log.w(TAG, sb.toString());

                    Intent serviceIntent = new Intent(context, StreamPlayerService.getStreamPlayerServiceClass());
                    serviceIntent.setAction(Utils.ACTION_ANOMOLY);
                    serviceIntent.putExtra(Utils.EXTRA_INFORMATION, sb.toString());
                    context.startService(serviceIntent);
                }
            }
            break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:

                //Used for detecting only for logging purposes
                Log.v(TAG, String.format("BlueToothIntent: ACL_CONNECTED: [%s]", intent));

                break;
            // A requested and a completed Bluetooth link drop share one pause command, and no
            // check is made on which device disconnected.
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                Log.v(TAG, String.format("BlueToothIntent: [%s]", intent));
                sendIntent(context, Utils.ACTION_PAUSE);
                break;
            default:
                Log.v(TAG, String.format("unhandled intent: [%s]", intent));
        }
    }

    /**
     * Builds an intent with only an action and no extras, for the branches that have no payload to
     * send.
     */
    private void sendIntent(Context context, String customIntentAction) {
        Intent streamPlayerServiceIntent = new Intent(context, StreamPlayerService.getStreamPlayerServiceClass());
        streamPlayerServiceIntent.setAction(customIntentAction);
        context.startService(streamPlayerServiceIntent);
    }
}
