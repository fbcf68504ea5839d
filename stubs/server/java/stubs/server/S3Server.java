// Stands in for Amazon S3 (https://s3.amazonaws.com/, path-style, as the config's s3Url names it): PUT
// /<bucket>/<key> stores the object in the config's bucket (BUCKET; any other request: 404) and answers with the
// body's MD5 as its ETag, which the AWS SDK checks against what it sent. Signatures are not checked.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class S3Server {
    public static final String URL = "https://s3.amazonaws.com/", BUCKET = "jacarandafm-recordings";
    /** Stored objects by "bucket/key". */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("s3.amazonaws.com", "/", S3Server::put);
    }

    private static void put(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (!exchange.getRequestMethod().equals("PUT") || !path.startsWith(BUCKET + "/")) {
            StandInServer.reply(exchange, 404, null);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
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
