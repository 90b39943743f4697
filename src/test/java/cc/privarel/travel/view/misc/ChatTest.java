/*
 * Tests the chat screen IMRobotActivity against the in-process EMChatManager. Messages the app
 * sends are read back from the conversation kept for each peer, and robot or service replies are
 * pushed in with deliver. A @Before step resets the chat manager, MessageHelper and the display
 * measure first. Each test opens the chat from a product, the home or city page, an order or a
 * merchant. It then waits with settle until no message is still in progress, and checks what went
 * to the service or the robot and what the message list shows.
 */
package cc.privarel.travel.view.misc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import in.srain.cube.util.LocalDisplay;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cc.privarel.travel.R;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.models.HtRobotMessage;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.activity.ProductsBrowseActivity;
import cc.privarel.travel.view.common.activity.ZoomImageActivity;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer-service and robot chat on the Easemob stand-in. */
public class ChatTest extends MiscSteps {

    /**
     * Chat ids of the robot and of the service peer. sentTo reads each one's conversation, and
     * robotSays sends from ROBOT.
     */
    private static final String ROBOT = "cs_robot";
    private static final String SERVICE = "cs_100";

    /** The chat stand-in is one server for the whole JVM: each test starts with it empty. */
    @Before
    public void emptyChatServer() throws Exception {
        // Logs out before the maps are cleared, so each test begins disconnected and is connected
        // again by its own sign-in.
        EMChatManager.getInstance().logout();
        // The private maps accounts, store and loaded are reached by reflection and emptied in
        // place on the shared instance.
        for (String name : new String[]{"accounts", "store", "loaded"}) {
            Field field = EMChatManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(EMChatManager.getInstance())).clear();
        }
        // Nulling the MessageHelper singleton and the static cityName makes both start fresh, so
        // no chosen city carries over into the next test.
        setStatic(MessageHelper.class, "instance", null);
        IMRobotActivity.cityName = null;
        // The app measures the screen once a process; here each test has its own screen.
        setStatic(LocalDisplay.class, "sInitialed", false);
        // init measures again only because sInitialed was reset just above.
        LocalDisplay.init(RuntimeEnvironment.getApplication());
    }

    /** The robot's answer as the chat server delivers it: its payload in the "content" attribute. */
    private static void robotSays(String text, String payload) throws Exception {
        // A received text message from ROBOT whose content attribute holds the payload JSON. The
        // payload's content_type decides which kind of row the chat shows: 1 text with commands, 2
        // image, 3 products, 4 article, 6 link.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(ROBOT);
        message.addBody(new TextMessageBody(text));
        message.setAttribute("content", new JSONObject(payload));
        EMChatManager.getInstance().deliver(message);
        // 100 ms let the chat's listener add the row before the caller checks the list.
        advance(Duration.ofMillis(100));
    }

    private static EMMessage last(List<EMMessage> messages) {
        // Fails on an empty conversation, so it is used after a message has been sent.
        return messages.get(messages.size() - 1);
    }

    private static List<EMMessage> sentTo(String peer) {
        // Messages of the conversation with that peer, as the chat manager holds them.
        return EMChatManager.getInstance().getConversation(peer).getAllMessages();
    }

    private static void settle() {
        // Waits until no message to either peer is INPROGRESS, so every send has ended. The 200 ms
        // afterwards let the list redraw with the final status.
        waitFor("messages sent", () -> {
            for (EMMessage m : sentTo(SERVICE)) {
                if (m.status == EMMessage.Status.INPROGRESS) return false;
            }
            for (EMMessage m : sentTo(ROBOT)) {
                if (m.status == EMMessage.Status.INPROGRESS) return false;
            }
            return true;
        });
        advance(Duration.ofMillis(200));
    }

    @Test
    public void productChatSendsTheProductToTheServiceAndShowsItsCard() throws Exception {
        signIn();
        ProductDetailActivity product = openProduct("1001", 1);
        product.findViewById(R.id.chat).performClick();
        IMRobotActivity chat = follow(product, IMRobotActivity.class);
        settle();

        // The first message to the service is the product card the chat sends when it opens, sent
        // from the customer's chat id pr10001.
        EMMessage card = sentTo(SERVICE).get(0);
        assertEquals("pr10001", card.getFrom());
        // The card's content attribute carries the title, the price as text, the product id and
        // the image URL.
        JSONObject content = card.getJSONObjectAttribute("content");
        assertEquals("东京晴空塔天望甲板门票", content.getString("title"));
        assertEquals("￥140", content.getString("text"));
        assertEquals("1001", content.getString("content_id"));
        assertTrue(content.getString("image_url").endsWith(".png"));
        assertEquals(EMMessage.Status.SUCCESS, card.status);
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.im_list);
        // The list shows the card by its title. The assertion message prints every visible text if
        // the check fails.
        assertTrue(visibleTexts(list).toString(), visibleTexts(list).contains("东京晴空塔天望甲板门票"));
    }

    private static String commands(String... titles) {
        // Builds the commands array for robot payloads. Ids start at 200, and "title:alias" splits
        // into title and alias, with an empty alias when there is no colon. Every entry points at
        // TYO with destination_type "1", so commands("东京", "大阪") gives ids 200 and 201.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < titles.length; i++) {
            String[] parts = titles[i].split(":");
            json.append(i > 0 ? "," : "").append("{\"id\":").append(200 + i).append(",\"title\":\"").append(parts[0])
                    .append("\",\"alias\":\"").append(parts.length > 1 ? parts[1] : "")
                    .append("\",\"destination_code\":\"TYO\",\"destination_type\":\"1\"}");
        }
        return json.append("]").toString();
    }

    /** 12 short menu entries on a narrow screen (Robolectric measures a glyph as 1 px). */
    @Test
    @Config(qualifiers = "w100dp")
    public void robotMenusFillTheCommandPanelAndTheChoicesGoBackToTheRobot() throws Exception {
        // signIn returns the home it signed in on, and the online service entry opens the chat.
        HomeActivity home = signIn();
        home.findViewById(R.id.online_service_rl).performClick();
        IMRobotActivity chat = follow(home, IMRobotActivity.class);
        settle();
        // With no menu yet the chat asks the robot for its destinations.
        EMMessage ask = sentTo(ROBOT).get(0);
        assertEquals("全部目的地", ((TextMessageBody) ask.getBody()).getMessage());
        assertEquals("-99", ask.getStringAttribute("destination_type"));

        robotSays("请选择目的地", "{\"content_type\":\"1\",\"text\":\"请选择目的地\",\"commands\":" + commands("东京", "大阪") + "}");
        assertTrue(visibleTexts(chat.im_list).contains("请选择目的地"));
        assertEquals(View.VISIBLE, chat.command_panel_fl.getVisibility());
        // The panel shows one button per command, in order.
        assertEquals(Arrays.asList("东京", "大阪"), visibleTexts(chat.command_panel_fl));

        // A choice goes back to the robot with its command id and destination code. Its title
        // becomes cityName and the all_project_tv label.
        withText(chat.command_panel_fl, "东京").performClick();
        settle();
        EMMessage city = last(sentTo(ROBOT));
        assertEquals("东京", ((TextMessageBody) city.getBody()).getMessage());
        // 200 is the id commands gave the first entry.
        assertEquals(200, city.getIntAttribute("command_id"));
        assertEquals("TYO", city.getStringAttribute("destination_code"));
        assertEquals("东京", IMRobotActivity.cityName);
        assertEquals("东京", chat.all_project_tv.getText().toString());

        robotSays("东京有这些玩法", "{\"content_type\":\"1\",\"text\":\"东京有这些玩法\",\"commands\":" + commands("门票景点:ticket", "美食餐厅",
                "交通出行", "温泉酒店", "购物折扣", "一日游览", "亲子乐园", "夜游观景", "主题乐园", "赏樱红叶", "和服体验", "包车服务") + "}");
        // Two to a row make six rows: four on the first page, two on the second.
        assertEquals(View.VISIBLE, chat.commandPanel.vp.getVisibility());
        // One dot per pager page: twelve commands at two per row make six rows, and at four rows
        // per page that is two pages.
        assertEquals(2, chat.commandPanel.dotsList.size());
        assertEquals(2, chat.commandPanel.vp.getAdapter().getCount());
        assertEquals(Arrays.asList("门票景点", "美食餐厅", "交通出行", "温泉酒店", "购物折扣", "一日游览", "亲子乐园", "夜游观景"),
                visibleTexts(chat.commandPanel.pageList.get(0).getView()));

        withText(chat.command_panel_fl, "门票景点").performClick();
        settle();
        // 门票景点 is the first command of the new menu, so its id is 200 again.
        assertEquals(200, last(sentTo(ROBOT)).getIntAttribute("command_id"));
        assertEquals("门票景点", ((TextMessageBody) last(sentTo(ROBOT)).getBody()).getMessage());
        // The panel closes for the answer; the menu button names the choice by its alias.
        assertEquals(View.GONE, chat.command_panel_fl.getVisibility());
        assertEquals("ticket", chat.menu_tv.getText().toString());
    }

    private static View ancestor(View view, int id) {
        // Walks up the parents from a text view to the enclosing row element with the given id,
        // whose click the tests perform. The id must be somewhere on that chain.
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The intent as the system hands it on: through a Parcel, as between processes. */
    private static Intent viaSystem(Intent intent) {
        // Writing the intent to a Parcel and reading it back runs its extras through parcelling.
        // The test can then check that a Serializable extra survives the trip.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading. Without it, createFromParcel would begin at the end
        // of the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Recycles the parcel once the copy has been built.
        parcel.recycle();
        return copy;
    }

    private static String files(String name) {
        // URL of a file on the test backend, which listens on its own port.
        return "https://127.0.0.1:" + backend.port() + "/files/" + name;
    }

    @Test
    public void robotArticleProductsLinkAndImageRowsOpenTheirScreens() throws Exception {
        HomeActivity home = signIn();
        home.findViewById(R.id.online_service_rl).performClick();
        IMRobotActivity chat = follow(home, IMRobotActivity.class);
        settle();

        // content_type 4 is an article row. Its article_rl block opens ArticleDetailActivity with
        // the article id.
        robotSays("东京寿司指南", "{\"content_type\":\"4\",\"article\":{\"article_id\":\"701\",\"title\":\"东京寿司指南\","
                + "\"brief\":\"从银座到筑地\",\"cover_image_url\":\"" + files("article.png") + "\"}}");
        ancestor(withText(chat.im_list, "东京寿司指南"), R.id.article_rl).performClick();
        Intent article = nextFromApp();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("701", article.getStringExtra("article_id"));

        // Template for one product; the three %s take the id, the name and the price.
        String product = "{\"product_id\":\"%s\",\"product_name\":\"%s\",\"price\":\"%s\",\"type\":1,\"sale_num\":\"12\","
                + "\"total_comments\":\"3\",\"is_flash_shipping\":\"0\",\"cover_url\":\"" + files("product.png") + "\"}";
        robotSays("为您推荐", "{\"content_type\":\"3\",\"products\":[" + String.format(product, "1001", "东京晴空塔天望甲板门票", "￥140") + ","
                + String.format(product, "1003", "东京成田/羽田机场中文司机接送机", "￥550") + "],\"commands\":" + commands("更多推荐") + "}");
        assertTrue(visibleTexts(chat.im_list).containsAll(Arrays.asList("东京晴空塔天望甲板门票", "东京成田/羽田机场中文司机接送机", "已售（12）|评论（3）")));
        // With more than one product the first card opens the list of all of them.
        ancestor(withText(chat.im_list, "东京晴空塔天望甲板门票"), R.id.product_1).performClick();
        // Routed through viaSystem, so the HtRobotMessage extra with both products must survive
        // parcelling.
        Intent browse = viaSystem(nextFromApp());
        assertEquals(ProductsBrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(2, ((HtRobotMessage) browse.getSerializableExtra("message")).products.size());

        // content_type 6 is a link card with an empty image_url. Clicking it opens
        // HiWebViewActivity on link_url.
        robotSays("签证攻略", "{\"content_type\":\"6\",\"link_url\":\"https://127.0.0.1:" + backend.port() + "/m/article/701\","
                + "\"link\":{\"title\":\"签证攻略\",\"description\":\"日本签证办理须知\",\"image_url\":\"\"}}");
        ancestor(withText(chat.im_list, "日本签证办理须知"), R.id.article_rl).performClick();
        Intent link = nextFromApp();
        assertEquals(HiWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://127.0.0.1:" + backend.port() + "/m/article/701", link.getStringExtra("url"));

        // A person of the customer service answers in plain text.
        EMMessage service = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        service.setFrom(SERVICE);
        service.addBody(new TextMessageBody("您好，我是客服小悦"));
        // Delivered without robotSays, because this plain service text carries no content
        // attribute.
        EMChatManager.getInstance().deliver(service);
        advance(Duration.ofMillis(100));
        assertTrue(visibleTexts(chat.im_list).contains("您好，我是客服小悦"));

        robotSays("图片", "{\"content_type\":\"2\",\"image_url\":\"" + files("banner.png") + "\"}");
        // mask_image appears only after the image row is built, so the test waits for it before
        // clicking.
        waitFor("robot image", () -> chat.findViewById(R.id.mask_image) != null);
        chat.findViewById(R.id.mask_image).performClick();
        // ZoomImageActivity gets the same URL and loads it into its image view.
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        assertEquals(files("banner.png"), zoom.getStringExtra("url"));
        ZoomImageActivity image = launch(ZoomImageActivity.class, zoom);
        waitFor("image", () -> image.image.getDrawable() != null);
    }

    @Test
    public void aFailedMessageIsSentAgainFromItsErrorMark() throws Exception {
        HomeActivity home = signIn();
        home.findViewById(R.id.online_service_rl).performClick();
        IMRobotActivity chat = follow(home, IMRobotActivity.class);
        settle();
        // Nothing goes out for an empty box.
        int before = sentTo(SERVICE).size();
        chat.findViewById(R.id.send_btn).performClick();
        assertEquals(before, sentTo(SERVICE).size());

        // The chat server drops the connection; the text fails.
        EMChatManager.getInstance().logout();
        chat.input_et.setText("订单什么时候出票？");
        chat.findViewById(R.id.send_btn).performClick();
        settle();
        EMMessage text = last(sentTo(SERVICE));
        // With no connection the send ends as FAIL, and the row's error mark becomes visible.
        assertEquals(EMMessage.Status.FAIL, text.status);
        // The error mark is looked up in the text view's parent, the bubble row.
        View error = ((View) withText(chat.im_list, "订单什么时候出票？").getParent()).findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());

        // The app logs its chat account in again (as at its next start); the user sends once more.
        MessageHelper.getInstance().autoLogin();
        // Waits for the connection so that the resend runs while connected.
        waitFor("chat login", () -> EMChatManager.getInstance().isConnected());
        error.performClick();
        advance(Duration.ofMillis(100));
        // Clicking the error mark asks for confirmation in a dialog. The positive button resends
        // the same message object, whose status then turns to SUCCESS.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("重新发送这条消息？", shadowOf(again).getMessage().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(EMMessage.Status.SUCCESS, text.status);
        // The resend reuses the failed message. The conversation is therefore longer by one, for
        // that text alone, not by two.
        assertEquals(before + 1, sentTo(SERVICE).size());
    }

    @Test
    public void signInLogsTheChatInAsTheCustomersChatAccountAndSignOutEndsIt() throws Exception {
        HomeActivity home = signIn();
        // signIn has already logged the chat account in.
        assertTrue(EMChatManager.getInstance().isConnected());
        home.findViewById(R.id.online_service_rl).performClick();
        IMRobotActivity chat = follow(home, IMRobotActivity.class);
        chat.input_et.setText("你好");
        chat.findViewById(R.id.send_btn).performClick();
        settle();
        // The seed account's chat id: the server's login answer named it.
        assertEquals("pr10001", last(sentTo(SERVICE)).getFrom());
        // Closes the chat so the logout happens from the home screen.
        chat.finish();

        home.findViewById(R.id.user_logout).performClick();
        advance(Duration.ofMillis(100));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您真的要退出登录吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog ends the chat session. The test waits for the disconnect and then
        // checks that MessageHelper reports isLogin false.
        waitFor("chat logout", () -> !EMChatManager.getInstance().isConnected());
        assertFalse(MessageHelper.getInstance().isLogin);
    }

    @Test
    public void theCityPagesChatChoosesItsCityAtOnce() throws Exception {
        HomeActivity home = signIn();
        home.mainTabVp.setCurrentItem(1);
        ((View) home.findViewById(R.id.steward_head_portrait).getParent()).performClick();
        IMRobotActivity chat = followFromApp(IMRobotActivity.class);
        settle();
        // From the city page, the first robot message already names the city TYO instead of asking
        // for all destinations.
        EMMessage city = sentTo(ROBOT).get(0);
        assertEquals("东京", ((TextMessageBody) city.getBody()).getMessage());
        assertEquals("TYO", city.getStringAttribute("destination_code"));
        assertEquals("东京", chat.all_project_tv.getText().toString());
        // Nothing is sent to the service for a destination.
        assertEquals(0, sentTo(SERVICE).size());
    }

    @Test
    public void anOrdersServiceChatSendsTheOrderToTheService() throws Exception {
        signIn();
        // As the order push opens the order.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        // Launched directly with an order_id extra, without passing through the order list.
        push.putExtra("order_id", "20160001");
        OrderDetailActivity order = launch(OrderDetailActivity.class, push);
        // online_service_rl exists only after the order has loaded, and 200 ms more let it lay
        // out.
        waitFor("order service", () -> order.findViewById(R.id.online_service_rl) != null);
        advance(Duration.ofMillis(200));
        order.findViewById(R.id.online_service_rl).performClick();
        IMRobotActivity chat = follow(order, IMRobotActivity.class);
        settle();

        JSONObject content = sentTo(SERVICE).get(0).getJSONObjectAttribute("content");
        assertEquals("订单号：20160001", content.getString("text"));
        assertEquals("20160001", content.getString("content_id"));
        // ref_id carries the customer id 10001. The title starts with the order label, and the
        // list shows that same title.
        assertEquals("10001", content.getString("ref_id"));
        assertTrue(content.getString("title"), content.getString("title").startsWith("订单："));
        assertTrue(visibleTexts(chat.im_list).contains(content.getString("title")));
    }

    @Test
    public void aMerchantsChatSendsTheMerchantWithoutAPrice() throws Exception {
        HomeActivity home = signIn();
        home.mainTabVp.setCurrentItem(1);
        tap(withText(home.findViewById(R.id.blank_location_fragment), "银座 久兵卫"));
        MerchantListActivity merchant = followFromApp(MerchantListActivity.class);
        waitFor("merchant", () -> merchant.findViewById(R.id.merchant_name) != null);
        RecyclerView rows = (RecyclerView) merchant.findViewById(R.id.recycler);
        // online_chat sits in the last row, so the list is scrolled there first to have that row
        // bound.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        advance(Duration.ofMillis(200));
        merchant.findViewById(R.id.online_chat).performClick();
        IMRobotActivity chat = follow(merchant, IMRobotActivity.class);
        settle();

        JSONObject content = sentTo(SERVICE).get(0).getJSONObjectAttribute("content");
        assertEquals("银座 久兵卫", content.getString("title"));
        // Unlike the product and order cards, a merchant card has no text field, so no price is
        // sent. The message body is the merchant name.
        assertFalse(content.has("text"));
        assertEquals("1", content.getString("content_id"));
        assertEquals("银座 久兵卫", ((TextMessageBody) sentTo(SERVICE).get(0).getBody()).getMessage());
    }
}
