// Stands in for the live radio stream servers (live.radio.example, live.stream-host.example): every URL answers
// with an endless generated 16-bit PCM WAV stream (a 440 Hz tone), whatever its extension.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class LiveStream {
    private static final int RATE = 44100, CHANNELS = 2, DATA_SIZE = 0x7FFFFF00;

    static void register() {
        StandInServer.route("live.radio.example", "/", LiveStream::stream);
        StandInServer.route("live.stream-host.example", "/", LiveStream::stream);
    }

    private static void stream(HttpExchange exchange) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(DATA_SIZE + 36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) CHANNELS).putInt(RATE).putInt(RATE * CHANNELS * 2)
                .putShort((short) (CHANNELS * 2)).putShort((short) 16).put("data".getBytes()).putInt(DATA_SIZE);
        // One second of the tone: 440 whole periods, so it repeats seamlessly.
        ByteBuffer second = ByteBuffer.allocate(RATE * CHANNELS * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            for (int c = 0; c < CHANNELS; c++) second.putShort(sample);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        // Ends when the client disconnects: the server closes the connection on the IOException, quietly.
        OutputStream out = exchange.getResponseBody();
        out.write(header.array());
        while (true) out.write(second.array());
    }
}
