// Stands in for the microphone, a device the host does not have: a Robolectric shadow of MediaRecorder that, when
// stopped, writes what was recorded to the output file (8 kHz 16-bit mono PCM WAV, a tone as long as the
// recording ran on the host's clock) and tells the host's MediaPlayer how long it is. Stopped with nothing
// recorded it throws RuntimeException, as Android's MediaRecorder does.
package com.miretix.jacarandafm;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder
{
    private static final int RATE = 8000;
    /**
     * Uptime in ms at start; stop measures the recording from it.
     */
    private long started;

    @Implementation
    @Override
    protected void start()
    {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop()
    {
        super.stop();
        int millis = (int) (SystemClock.uptimeMillis() - started);
        // A stop with no host-clock time since start has recorded nothing.
        if (millis <= 0)
        {
            throw new RuntimeException("stop failed: no audio was recorded");
        }
        // 1500 ms gives 12000 samples, 24000 data bytes and a 24044-byte file.
        int samples = RATE * millis / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file less 8 bytes. Then come a 16-byte fmt chunk, PCM (1), one
        // channel, the rate, 2 bytes a sample per second, block align 2 and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
        {
            // A 440 Hz tone at amplitude 8000, well inside the 16-bit range.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath()))
        {
            out.write(wav.array());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        // Registers the file with the recording's length and no preparation delay, so a
        // MediaPlayer given this file reports that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }
}
