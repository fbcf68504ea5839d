// The host's audio output, as Android's does it: a Robolectric shadow of AudioTrack that plays what is written at the
// track's sample rate on the host's clock while the track plays, holds it while the track is paused or stopped, and
// takes no more than the track's buffer holds (a write takes what fits). Named in robolectric.properties.
package com.miretix.jacarandafm;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack
{
    @RealObject
    private AudioTrack track;
    /**
     * written and played count frames since the last flush, and played never passes written; clock
     * is the uptime in ms of the last look.
     */
    private long written, played, clock;

    /** Plays the frames that the host's clock has moved on by since the last look, while the track plays. */
    private void playOn()
    {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
        {
            // At 44100 Hz, 20 ms adds 882 frames, capped at what has been written, so the head
            // never runs ahead of the data.
            played = Math.min(written, played + (now - clock) * track.getSampleRate() / 1000);
        }
        // The clock moves on in every state, so time spent paused or stopped is never played
        // later.
        clock = now;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition()
    {
        playOn();
        return (int) played;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking)
    {
        playOn();
        int frameSize = track.getFormat().getFrameSizeInBytes();
        // Free room is the buffer less the unplayed frames. With a 4096-frame buffer, 1000 frames
        // unplayed and 4-byte frames, a 16000-byte write takes 3096 frames, 12384 bytes.
        long frames = Math.min(size / frameSize, track.getBufferSizeInFrames() - (written - played));
        written += frames;
        return (int) frames * frameSize;
    }

    @Implementation
    protected void native_start()
    {
        // Brings played up to this moment, so the time before the play state changes is counted
        // under the old state.
        playOn();
    }

    @Implementation
    protected void native_pause()
    {
        playOn();
    }

    @Implementation
    protected void native_stop()
    {
        playOn();
    }

    @Implementation
    @Override
    protected void flush()
    {
        super.flush();
        // A flush drops what was unplayed and puts the head back at 0.
        written = 0;
        played = 0;
    }
}
