// Stands in for the app's real server (not available here): one HTTP request as the stand-in
// reads it: path, query string, form body (application/x-www-form-urlencoded) and multipart parts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** A multipart part. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    final String method;
    /** The path without its leading "/", e.g. "api/user/info". */
    final String path;
    final String loginId;
    final Map<String, String> query;
    final Map<String, String> form = new HashMap<>();
    final Map<String, Part> parts = new HashMap<>();

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        String rawPath = exchange.getRequestURI().getRawPath();
        path = decode(rawPath.startsWith("/") ? rawPath.substring(1) : rawPath);
        loginId = exchange.getRequestHeaders().getFirst("X-Login-Id");
        query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
        } else if (type != null && type.toLowerCase().startsWith("multipart/")) {
            String boundary = boundaryOf(type);
            if (boundary != null) {
                parseMultipart(body, boundary);
            }
        }
    }

    /** A form field, else a query parameter, else null. */
    String param(String name) {
        String value = form.get(name);
        return value != null ? value : query.get(name);
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after a delimiter closes the body.
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                return;
            }
            start += 2;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) {
                return;
            }
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) {
                return;
            }
            Part part = new Part();
            for (String header : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = header.substring(0, colon).trim().toLowerCase();
                String value = header.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    part.name = group(NAME, value);
                    part.filename = group(FILENAME, value);
                } else if (key.equals("content-type")) {
                    part.contentType = value;
                }
            }
            part.data = Arrays.copyOfRange(body, dataStart, dataEnd);
            if (part.name != null) {
                if (part.filename == null) {
                    form.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
                parts.put(part.name, part);
            }
            pos = dataEnd + 2;
        }
    }

    private static String group(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> parseUrlEncoded(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decodeForm(key), decodeForm(value));
        }
        return map;
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Path segments: "%xx" decoded, "+" kept. */
    private static String decode(String s) {
        return decodeForm(s.replace("+", "%2B"));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
