package cc.privarel.travel.request;

import cc.privarel.travel.application.HiApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app, made from the application context on first use.
 */
public class VolleyUtil {

    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(HiApplication.getAppContext());
        }
        return requestQueue;
    }
}
