package stubs.server;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveStreamTest {

    @Test
    public void streamUrlAnswersWithWav() throws Exception {
        StandInServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://live.radio.example/ecrlow.aac").openConnection();
        byte[] header = new byte[12];
        new DataInputStream(connection.getInputStream()).readFully(header);
        connection.disconnect();
        assertEquals("audio/wav", connection.getContentType());
        assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
    }
}
