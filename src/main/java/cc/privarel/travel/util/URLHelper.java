package cc.privarel.travel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds request URLs: a query from a parameter map, and Qiniu thumbnail addresses.
 */
public class URLHelper {

    /**
     * Appends the parameters as a URL-encoded (UTF-8) query, after "?" or, when baseUrl already has
     * a query, after "&". A null value is sent as an empty one; no parameters leave baseUrl as it is.
     */
    public static String createUrl(String baseUrl, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return baseUrl;
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        char separator = baseUrl.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Qiniu thumbnail of an image scaled to fit width x height pixels, the same suffix HTImageView
     * appends: "http://h/a.png" with 300, 200 gives "http://h/a.png?imageView2/5/w/300/h/200".
     */
    public static String createQNImage(String url, int width, int height) {
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "imageView2/5/w/" + width + "/h/" + height;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
