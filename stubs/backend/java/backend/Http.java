package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP plumbing of the backend stand-in: reads a request's query, form-encoded or multipart body
 * (loopj RequestParams), and writes replies, including the JSON envelopes the app reads.
 */
public final class Http {

    private Http() {
    }

    /** A file part of a multipart request. */
    public static final class Upload {
        public final String fileName;
        public final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public static final class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();

        Request(String path) {
            this.path = path;
        }

        /** The parameter's value, or "" when it was not sent. */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public boolean has(String name) {
            return params.containsKey(name);
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static Request read(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
        Request request = new Request(URLDecoder.decode(path, StandardCharsets.UTF_8));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type, request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    static void write(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The payment WebView posts its body without URL-encoding, so undecodable values stay raw. */
    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Request request) {
        String boundary = contentType.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart >= body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2;
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerAttribute(headers, "name");
            String fileName = headerAttribute(headers, "filename");
            if (name != null && fileName != null) {
                request.files.put(name, new Upload(fileName, data));
            } else if (name != null) {
                request.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerAttribute(String headers, String attribute) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- Replies ----

    static Reply json(JSONObject body) {
        return new Reply(200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String page) {
        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    static Reply notFound() {
        return new Reply(404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** {"result":"success","message":...,"data":...}; data may be an object or an array. */
    static JSONObject ok(String message, Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("result", "success").put("message", message);
        return data == null ? reply : reply.put("data", data);
    }

    /** A refusal the app shows by its top-level message. It carries no "error" key. */
    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("result", "failure").put("message", message);
    }

    /** The error envelope: "error" plus data.result and data.msg, as the upload calls read it. */
    static JSONObject error(String result, String message) throws JSONException {
        return new JSONObject().put("result", "failure").put("error", result).put("message", message)
                .put("data", new JSONObject().put("result", result).put("msg", message));
    }

    /** The session-timeout reply every call that carries c/k gets when the pair is unknown. */
    static JSONObject timeout() throws JSONException {
        return error("timeout", "Your session has expired. Please sign in again.");
    }
}
