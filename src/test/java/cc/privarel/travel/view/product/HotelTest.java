/*
 * Drives the hotel-group flow under Robolectric: the Tokyo group of type 11 is read from the
 * backend and handed to the group list, whose stay filter changes dates, adults and child ages and
 * then re-queries hotels. Other tests cover the child-age option list on its own, and the hotel
 * page, whose rooms and header price follow the filter and whose room button opens the order form.
 * Checks read visible texts, fields of the activities such as mList, productList, gtaRoom and
 * price_tv, the filter stored in DataProvider, and the last body the backend received. Rows are
 * read only from a RecyclerView's attached children, so anything not laid out is not seen.
 */
package cc.privarel.travel.view.product;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTGtaFiltrate;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.booking.activity.OptionSelectionActivity;
import cc.privarel.travel.view.common.activity.GtaFiltrateActivity;
import cc.privarel.travel.view.common.activity.HotelGroupListActivity;
import cc.privarel.travel.view.common.fragment.GtaChildAgeFragment;
import cc.privarel.travel.view.product.activity.GtaHotelActivity;
import cc.privarel.travel.view.product.activity.TourDateRangeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hotel search by group with the stay filter, the child-age list, the hotel page and its rooms. */
public class HotelTest extends ProductSteps {

    /** The hotel group of Tokyo as the city page's group list hands it over (leftover caller: the "group" extra). */
    private static HotelGroupListActivity openHotelGroup() throws Exception {
        // Fetches Tokyo's product groups from the backend the app itself uses, so the extra
        // matches what the city page would pass.
        JSONArray groups = JSON.parseObject(backendGet("/appV2/productGroups?city_code=TYO")).getJSONArray("data");
        HTProductGroup group = null;
        // Keeps the last group of type 11; if none matches, group stays null and the activity
        // receives a null extra.
        for (int i = 0; i < groups.size(); i++) {
            if ("11".equals(groups.getJSONObject(i).getString("type"))) {
                // Round-trips through a JSON string to bind the generic object to the
                // HTProductGroup model.
                group = JSON.parseObject(groups.getJSONObject(i).toJSONString(), HTProductGroup.class);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelGroupListActivity.class);
        intent.putExtra("goWhere", "group");
        intent.putExtra("group", group);
        return launch(HotelGroupListActivity.class, intent);
    }

    /** The entries of a list's data: products by name, markers as they are. */
    private static String listed(List<Object> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            // HTProduct entries show their name, while any other entry, such as the group_title
            // header marker, shows its String.valueOf form.
            names.add(item instanceof cc.privarel.travel.models.HTProduct ? ((cc.privarel.travel.models.HTProduct) item).name : String.valueOf(item));
        }
        // The list's toString is returned so tests can compare the whole list to one literal.
        return names.toString();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Only children the RecyclerView has attached are read, so rows scrolled out of view are
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.addAll(visibleTexts(list.getChildAt(i)));
        }
        return texts;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a whole visible text, not a substring; the first matching row wins.
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The error lists every visible text, showing which rows were attached.
        throw new AssertionError(text + " not in " + rows(list));
    }

    /** In the stay filter: one more child, whose age is picked from the list. */
    private static void addChildAged(GtaFiltrateActivity filter, String age) {
        filter.findViewById(R.id.child_increase_button).performClick();
        // Idling the main looper lets the fragment added for the new child commit before the
        // fragments are listed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<GtaChildAgeFragment> children = new ArrayList<>();
        for (android.support.v4.app.Fragment f : filter.getSupportFragmentManager().getFragments()) {
            if (f instanceof GtaChildAgeFragment) {
                children.add((GtaChildAgeFragment) f);
            }
        }
        // The newest child's age fragment is taken as the last one found; tapping it opens the age
        // list.
        children.get(children.size() - 1).getView().performClick();
        OptionSelectionActivity ages = follow(filter, OptionSelectionActivity.class);
        tapRow((ListView) ages.findViewById(R.id.options_list_view), age);
        // Hands the picked age back to the filter as the age list's result.
        returnResult(filter, ages);
    }

    @Test
    public void stayFilterWithAChildRequeriesTheGroupsHotels() throws Exception {
        HotelGroupListActivity hotels = openHotelGroup();
        RecyclerView list = hotels.findViewById(R.id.hotel_group_rv);
        // Before filtering, the group list holds the header marker and two hotels.
        assertEquals("[group_title, 新宿华盛顿酒店, 银座东急Stay酒店]", listed(hotels.mList));
        // The check row sits in the first attached child, the header, and opens the stay filter.
        list.getChildAt(0).findViewById(R.id.check_rl).performClick();
        GtaFiltrateActivity filter = follow(hotels, GtaFiltrateActivity.class);
        // The filter starts at two adults.
        assertEquals("2人", ((TextView) filter.findViewById(R.id.adult_num)).getText().toString());
        filter.findViewById(R.id.check_ll).performClick();
        TourDateRangeActivity range = follow(filter, TourDateRangeActivity.class);
        // Seven days ahead in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000 added to now.
        long weekAhead = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        // The first selectable day after that point is tapped, and the test fails if none exists.
        assertTrue(tapFirstSelectableDay(range, range.findViewById(R.id.tour_date_picker), day -> day.getTime() > weekAhead));
        returnResult(filter, range);
        String checkIn = ((TextView) filter.findViewById(R.id.check_in_date)).getText().toString();
        String checkOut = ((TextView) filter.findViewById(R.id.check_out_date)).getText().toString();
        // Both dates parse as ISO dates, and one tapped day gives a one-night stay.
        assertEquals(1, java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(checkIn), java.time.LocalDate.parse(checkOut)));
        // A child added without an age blocks the search with a toast naming child 1, and the
        // filter stays open.
        filter.findViewById(R.id.child_increase_button).performClick();
        filter.findViewById(R.id.search).performClick();
        assertEquals("请选择儿童1的年龄", ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());
        // Removes the ageless child, then raises adults from 2 to 3 before adding a child aged 5.
        filter.findViewById(R.id.child_decrease_button).performClick();
        filter.findViewById(R.id.adult_increase_button).performClick();
        addChildAged(filter, "5岁");
        assertTrue(visibleTexts(filter.findViewById(R.id.total_ll)).contains("5岁"));
        filter.findViewById(R.id.search).performClick();
        // With every age chosen, searching closes the filter.
        assertTrue(filter.isFinishing());
        returnResult(hotels, filter);
        // The chosen stay is stored in DataProvider under filtrate followed by the group id.
        HTGtaFiltrate stay = (HTGtaFiltrate) DataProvider.getInstance().get("filtrate" + hotels.productGroupDetail.group_id);
        assertEquals(3, stay.adults);
        assertEquals(1, stay.day);
        assertEquals(checkIn, cc.privarel.travel.util.DateHelper.dateToString(stay.check_in_date));
        // The age label 5岁 is stored as the integer 5.
        assertEquals(Integer.valueOf(5), stay.childAges.get(0));
        waitFor("hotel list", () -> hotels.productList != null);
        // The request sends rooms and child ages as objects keyed by index strings, not arrays.
        JSONObject room = lastSent("/appV2/gtaHotelList/103").getJSONObject("pax_rooms").getJSONObject("0");
        assertEquals("3", room.getString("adults"));
        assertEquals("5", room.getJSONObject("child_ages").getString("0"));
        // Three adults and a child only fit one of the two hotels, so the list shrinks to that
        // hotel.
        assertEquals("only a family room seats four", "[group_title, 银座东急Stay酒店]", listed(hotels.mList));
        // Group rows now show the chosen party: 3 adults and 1 child.
        assertTrue(rows(list).toString(), rows(list).contains("成人3人") && rows(list).contains("儿童1人"));
    }

    @Test
    public void childAgeListAnswersTheTappedAgesPosition() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionSelectionActivity.class);
        // Request code 1109 makes the option screen show the child-age list.
        intent.putExtra(cc.privarel.travel.components.BaseActivity.EXTRA_REQUEST_CODE, 1109);
        OptionSelectionActivity ages = launch(OptionSelectionActivity.class, intent);
        ListView list = ages.findViewById(R.id.options_list_view);
        // The age list holds 17 options.
        assertEquals(17, list.getAdapter().getCount());
        tapRow(list, "5岁");
        assertEquals(Activity.RESULT_OK, shadowOf(ages).getResultCode());
        // The result carries the tapped row's zero-based position, 4 here, together with its
        // label.
        assertEquals(4, shadowOf(ages).getResultIntent().getIntExtra("position", -1));
        assertEquals("5岁", shadowOf(ages).getResultIntent().getStringExtra("selected_option"));
    }

    @Test
    public void aNewStayFilterShowsItsLowestPriceInTheHeader() throws Exception {
        HotelGroupListActivity hotels = openHotelGroup();
        row((RecyclerView) hotels.findViewById(R.id.hotel_group_rv), "新宿华盛顿酒店").performClick();
        GtaHotelActivity hotel = follow(hotels, GtaHotelActivity.class);
        waitFor("hotel page", () -> hotel.adapter != null);
        // With the default two adults the header shows the lowest room price, 780.
        assertEquals("780", hotel.price_tv.getText().toString());
        hotel.findViewById(R.id.buy_btn).performClick();
        // Two seconds are advanced after the buy button before the room rows are read.
        advance(java.time.Duration.ofSeconds(2));
        // The party row on the hotel page opens the same stay filter.
        row((RecyclerView) hotel.findViewById(R.id.gta_hotel_recycler_view), "成人2人").performClick();
        GtaFiltrateActivity filter = follow(hotel, GtaFiltrateActivity.class);
        // Lowers adults from 2 to 1.
        filter.findViewById(R.id.adult_decrease_button).performClick();
        filter.findViewById(R.id.search).performClick();
        returnResult(hotel, filter);
        // The one-adult answer has three room categories against two before, which marks the
        // re-query as done.
        waitFor("rooms for one", () -> hotel.gtaRoom.get(0).room_categorys.size() == 3);
        // The header follows the new search and drops to 520.
        assertEquals("520", hotel.price_tv.getText().toString());
    }

    @Test
    public void hotelPageListsTheRoomsAndARoomOpensTheOrderForm() throws Exception {
        signIn("10001", "demo");
        HotelGroupListActivity hotels = openHotelGroup();
        RecyclerView groupList = hotels.findViewById(R.id.hotel_group_rv);
        row(groupList, "新宿华盛顿酒店").performClick();
        GtaHotelActivity hotel = follow(hotels, GtaHotelActivity.class);
        waitFor("hotel page", () -> hotel.adapter != null);
        RecyclerView rooms = hotel.findViewById(R.id.gta_hotel_recycler_view);
        // Two room categories are offered for the default two adults.
        assertEquals(2, hotel.gtaRoom.get(0).room_categorys.size());
        hotel.findViewById(R.id.buy_btn).performClick();
        advance(java.time.Duration.ofSeconds(2));
        List<String> shown = rows(rooms);
        // Room rows show the party, the room name and its price.
        assertTrue(shown.toString(), shown.contains("成人2人") && shown.contains("标准双床间") && shown.contains("￥780"));

        row(rooms, "成人2人").performClick();
        GtaFiltrateActivity filter = follow(hotel, GtaFiltrateActivity.class);
        // From 2 adults the first decrease reaches 1; the second is refused with a toast stating
        // the minimum of one adult.
        filter.findViewById(R.id.adult_decrease_button).performClick();
        filter.findViewById(R.id.adult_decrease_button).performClick();
        assertEquals("最少1成人", ShadowToast.getTextOfLatestToast());
        filter.findViewById(R.id.search).performClick();
        returnResult(hotel, filter);
        waitFor("rooms for one", () -> hotel.gtaRoom.get(0).room_categorys.size() == 3);
        // One more second lets the room rows be laid out again with the new categories.
        advance(java.time.Duration.ofSeconds(1));
        // The buy button of the ￥520 room opens the order form for it.
        row(rooms, "￥520").findViewById(R.id.buy_btn).performClick();
        BookingActivity booking = follow(hotel, BookingActivity.class);
        List<String> form = visibleTexts(booking.getWindow().getDecorView());
        // The form names the single room and shows a total of ￥1040.
        assertTrue(form.toString(), form.contains(" 标准单人间 x 1间") && form.contains("￥1040去支付"));
    }
}
