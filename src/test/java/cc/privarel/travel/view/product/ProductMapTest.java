/*
 * Tests for the map of a product's places, reached from the product page's position area. One test
 * counts the markers over every itemized overlay, checks the first place's name, and checks that
 * navigating without Google Maps installed shows a notice dialog. The other installs a package
 * under the Google Maps name and sets a device location. It then waits for the route intent and
 * checks its start and end coordinates.
 */
package cc.privarel.travel.view.product;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cc.privarel.travel.R;
import cc.privarel.travel.view.common.fragment.DialogHelper;
import cc.privarel.travel.view.home.CityTestCase;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.ProductLocationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product's places on a map and the way there (the map's tile hosts kept off the network by CityTestCase). */
public class ProductMapTest extends CityTestCase {

    private static ProductLocationActivity openPlaces(String productId) {
        // Each test here opens its product with type 5.
        ProductDetailActivity page = openProduct(productId, 5);
        page.findViewById(R.id.position_fl).performClick();
        return follow(page, ProductLocationActivity.class);
    }

    @Test
    public void everyPlaceGetsAMarkerAndTheFirstIsShown() {
        ProductLocationActivity map = openPlaces("1012");
        int markers = 0;
        // Markers can sit in several itemized overlays, so their sizes are summed; product 1012
        // has two places.
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapview)).getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                markers += ((ItemizedIconOverlay) overlay).size();
            }
        }
        assertEquals(2, markers);
        assertEquals("新宿集合点Shinjuku meeting point", ((TextView) map.findViewById(R.id.point_name_tv)).getText().toString());

        map.findViewById(R.id.btn_navigate).performClick();
        // Dialog fragments are added asynchronously; without executing the pending transactions,
        // the lookup by the "提示" tag would return null.
        map.getFragmentManager().executePendingTransactions();
        DialogHelper dialog = (DialogHelper) map.getFragmentManager().findFragmentByTag("提示");
        assertEquals("当前城市的地图只能在谷歌地图中查看，请先下载谷歌地图。", dialog.content);
    }

    @Test
    public void navigationHandsTheRouteFromHereToGoogleMaps() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // With this package installed, navigating starts the route instead of showing the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        locateAt("35.6580", "139.7016");
        ProductLocationActivity map = openPlaces("1012");
        map.findViewById(R.id.btn_navigate).performClick();
        // The route intent is started later, so the test polls for it.
        waitFor("route", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent route = shadowOf(map).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());
        // "35.6580" comes back as 35.658 in saddr, because the position is written as a number,
        // not as the string given.
        assertTrue(route.getDataString(), route.getDataString().contains("saddr=35.658,139.7016&daddr=35.6909,139.6995"));
    }
}
