/*
 * Volley calls getParams and getParamsEncoding to build the url-encoded POST body, then
 * parseNetworkResponse on the reply, and finally deliverResponse hands the parsed JSONObject to
 * the listener; errors go to the error listener given to the superclass.
 */
package cc.privarel.travel.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form POST (application/x-www-form-urlencoded, UTF-8) whose reply is a JSON object.
 */
public class NormalPostRequest extends Request<JSONObject> {

    private static final String CHARSET = "UTF-8";

    private final Response.Listener<JSONObject> mListener;
    private final Map<String, String> mParams;

    public NormalPostRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        super(Request.Method.POST, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley sends no body when this map is null or empty.
        return mParams;
    }

    @Override
    protected String getParamsEncoding() {
        // Used both to percent-encode the fields and as the charset in the Content-Type header.
        return CHARSET;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, CHARSET);
            // An empty or non-object body becomes a ParseError rather than a success.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener is allowed; the response is then dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
