/*
 * Opens stream URLs by writing an HTTP/1.0 GET over a plain socket and reading the reply by hand,
 * accepting an ICY or HTTP status of 200. connect() sends the request, checks the status line,
 * then reads and drops header lines up to the blank one, so getInputStream hands back a stream
 * whose next byte is audio.
 */
package com.renravio.stream.player.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * Opens icy:// (SHOUTcast) stream URLs. Such servers answer "ICY 200 OK" in place of an HTTP
 * status line, which the platform's HTTP client rejects, so the request is made over a socket.
 */
public class IcyUrlStreamHandler extends URLStreamHandler {

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new IcyUrlConnection(url);
    }

    private static class IcyUrlConnection extends URLConnection {
        private Socket socket;
        private InputStream inputStream;

        IcyUrlConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            // getInputStream calls connect on every use; this return keeps later calls on the same
            // socket and stream.
            if (connected) {
                return;
            }
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            socket = new Socket();
            socket.connect(new InetSocketAddress(url.getHost(), port), getConnectTimeout());
            socket.setSoTimeout(getReadTimeout());

            // An empty path becomes "/"; getFile keeps any query, so /live?x=1 is sent as is. Each
            // request property value goes on its own header line.
            StringBuilder request = new StringBuilder("GET ").append(url.getFile().isEmpty() ? "/" : url.getFile())
                    .append(" HTTP/1.0\r\nHost: ").append(url.getHost()).append("\r\n");
            for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
                for (String value : property.getValue()) {
                    request.append(property.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            OutputStream out = socket.getOutputStream();
            // The blank line ends the headers; ISO-8859-1 writes one byte per char.
            out.write(request.append("\r\n").toString().getBytes("ISO-8859-1"));
            out.flush();

            inputStream = new BufferedInputStream(socket.getInputStream());
            // "ICY 200 OK" or "HTTP/1.x 200 OK"
            String[] status = readLine().split(" ", 3);
            // The split limit of 3 keeps the reason phrase whole: "ICY 200 OK" gives [ICY, 200,
            // OK], while "HTTP/1.1 302 Found" fails the code check and closes the socket.
            if (status.length < 2 || !(status[0].equals("ICY") || status[0].startsWith("HTTP/")) || !status[1].equals("200")) {
                socket.close();
                throw new IOException("Stream server refused " + url + ": " + String.join(" ", status));
            }
            // The headers are skipped; the audio follows the empty line.
            while (!readLine().isEmpty()) {
            }
            // Set only after the headers are consumed, so a failed connect leaves it false and a
            // later call opens a new socket.
            connected = true;
        }

        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            // Reads bytes one at a time as Latin-1 chars and drops CR, so both CRLF and a bare LF
            // end a line.
            while ((c = inputStream.read()) != '\n') {
                if (c == -1) {
                    throw new IOException("Stream server closed the connection during the headers");
                }
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return inputStream;
        }
    }
}
