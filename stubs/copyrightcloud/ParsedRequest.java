/*
 * Stand-in for the copyright-cloud server, written for running and testing
 * the app on this machine. Reads one request: the query string, an urlencoded
 * body and multipart text fields are merged into one parameter map; multipart
 * file parts keep their bytes and file name.
 */
package copyrightcloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ParsedRequest {

    /** An uploaded file part of a multipart body. */
    static class FilePart {
        final String filename;
        final byte[] bytes;

        FilePart(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))");

    final String path;
    final String token;
    final Map<String, String> params = new HashMap<String, String>();
    final Map<String, FilePart> files = new HashMap<String, FilePart>();

    /** @throws IllegalArgumentException when a multipart body is malformed */
    ParsedRequest(HttpExchange exchange) throws IOException {
        // Tolerate "a//b" and a trailing slash from careless URL joining.
        String p = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        String t = exchange.getRequestHeaders().getFirst("User_Token");
        token = t == null ? null : t.trim();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery());

        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(type);
            if (!m.find()) throw new IllegalArgumentException("multipart body without boundary");
            parseMultipart(body, m.group(1) != null ? m.group(1) : m.group(2));
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** A text parameter, trimmed; null when absent. */
    String param(String name) {
        String v = params.get(name);
        return v == null ? null : v.trim();
    }

    boolean isEmpty(String name) {
        String v = param(name);
        return v == null || v.isEmpty();
    }

    private void parseUrlEncoded(String s) throws UnsupportedEncodingException {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new IllegalArgumentException("multipart body without delimiter");
        pos += delimiter.length;
        // After each delimiter: "--" ends the body, otherwise CRLF, headers, blank line, content.
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, blankLine, pos);
            int contentEnd = headersEnd < 0 ? -1 : indexOf(body, partEnd, headersEnd + 4);
            if (contentEnd < 0) throw new IllegalArgumentException("malformed multipart part");
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            byte[] content = new byte[contentEnd - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            addPart(headers, content);
            pos = contentEnd + partEnd.length;
        }
    }

    private void addPart(String headers, byte[] content) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0 || !line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) continue;
            String disposition = line.substring(colon + 1).trim();
            String name = attribute(NAME, disposition);
            String filename = attribute(FILENAME, disposition);
            if (name == null) {
                return;
            } else if (filename != null) {
                // Keep only the last path segment of the client's file name.
                String base = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                files.put(name, new FilePart(base, content));
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(Pattern pattern, String disposition) {
        Matcher m = pattern.matcher(disposition);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2).trim();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
