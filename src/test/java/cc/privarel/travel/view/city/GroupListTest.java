package cc.privarel.travel.view.city;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import cc.privarel.travel.R;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.CityGroupGroupActivity;
import cc.privarel.travel.view.city.activity.MerchantsMapActivity;
import cc.privarel.travel.view.city.activity.ProductListMapActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.city.activity.TagsFilterActivity;
import cc.privarel.travel.view.home.CityTestCase;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;

import static org.robolectric.Shadows.shadowOf;

public class GroupListTest extends CityTestCase {

    @Test
    public void explore() {
        locateAt("35.6900", "139.7000");
        HomeActivity home = startApp();
        waitFor("located", () -> DataProvider.getInstance().locationMode);
        LocationFragment page = openCityPage(home);
        waitFor("hot sale", () -> withText(page.getView(), "东京今日特卖") != null);
        tap(page.getView(), "东京必玩");
        TagsDetailActivity tags = follow(home, TagsDetailActivity.class);
        RecyclerView rv = tags.findViewById(R.id.recycler);
        System.out.println("ROWS " + rowTexts(rv));
        System.out.println("TAGSTEXT " + visibleTexts(decor(tags)));
        tags.findViewById(R.id.areas_filter_ll).performClick();
        TagsFilterActivity filter = follow(tags, TagsFilterActivity.class);
        RecyclerView frv = filter.findViewById(R.id.filter_rv);
        System.out.println("FILTER " + rowTexts(frv));
        tapRow(frv, "新宿");
        filter.findViewById(R.id.query_btn).performClick();
        System.out.println("FRESULT " + shadowOf(filter).getResultCode() + " " + shadowOf(filter).getResultIntent().getExtras());
        shadowOf(tags).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        System.out.println("ROWS2 " + rowTexts(rv));
        tags.findViewById(R.id.product_list_map_iv).performClick();
        Intent map = shadowOf(tags).getNextStartedActivity();
        System.out.println("MAP " + map);
        ProductListMapActivity pmap = launch(ProductListMapActivity.class, map);
        advance(Duration.ofSeconds(2));
        System.out.println("PMAP " + visibleTexts(decor(pmap)));
        System.out.println("OUT " + OUTSIDE_HOSTS);
    }

    @Test
    public void merchants() {
        locateAt("35.6900", "139.7000");
        HomeActivity home = startApp();
        waitFor("located", () -> DataProvider.getInstance().locationMode);
        LocationFragment page = openCityPage(home);
        tap(page.getView(), "东京美食");
        TagsDetailActivity tags = follow(home, TagsDetailActivity.class);
        RecyclerView rv = tags.findViewById(R.id.recycler);
        System.out.println("MROWS " + rowTexts(rv));
        tags.findViewById(R.id.product_list_map_iv).performClick();
        MerchantsMapActivity map = follow(tags, MerchantsMapActivity.class);
        advance(Duration.ofSeconds(2));
        System.out.println("MMAP " + visibleTexts(decor(map)) + " outside " + OUTSIDE_HOSTS);
    }

    @Test
    public void groupOfGroups() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        tap(page.getView(), "东京主题玩法");
        CityGroupGroupActivity groups = follow(home, CityGroupGroupActivity.class);
        RecyclerView rv = groups.findViewById(R.id.group_recycler_view);
        System.out.println("GG " + visibleTexts(decor(groups)) + rowTexts(rv));
        tapRow(rv, "东京交通");
        Activity t = follow(groups, TagsDetailActivity.class);
        System.out.println("GGT " + visibleTexts(decor(t)));
    }
}
