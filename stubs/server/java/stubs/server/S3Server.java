// Stands in for Amazon S3 (https://s3.amazonaws.com/, path-style, as the config's s3Url names it): PUT
// /<bucket>/<key> stores the object in the config's bucket (BUCKET; any other request: 404) and answers with the
// body's MD5 as its ETag, which the AWS SDK checks against what it sent. Signatures are not checked.
// A test may stall each PUT, as a stalled network does, until it opens the latch `hold`, when the connection drops
// unanswered; or set `refuse` to answer each PUT with S3's 403 AccessDenied error.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public final class S3Server {
    public static final String URL = "https://s3.amazonaws.com/", BUCKET = "jacarandafm-recordings";
    /** Stored objects by "bucket/key". */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** When set, each PUT waits until it is counted down, then its connection drops unanswered. */
    public static volatile CountDownLatch hold;
    /** When true, each PUT is refused with 403 AccessDenied. */
    public static volatile boolean refuse;

    static void register() {
        StandInServer.route("s3.amazonaws.com", "/", S3Server::put);
    }

    private static void put(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        // Only PUT is served here; S3 would answer a GET with the stored object.
        if (!exchange.getRequestMethod().equals("PUT") || !path.startsWith(BUCKET + "/")) {
            StandInServer.reply(exchange, 404, null);
            return;
        }
        // A Content-MD5 header is not checked; S3 answers 400 BadDigest when it mismatches.
        byte[] body = exchange.getRequestBody().readAllBytes();
        CountDownLatch latch = hold;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close(); // no answer sent: the connection drops
            return;
        }
        if (refuse) {
            byte[] error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(403, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
            return;
        }
        objects.put(path, body);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            exchange.getResponseHeaders().set("ETag", String.format("\"%032x\"", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
