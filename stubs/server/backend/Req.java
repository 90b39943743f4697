/*
 * Backend stand-in (test scope): one incoming request of the travel app's backend replacement.
 * Replaces the real server's request parsing. Query string, JSON body, form body (PHP-style
 * nested keys such as quantities[2] or passengers[0][ticket_id]) and multipart parts are merged
 * into one parameter object, because the app sends the same parameters in all of these ways.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Req {

    final String method;
    final String path;
    final String host;
    final JSONObject params = new JSONObject(true);
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();
    /** Path remainder after a prefix route, e.g. the product id of /appV2/productData/1001. */
    String tail = "";

    Req(String method, String path, String host, String rawQuery, String contentType, byte[] body) {
        this.method = method;
        this.path = path;
        this.host = host;
        if (rawQuery != null) {
            parseForm(rawQuery);
        }
        if (body != null && body.length > 0) {
            String type = contentType == null ? "" : contentType.toLowerCase();
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType);
            } else if (type.contains("json") || text.trim().startsWith("{")) {
                JSONObject json = JSON.parseObject(text, Feature.OrderedField);
                if (json != null) {
                    params.putAll(json);
                }
            } else {
                parseForm(text);
            }
        }
    }

    /** "https://host:port", taken from the Host header so links work from whatever address the app used. */
    String base() {
        return "https://" + host;
    }

    /** A parameter as trimmed text; "" when absent. Numbers and nested values become their JSON text. */
    String str(String key) {
        Object value = params.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return JSON.toJSONString(value);
        }
        return value.toString().trim();
    }

    int integer(String key, int fallback) {
        String text = str(key);
        if (text.isEmpty()) {
            return fallback;
        }
        try {
            return (int) Math.round(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A nested object parameter (JSON object, form map, or JSON text); null when absent or empty. */
    JSONObject obj(String key) {
        Object value = params.get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            JSONObject copy = new JSONObject(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return copy;
        }
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            return JSON.parseObject((String) value, Feature.OrderedField);
        }
        return null;
    }

    /** A list parameter: a JSON array, a form map keyed 0,1,2..., or JSON text; empty when absent. */
    List<Object> items(String key) {
        return items(params.get(key));
    }

    static List<Object> items(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof List) {
            result.addAll((List<?>) value);
        } else if (value instanceof Map) {
            TreeMap<Integer, Object> sorted = new TreeMap<>();
            int next = 100000;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Integer index;
                try {
                    index = Integer.valueOf(e.getKey().toString());
                } catch (NumberFormatException ex) {
                    index = next++;
                }
                sorted.put(index, e.getValue());
            }
            result.addAll(sorted.values());
        } else if (value instanceof String && ((String) value).trim().startsWith("[")) {
            result.addAll(JSON.parseArray((String) value));
        }
        return result;
    }

    private void parseForm(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            putPath(params, key, value);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Puts "a[b][0]=v" as {"a":{"b":{"0":v}}}; "a[]" appends. */
    static void putPath(JSONObject root, String key, Object value) {
        int open = key.indexOf('[');
        if (open <= 0 || !key.endsWith("]")) {
            root.put(key, value);
            return;
        }
        List<String> parts = new ArrayList<>();
        parts.add(key.substring(0, open));
        for (String part : key.substring(open + 1, key.length() - 1).split("\\]\\[", -1)) {
            parts.add(part);
        }
        JSONObject current = root;
        for (int i = 0; i < parts.size() - 1; i++) {
            String part = parts.get(i).isEmpty() ? String.valueOf(current.size()) : parts.get(i);
            Object next = current.get(part);
            if (!(next instanceof JSONObject)) {
                next = new JSONObject(true);
                current.put(part, next);
            }
            current = (JSONObject) next;
        }
        String last = parts.get(parts.size() - 1);
        current.put(last.isEmpty() ? String.valueOf(current.size()) : last, value);
    }

    private void parseMultipart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = contentType.substring(at + 9).replace("\"", "");
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, marker, 0);
        while (pos >= 0) {
            int start = pos + marker.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary line
            int next = indexOf(body, marker, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next boundary
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerValue(headers, "name");
            String filename = headerValue(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    files.put(name, data);
                    String type = "application/octet-stream";
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) {
                            type = line.substring(13).trim();
                        }
                    }
                    fileTypes.put(name, type);
                } else {
                    putPath(params, name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String attribute) {
        String needle = " " + attribute + "=\"";
        int at = headers.indexOf(needle);
        if (at < 0) {
            needle = ";" + attribute + "=\"";
            at = headers.indexOf(needle);
        }
        if (at < 0) {
            return null;
        }
        int end = headers.indexOf('"', at + needle.length());
        return end < 0 ? null : headers.substring(at + needle.length(), end);
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
