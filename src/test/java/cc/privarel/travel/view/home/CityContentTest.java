package cc.privarel.travel.view.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.CountryDetailAdapter;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.*;
import cc.privarel.travel.view.home.fragment.LocationFragment;

import static org.robolectric.Shadows.shadowOf;

public class CityContentTest extends CityTestCase {

    Intent nextApp(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i;
    }

    @Test
    public void bannersAndCountry() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        waitFor("banner", () -> page.banerFragment.imageViewList != null && page.banerFragment.imageViewList.size() == 5);
        page.banerFragment.imageViewList.get(2).performClick();
        Intent now = nextApp(home);
        System.out.println("CITYNOW " + now + " " + now.getExtras());
        CityNowDetailActivity detail = launch(CityNowDetailActivity.class, now);
        waitFor("now", () -> withText(decor(detail), "隅田川花火大会") != null);
        System.out.println("NOWTEXT " + visibleTexts(decor(detail)));
        detail.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        System.out.println("SHARE " + share + " " + (share == null ? null : share.getExtras()));
        page.selectCity.performClick();
        advance(Duration.ofSeconds(2));
        tapRow(home.blankLocationFragment.citySelectNFragment.city_pick_rv, "曼谷  Bangkok");
        waitFor("bkk", () -> page.city != null && "BKK".equals(page.city.code) && page.banerFragment.getView() != null);
        advance(Duration.ofSeconds(1));
        page.banerFragment.getView().findViewById(R.id.city_img).performClick();
        Intent disc = nextApp(home);
        System.out.println("DISC " + disc + " " + disc.getExtras());
        DiscountDetailActivity dd = launch(DiscountDetailActivity.class, disc);
        waitFor("bkk discount", () -> withText(decor(dd), "收藏折扣劵") != null);
        System.out.println("DDTEXT " + visibleTexts(decor(dd)));
        page.selectCity.performClick();
        advance(Duration.ofSeconds(2));
        tapRow(home.blankLocationFragment.citySelectNFragment.city_pick_rv, "日本  Japan");
        waitFor("jp", () -> home.blankLocationFragment.countryFragment != null && home.blankLocationFragment.countryFragment.adapter != null);
        advance(Duration.ofSeconds(1));
        CountryDetailAdapter ad = home.blankLocationFragment.countryFragment.adapter;
        System.out.println("JPREC " + ad.imageViewList.size());
        ad.imageViewList.get(3).performClick();
        Intent g = nextApp(home);
        System.out.println("JPGROUP " + g + " " + (g == null ? null : g.getExtras()));
        page.getView();
        home.blankLocationFragment.countryFragment.getView().findViewById(R.id.title_rl).performClick();
        advance(Duration.ofSeconds(2));
        tapRow(home.blankLocationFragment.citySelectNFragment.city_pick_rv, "泰国  Thailand");
        waitFor("th", () -> "TH".equals(home.blankLocationFragment.countryFragment.destination.code));
        advance(Duration.ofSeconds(1));
        RecyclerView crv = home.blankLocationFragment.countryFragment.recycler;
        crv.scrollToPosition(0);
        advance(Duration.ofSeconds(1));
        crv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.city_img).performClick();
        Intent g2 = nextApp(home);
        System.out.println("THGROUP " + g2 + " " + (g2 == null ? null : g2.getExtras()));
    }

    @Test
    public void articlesAndDiscounts() {
        signIn("10002", "traveler");
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        tap(page.getView(), "东京攻略");
        ArticleGroupActivity articles = follow(home, ArticleGroupActivity.class);
        RecyclerView list = articles.findViewById(R.id.article_list);
        System.out.println("ARTS " + visibleTexts(decor(articles)) + rowTexts(list));
        tapRow(list, "东京寿司指南：从银座到筑地");
        Intent ai = nextApp(articles);
        System.out.println("ART " + ai + " " + ai.getExtras());
        ArticleDetailActivity art = launch(ArticleDetailActivity.class, ai);
        waitFor("article", () -> backend.requests("/appV2/articleDetail").size() > 0);
        advance(Duration.ofSeconds(1));
        WebView web = art.findViewById(R.id.article_web_view);
        System.out.println("WEB " + shadowOf(web).getLastLoadedUrl() + " ua=" + web.getSettings().getUserAgentString() + " " + backend.requests("/appV2/articleDetail") + backend.requests("/appV2/myFavorite"));
        boolean o = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1:18089/m/product#/1001");
        System.out.println("LINK " + o + " " + nextApp(art));
        o = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1:18089/m/discount#/x/801");
        System.out.println("LINK2 " + o + " " + nextApp(art));
        tap(page.getView(), "东京折扣");
        DiscountGroupActivity discounts = follow(home, DiscountGroupActivity.class);
        ListView dl = discounts.findViewById(R.id.discount_list);
        System.out.println("DISCS " + visibleTexts(decor(discounts)) + " " + dl.getCount());
        dl.getChildAt(0).performClick();
        Intent di = nextApp(discounts);
        System.out.println("DI " + di + " " + di.getExtras());
        DiscountDetailActivity d = launch(DiscountDetailActivity.class, di);
        waitFor("discount", () -> withText(decor(d), "申领折扣劵") != null);
        System.out.println("DTEXT " + visibleTexts(decor(d)));
        d.findViewById(R.id.use_discount_btn).performClick();
        waitFor("fav", () -> withText(decor(d), "使用折扣券") != null);
        System.out.println("ADDFAV " + backend.requests("/appV2/addFav") + " " + visibleTexts(d.findViewById(R.id.use_discount_btn)));
        d.findViewById(R.id.use_discount_btn).performClick();
        Activity img = follow(d, DiscountDetailImageActivity.class);
        System.out.println("IMG " + visibleTexts(decor(img)));
        d.findViewById(R.id.title_share_iv).performClick();
        Intent sh = shadowOf(d).getNextStartedActivity();
        System.out.println("DSHARE " + sh + " " + sh.getExtras());
        Activity now = launch(CityNowGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), CityNowGroupActivity.class));
        ListView nl = now.findViewById(R.id.city_now_list);
        System.out.println("NOWGROUP " + nl.getCount() + " " + visibleTexts(decor(now)));
        System.out.println("OUT " + OUTSIDE_HOSTS);
    }
}
