package cc.privarel.travel.view.city;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.CityActivityWithCityNow;
import cc.privarel.travel.view.city.activity.CityAllProductsActivity;
import cc.privarel.travel.view.city.activity.CityGroupDetailActivity;
import cc.privarel.travel.view.home.CityTestCase;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;

import static org.robolectric.Shadows.shadowOf;

public class OlderCityScreensTest extends CityTestCase {

    @Test
    public void explore() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        HTDestination tokyo = DataProvider.getInstance().getCityInfo("TYO");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CityActivityWithCityNow.class).putExtra("city", tokyo);
        CityActivityWithCityNow city = launch(CityActivityWithCityNow.class, i);
        waitFor("groups", () -> backend.requests("/appV2/productGroups").size() > 0 && backend.requests("/appV2/cityNowData/TYO").size() > 0);
        advance(Duration.ofSeconds(1));
        System.out.println("OLD " + backend.requests("/appV2/productGroups") + visibleTexts(decor(city)));
        ListView groups = city.findViewById(R.id.city_product_group_list);
        System.out.println("OLDG " + (groups == null ? null : groups.getCount()));
        tap(decor(city), "全部商品");
        Intent all = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("ALLP " + all);
        Activity allp = launch(CityAllProductsActivity.class, all);
        System.out.println("ALLPT " + rowTexts((RecyclerView) allp.findViewById(R.id.recycler)));
        HTProductGroup group = page.cityInfo.groups.get(0);
        DataProvider.getInstance().put("productGroupDetail", group);
        Activity detail = launch(CityGroupDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), CityGroupDetailActivity.class).putExtra("goWhere", "product"));
        System.out.println("DETAIL " + rowTexts((RecyclerView) detail.findViewById(R.id.recycler)));
        Activity fav = launch(CityGroupDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), CityGroupDetailActivity.class).putExtra("goWhere", "favourite").putExtra("favouriteCity", tokyo).putExtra("isEmptyFavourite", true));
        System.out.println("FAV " + visibleTexts(decor(fav)));
    }
}
