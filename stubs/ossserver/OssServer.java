// A stand-in for the Aliyun OSS server, which can't be had: a small HTTP server on 127.0.0.1 that stores the body of
// each PUT under "<bucket>/<object>" (path-style, as the OSS SDK addresses an IP endpoint), answers with the ETag,
// request id and CRC-64 headers OSS sends, and refuses with an OSS error document a request signed with another
// access key id. OssUploader is pointed at it through the system property app.oss.endpoint = getEndpoint().
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OssServer {
    private static final long CRC64_ECMA_POLY = 0xC96C5795D7870F42L;

    private final String accessKeyId;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private HttpServer server;

    public OssServer(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored objects, keyed by "<bucket>/<object>". */
    public Map<String, byte[]> getObjects() {
        return objects;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().add("x-oss-request-id", requestId);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"PUT".equals(exchange.getRequestMethod())) {
            sendError(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.", requestId);
        } else if (authorization == null || !authorization.startsWith("OSS " + accessKeyId + ":")) {
            sendError(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist.", requestId);
        } else {
            byte[] body = readAll(exchange.getRequestBody());
            objects.put(exchange.getRequestURI().getPath().substring(1), body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5Hex(body) + "\"");
            exchange.getResponseHeaders().add("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
            exchange.sendResponseHeaders(200, -1);
        }
        exchange.close();
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-64/ECMA-182 as OSS reports it (reflected, initial and final value all ones). */
    private static long crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ CRC64_ECMA_POLY : crc >>> 1;
            }
        }
        return ~crc;
    }
}
