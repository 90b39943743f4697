/*
 * Exercises the flash-sale screen ActivityMainActivity, its rules and share screens, and search
 * within a city, all under Robolectric against the test backend. Tests reach each screen the way a
 * user would. openSaleFromHomeBanner taps the first page of the home banner and waits for the
 * countdown label. openSearchOfCityPage switches HomeActivity to tab 1 and taps search. MiscSteps
 * helpers launch the activity the app started, read visible texts and advance the clock, and the
 * assertions then check texts, intent extras, result codes and backend requests.
 */
package cc.privarel.travel.view.misc;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.activity.activity.ActivityRuleActivity;
import cc.privarel.travel.view.city.activity.CityGroupGroupActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.home.activity.ArticleGroupActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.search.SearchActivity;
import cc.privarel.travel.view.search.SearchResultActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The flash-sale page and its rules, share from it, and search in a city. */
public class ActivitySearchTest extends MiscSteps {

    /**
     * Starts a new home on every call. The overload that takes a HomeActivity lets a test reuse a
     * home it has already opened.
     */
    private static ActivityMainActivity openSaleFromHomeBanner() {
        return openSaleFromHomeBanner(startHome());
    }

    private static ActivityMainActivity openSaleFromHomeBanner(HomeActivity home) {
        // The banner pager sits inside city_list_recycler, and its first child is clicked, so the
        // sale must be the banner's first page.
        ViewGroup banner = home.findViewById(R.id.city_list_recycler).findViewById(R.id.product_slider_banner_pager);
        banner.getChildAt(0).performClick();
        ActivityMainActivity page = followFromApp(ActivityMainActivity.class);
        // The label gets text once the sale data has loaded, so non-empty text marks the end of
        // the load. The extra 200 ms let the tabs and pager fill.
        waitFor("activity time", () -> page.findViewById(R.id.activity_time_label) != null
                && text(page, R.id.activity_time_label).length() > 0);
        advance(Duration.ofMillis(200));
        return page;
    }

    @Test
    public void homeBannerOpensTheSaleGroupWithATabPerActivityAndItsCountdown() {
        ActivityMainActivity page = openSaleFromHomeBanner();

        // One tab per activity of the group, in the group's order.
        assertEquals(Arrays.asList("关西特卖", "富士山特卖"), visibleTexts(page.findViewById(R.id.activity_title_ll)));
        assertEquals("周五特卖", text(page, R.id.activity_name));
        // The group runs from its first activity's start to its last one's end, 240 h from now.
        assertEquals("距离结束还有 ", text(page, R.id.activity_time_label));
        // 240 h, less the moments that have passed since the start, is just under ten days. The
        // countdown therefore shows 9 days and 23 hours.
        assertEquals("9", text(page, R.id.activity_time_day_num));
        assertEquals("23", text(page, R.id.activity_time_hour_num));
        ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);
        // Two pager pages, one per activity. visibleTexts gathers the texts of both pages,
        // including the price ￥460.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(visibleTexts(pager).containsAll(Arrays.asList("日本环球影城1日门票", "￥460", "京都祇园和服体验", "富士山河口湖一日游")));

        // A product of the sale opens its page with the sale's group and activity.
        tap(withText(pager, "京都祇园和服体验"));
        Intent detail = nextFromApp();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extras carry product 1009, group 3 and activity 31. The product page uses them to
        // ask for the sale's stock.
        assertEquals("1009", detail.getStringExtra("product_id"));
        assertEquals("3", detail.getStringExtra("groupId"));
        assertEquals("31", detail.getStringExtra("activityId"));
        // The product page shows the sale's stock of it, from the backend.
        ProductDetailActivity product = launch(ProductDetailActivity.class, detail);
        waitFor("sale stock", () -> product.findViewById(R.id.remain_num) != null && text(product, R.id.remain_num).length() > 0);
        // The stock is split across two views: remain_num shows 30 and total_num shows /30.
        assertEquals("30", text(product, R.id.remain_num));
        assertEquals("/30", text(product, R.id.total_num));
    }

    @Test
    public void rulesAreNumberedWithoutTheOtherPlatformsDisclaimer() {
        ActivityMainActivity page = openSaleFromHomeBanner();
        page.findViewById(R.id.to_activity_rule).performClick();
        // follow launches the activity that the sale page started, and 200 ms let its list fill.
        ActivityRuleActivity rules = follow(page, ActivityRuleActivity.class);
        advance(Duration.ofMillis(200));

        // The group's fourth line names the other platform's maker and is left out here.
        assertEquals(Arrays.asList("1.", "活动商品数量有限，售完即止", "2.", "活动商品不可使用优惠券", "3.", "每个账号每件活动商品限购2份"),
                visibleTexts(rules.findViewById(R.id.activity_rule_desc_list)));
        // Three list rows, each showing a number and its line, which is why visibleTexts returns
        // six strings.
        assertEquals(3, ((ListView) rules.findViewById(R.id.activity_rule_desc_list)).getCount());
    }

    @Test
    public void shareHandsTheSaleToTheShareSheetAndOnToWeChat() {
        ActivityMainActivity page = openSaleFromHomeBanner();
        page.findViewById(R.id.btn_share).performClick();
        // peek leaves the intent queued, so follow can still launch ShareActivity from it below.
        Intent started = shadowOf(page).peekNextStartedActivity();
        assertEquals("周五特卖", started.getStringExtra("shareContentTitle"));
        // The share link ends in the group id 3.
        assertEquals("http://www.travel.example/activity/3", started.getStringExtra("targetUrl"));
        assertTrue(started.getStringExtra("shareImage").endsWith("/files/activity.png"));

        ShareActivity share = follow(page, ShareActivity.class);
        share.findViewById(R.id.share_wechat_session).performClick();
        // Choosing the WeChat session option closes the share sheet at once.
        assertTrue(share.isFinishing());
        advance(Duration.ofMillis(100));
        // The WeChat stand-in answers the share request through the app's WeChat callback screen.
        Intent answer = nextFromApp();
        assertEquals("cc.privarel.travel.wxapi.WXEntryActivity", answer.getComponent().getClassName());
        // The command type of the answer must be COMMAND_SENDMESSAGE_TO_WX. The 0 default applies
        // only if the extra is missing, and would fail this check.
        assertEquals(com.tencent.mm.sdk.constants.ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX,
                answer.getIntExtra(com.tencent.mm.sdk.modelbase.BaseResp.KEY_COMMAND_TYPE, 0));
    }

    @Test
    public void oneActivityOfTheSaleShowsItsOwnStartCountdownWithoutTabs() {
        HomeActivity home = startHome();
        // As a destination's carousel opens one activity of the sale.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityMainActivity.class);
        // With isActivityGroup false and activity_id 32, the page loads that one activity instead
        // of the group.
        intent.putExtra("isActivityGroup", false);
        intent.putExtra("activity_id", "32");
        ActivityMainActivity page = launch(ActivityMainActivity.class, intent);
        waitFor("activity time", () -> page.findViewById(R.id.activity_time_label) != null
                && text(page, R.id.activity_time_label).length() > 0);
        advance(Duration.ofMillis(200));

        assertEquals("富士山特卖", text(page, R.id.activity_name));
        // This activity has not started yet, so the label counts down to its start, with 1 in the
        // day field.
        assertEquals("距离开始还有 ", text(page, R.id.activity_time_label));
        assertEquals("1", text(page, R.id.activity_time_day_num));
        // A single activity hides the tab row and gives the pager one page.
        assertEquals(View.GONE, page.findViewById(R.id.activity_title_ll).getVisibility());
        assertEquals(1, ((ViewPager) page.findViewById(R.id.view_pager)).getAdapter().getCount());

        // The sale itself still holds both activities.
        ActivityMainActivity sale = openSaleFromHomeBanner(home);
        assertEquals("周五特卖", text(sale, R.id.activity_name));
        assertEquals(2, ((ViewPager) sale.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    private static SearchActivity openSearchOfCityPage() {
        HomeActivity home = startHome();
        // Tab 1 is the city page whose search button is used. Its city code TYO travels with every
        // query below.
        home.mainTabVp.setCurrentItem(1);
        home.findViewById(R.id.search).performClick();
        return followFocused(home, SearchActivity.class);
    }

    @Test
    public void searchOnTheCityPageShowsHotWordsAndGroupsAndListsTheHits() {
        SearchActivity search = openSearchOfCityPage();
        // Hot words appear in the order the backend lists them.
        assertEquals(Arrays.asList("晴空塔", "寿司", "包车"), visibleTexts(search.findViewById(R.id.gv_hot)));
        assertTrue(visibleTexts(search.findViewById(R.id.lv_recommend)).containsAll(Arrays.asList("东京必玩", "东京美食")));

        EditText box = (EditText) search.findViewById(R.id.search_et_search);
        box.setText("东京");
        // Here losing focus, not a key, starts the search: SearchActivity opens
        // SearchResultActivity with the words and city_code TYO.
        box.clearFocus();
        Intent query = shadowOf(search).peekNextStartedActivity();
        assertEquals("东京", query.getStringExtra("words"));
        assertEquals("TYO", query.getStringExtra("city_code"));
        SearchResultActivity result = followFocused(search, SearchResultActivity.class);
        // productAdapter is set once the results arrive, and 200 ms more let the list bind its
        // rows.
        waitFor("results", () -> result.productAdapter != null);
        advance(Duration.ofMillis(200));

        assertEquals(5, result.productAdapter.getItemCount());
        assertTrue(visibleTexts(result.findViewById(R.id.product_list)).contains("东京晴空塔天望甲板门票"));
        // Result code 0 and a live activity show that a search with hits keeps the results screen
        // open.
        assertEquals(0, shadowOf(result).getResultCode());
        assertFalse(result.isFinishing());
    }

    @Test
    public void aHotWordWithoutProductsClosesTheResultsAndShowsNoResult() {
        SearchActivity search = openSearchOfCityPage();
        View noResult = search.findViewById(R.id.search_lv_head_ll);
        assertEquals(View.GONE, noResult.getVisibility());

        // Tapping a hot word fills the box and starts the search at once.
        tap(withText(search.findViewById(R.id.gv_hot), "寿司"));
        assertEquals("寿司", text(search, R.id.search_et_search));
        // Peeked before follow, so the same intent can be handed back with receiveResult.
        Intent query = shadowOf(search).peekNextStartedActivity();
        SearchResultActivity result = followFocused(search, SearchResultActivity.class);
        waitFor("no result", result::isFinishing);
        // With no hits, the results screen finishes itself with result code 1.
        assertEquals(1, shadowOf(result).getResultCode());

        // Delivering that code to SearchActivity makes it show search_lv_head_ll, which was GONE
        // before.
        shadowOf(search).receiveResult(query, shadowOf(result).getResultCode(), null);
        assertEquals(View.VISIBLE, noResult.getVisibility());
    }

    @Test
    public void theKeyboardsSearchKeySearchesTheTypedWords() {
        SearchActivity search = openSearchOfCityPage();
        EditText box = (EditText) search.findViewById(R.id.search_et_search);
        box.setText("东京");
        // IME_ACTION_SEARCH on non-blank text starts the search without any focus change.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultActivity result = followFocused(search, SearchResultActivity.class);
        waitFor("results", () -> result.productAdapter != null);

        EditText again = (EditText) result.findViewById(R.id.search_result_et_search);
        again.setText("晴空塔");
        // The results screen has its own box. Searching again there sends a new searchInCity
        // request carrying the new words.
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("second search", () -> backend.requests("/appV2/searchInCity").stream()
                .anyMatch(r -> "晴空塔".equals(r.getJSONObject("params").getString("words"))));
    }

    @Test
    public void anEmptyBoxIsSearchedOnlyBySendAndFindsNothing() {
        SearchActivity search = openSearchOfCityPage();
        EditText box = (EditText) search.findViewById(R.id.search_et_search);
        // With blank text, neither the search action nor the Enter key starts anything, so no
        // activity is queued.
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(shadowOf(search).getNextStartedActivity());

        // The keyboard's send key searches even an empty box; the server matches nothing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The words are passed unchanged, spaces included.
        assertEquals("   ", shadowOf(search).peekNextStartedActivity().getStringExtra("words"));
        SearchResultActivity result = followFocused(search, SearchResultActivity.class);
        waitFor("no result", result::isFinishing);
        assertEquals(1, shadowOf(result).getResultCode());
    }

    @Test
    public void theCitysGroupsOpenByTheirType() {
        SearchActivity search = openSearchOfCityPage();
        ListView list = (ListView) search.findViewById(R.id.lv_recommend);
        // Each recommended group opens a screen chosen by its type. A product group goes to
        // TagsDetailActivity with goWhere "group" and the serialized group 101.
        tap(withText(list, "东京必玩"));
        Intent products = shadowOf(search).getNextStartedActivity();
        assertEquals(TagsDetailActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("group", products.getStringExtra("goWhere"));
        assertEquals("101", ((HTProductGroup) products.getSerializableExtra("group")).group_id);

        tap(withText(list, "东京主题玩法"));
        // A group of groups goes to CityGroupGroupActivity with its id 104 and its name as extras.
        Intent groups = shadowOf(search).getNextStartedActivity();
        assertEquals(CityGroupGroupActivity.class.getName(), groups.getComponent().getClassName());
        assertEquals("104", groups.getStringExtra("groupId"));
        assertEquals("东京主题玩法", groups.getStringExtra("groupName"));

        tap(withText(list, "东京攻略"));
        // An article group opens ArticleGroupActivity. getNextStartedActivity removes each intent
        // it returns, so every check sees only the latest tap.
        assertEquals(ArticleGroupActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
