// Stands in for the image and audio files the other stand-ins' answers point at (www.radio-station.example):
// /images/<name>.png is a generated 64x64 PNG in one colour drawn from its name; /audio/<name>.wav a generated
// 16-bit PCM WAV tone of AUDIO_SECONDS: WAV, because the host (Robolectric) has no AAC or MP3 decoder and plays PCM.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

final class Media {
    static final int AUDIO_SECONDS = 10;
    private static final int RATE = 8000;
    private static final String BASE = "https://www.radio-station.example";

    static void register() {
        StandInServer.route("www.radio-station.example", "/images/", Media::image);
        StandInServer.route("www.radio-station.example", "/audio/", Media::audio);
    }

    static String imageUrl(String name) {
        return BASE + "/images/" + name + ".png";
    }

    static String audioUrl(String name) {
        return BASE + "/audio/" + name + ".wav";
    }

    private static void image(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(exchange.getRequestURI().getPath().hashCode()));
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(exchange, 200, "image/png", png.toByteArray());
    }

    /** A mono tone whose pitch (300 to 800 Hz) comes from the file's name. */
    private static void audio(HttpExchange exchange) throws IOException {
        int samples = RATE * AUDIO_SECONDS, pitch = 300 + Math.floorMod(exchange.getRequestURI().getPath().hashCode(), 500);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / RATE)));
        StandInServer.send(exchange, 200, "audio/wav", wav.array());
    }
}
