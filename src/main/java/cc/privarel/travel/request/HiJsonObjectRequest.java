/*
 * Volley calls getHeaders before sending and parseNetworkResponse on the reply; the parsed
 * JSONObject reaches the listener through JsonObjectRequest, while any parse failure becomes a
 * ParseError for the error listener.
 */
package cc.privarel.travel.request;

import cc.privarel.travel.util.ApplicationInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON request of the app: sends the app's User-Agent ("privarel/<version>") and reads the reply
 * as UTF-8 whatever charset the server names.
 */
public class HiJsonObjectRequest extends JsonObjectRequest {

    private static final String CHARSET = "UTF-8";

    /**
     * GET.
     */
    public HiJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The cast picks the constructor overload that takes a JSONObject body; null means no body
        // is sent.
        super(Request.Method.GET, url, (JSONObject) null, listener, errorListener);
    }

    /**
     * The given method with a JSON body (null for none).
     */
    public HiJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new map because Volley's default getHeaders returns an unmodifiable empty
        // map, on which put would throw.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        // put replaces any User-Agent the inherited headers already carry.
        headers.put("User-Agent", ApplicationInfo.getUserAgent());
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, CHARSET);
            // A body that is empty or not a JSON object throws JSONException and ends as a
            // ParseError.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard Java charset, but the String constructor still declares this
            // checked exception.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
