package cc.privarel.travel.view.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.mapbox.mapboxsdk.util.NetworkUtils;
import com.squareup.okhttp.Cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.service.GetLocationService;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;
import cc.privarel.travel.view.splash.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/** Base of the city tests: the app from its launcher, the city page, rows by text, connections kept local. */
@Config(shadows = CityTestCase.ShadowMapboxNetwork.class)
public abstract class CityTestCase extends AppTestCase {

    /**
     * The app's code names outside hosts (a placeholder image address, Mapbox tile layers): any
     * host but this machine goes to a local proxy that refuses it, so no test asks for a name or
     * reaches the network. Mapbox's client would retry without the proxy: ShadowMapboxNetwork.
     */
    @BeforeClass
    public static void keepConnectionsLocal() throws IOException {
        final ServerSocket refusingProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread proxyThread = new Thread(() -> {
            while (true) {
                try (Socket client = refusingProxy.accept()) {
                    client.getOutputStream().write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n"
                            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    return;
                }
            }
        }, "refusing-proxy");
        proxyThread.setDaemon(true);
        proxyThread.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), refusingProxy.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (isLocal(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    static boolean isLocal(String host) {
        return "127.0.0.1".equals(host) || "localhost".equals(host);
    }

    /** Mapbox's connections (tile JSON, tiles) to outside hosts go to a closed local port. */
    @Implements(NetworkUtils.class)
    public static class ShadowMapboxNetwork {
        @Implementation
        public static HttpURLConnection getHttpURLConnection(URL url, Cache cache) throws IOException {
            return getHttpURLConnection(url, cache, null);
        }

        @Implementation
        public static HttpURLConnection getHttpURLConnection(URL url, Cache cache, SSLSocketFactory factory) throws IOException {
            if (!isLocal(url.getHost())) {
                url = new URL("http", "127.0.0.1", 9, url.getFile());
            }
            return (HttpURLConnection) url.openConnection();
        }
    }

    /** The static state the app keeps across screens, as a fresh process has it. */
    @Before
    public void freshProcess() {
        DataProvider.LOCATION_STATUS = DataProvider.GETTING_LOCATION;
        DataProvider.selectCity = false;
        DataProvider.selectCityThisTime = false;
        DataProvider.inServiceLocation = false;
        System.clearProperty("baidu.location.lat");
        System.clearProperty("baidu.location.lng");
    }

    protected static void locateAt(String lat, String lng) {
        System.setProperty("baidu.location.lat", lat);
        System.setProperty("baidu.location.lng", lng);
    }

    /** The app from its launcher: the splash loads the start data, starts the location service, opens home. */
    protected static HomeActivity startApp() {
        SplashActivity splash = launch(SplashActivity.class, launcherIntent());
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(GetLocationService.class, service).create();
        }
        advance(Duration.ofSeconds(6));
        return follow(splash, HomeActivity.class);
    }

    /** The destination tab, once the city page has built its sections. */
    protected static LocationFragment openCityPage(HomeActivity home) {
        home.findViewById(R.id.main_tab_destination_tv).performClick();
        final LocationFragment page = home.blankLocationFragment.locationFragment;
        waitFor("city page", () -> page.city != null && page.fragmentLl.getChildCount() > 0);
        return page;
    }

    /** The page's child fragments whose views show, in order. */
    protected static List<Fragment> shownFragments(Fragment page) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : page.getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.getView() != null && fragment.getView().getParent() != null) {
                shown.add(fragment);
            }
        }
        return shown;
    }

    protected static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing text, or its nearest parent that takes taps. */
    protected static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        }
        while (!view.hasOnClickListeners()) {
            if (!(view.getParent() instanceof View)) {
                throw new AssertionError("\"" + text + "\" takes no taps");
            }
            view = (View) view.getParent();
        }
        view.performClick();
        runDueTasks();
    }

    /** Scrolls the list until a row shows text, then taps it. */
    protected static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            runDueTasks();
            if (withText(list, text) != null) {
                tap(list, text);
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** The texts of every row of the list, scrolling through it. */
    protected static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            runDueTasks();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            texts.add(holder == null ? null : String.join("|", visibleTexts(holder.itemView)));
        }
        return texts;
    }

    /** What the path's request at index (negative: from the last) sent under key. */
    protected static String sent(String path, int index, String key) {
        List<com.alibaba.fastjson.JSONObject> requests = backend.requests(path);
        return requests.get(index < 0 ? requests.size() + index : index).getJSONObject("params").getString(key);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(decor(activity), id);
    }

    protected static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
