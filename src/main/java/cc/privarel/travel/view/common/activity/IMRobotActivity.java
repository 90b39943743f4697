package cc.privarel.travel.view.common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.EMConversationAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HtDialogs;
import cc.privarel.travel.models.HtNormalMessage;
import cc.privarel.travel.models.HtRobotCommand;
import cc.privarel.travel.models.HtRobotMessage;
import cc.privarel.travel.models.HtSecretary;
import cc.privarel.travel.models.ShowPrices;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.DialogHelper;
import cc.privarel.travel.view.common.fragment.RobotCommandPanel;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat with the robot and the human customer service. The list shows the assistant's intro card
 * and greetings, then the messages of both conversations by time, with a divider where the talk
 * passes between robot and service. Commands go to the robot, which answers with messages whose
 * "commands" fill the command panel: level -1 lists destinations, 0 a destination's menu, 1 a
 * sub-menu. Typed text goes to the customer service, and so does the product, merchant or order
 * the chat was opened about.
 */
public class IMRobotActivity extends BaseActivity {

    private static final String TAG = "IMRobotActivity";
    // Integer rows of the list: the talk passes from the robot to the service (1001) or back (1002).
    private static final int LINE_TO_SERVICE = 1001;
    private static final int LINE_TO_ROBOT = 1002;

    // The destination chosen in the robot's destination list; kept while the app runs.
    public static String cityName;

    public TextView all_project_tv;
    public TextView menu_tv;
    public EditText input_et;
    public RecyclerView im_list;
    public View command_panel_fl;
    // Whether the robot's next commands open the panel by themselves.
    public boolean needShowPanel = true;
    // Level of the commands on the panel: -1 destinations, 0 first menu, 1 second menu.
    public int robotFragmentLevel = -1;
    public ArrayList<HtRobotCommand> commands;
    public RobotCommandPanel commandPanel;

    public EMConversationAdapter adapter;
    public List<Object> messageList = new ArrayList<Object>();
    public HtSecretary secretary;
    public EMConversation robotConversation;
    public EMConversation serviceConversation;

    private String robotKefu;
    private String kefu;
    // Level the commands of the robot's next answer belong to.
    private int nextLevel = -1;
    // A command is with the robot and its answer has not come yet.
    private boolean waitingRobot;
    private BroadcastReceiver newMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_im_robot);
        ViewHelper.changeTitle("悦行小助手", this);
        // The assistant tab shows the unread count instead of the first-chat text from now on.
        getSharedPreferences("isFirstChat", MODE_PRIVATE).edit().putBoolean("isFirstChat", false).apply();

        all_project_tv = (TextView) findViewById(R.id.all_project_tv);
        menu_tv = (TextView) findViewById(R.id.menu_tv);
        input_et = (EditText) findViewById(R.id.input_et);
        im_list = (RecyclerView) findViewById(R.id.im_list);
        command_panel_fl = findViewById(R.id.command_panel_fl);

        robotKefu = DataProvider.getInstance().getRobotKefu();
        kefu = DataProvider.getInstance().getKefu();

        secretary = (HtSecretary) DataProvider.getInstance().get("secretary");
        buildMessageList();
        im_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EMConversationAdapter(this, this, messageList,
                secretary != null ? secretary.service_intro.avatar : null,
                secretary != null ? secretary.service_block.name : null, beginPosition());
        im_list.setAdapter(adapter);
        scrollToBottom();
        if (secretary == null) {
            loadSecretary();
        }

        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        all_project_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needShowPanel = false;
                showAllLocation();
            }
        });
        menu_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (command_panel_fl.getVisibility() == View.VISIBLE) {
                    hiddenMenu();
                } else if (commands != null) {
                    hideSoftKeyboard();
                    showPanel();
                }
            }
        });

        newMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String from = intent.getStringExtra("from");
                if (robotKefu.equals(from)) {
                    waitingRobot = false;
                    refreshMessages();
                    takeRobotCommands(true);
                } else if (kefu.equals(from)) {
                    refreshMessages();
                }
            }
        };
        registerReceiver(newMessageReceiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
        // Messages that came in before a receiver was registered are broadcast from here on.
        EMChat.getInstance().setAppInited();

        if ("destination".equals(getIntent().getStringExtra("fromWhere"))) {
            // The chat was opened from a destination page: that destination is chosen at once,
            // as if picked from the robot's destination list.
            HtRobotCommand command = new HtRobotCommand();
            command.title = getIntent().getStringExtra("destinationName");
            command.destination_code = getIntent().getStringExtra("destinationCode");
            command.destination_type = "";
            robotFragmentLevel = -1;
            sendCommandMessage(MessageHelper.getInstance().createCommandMessage(command.id,
                    command.destination_code, command.destination_type, command.title), command);
            cityName = command.title;
        } else {
            // Otherwise the panel goes on where the last robot answer left it, or starts with the
            // destination list.
            robotFragmentLevel = cityName == null ? -1 : 0;
            takeRobotCommands(false);
            if (commands == null) {
                showAllLocation();
            } else {
                showPanel();
            }
        }
        all_project_tv.setText(cityName != null ? cityName : "全部目的地");

        if (getIntent().getBooleanExtra("need_expand_message", false)) {
            sendExpandMessage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMessages();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(newMessageReceiver);
        super.onDestroy();
    }

    /**
     * Sends a command from the panel to the robot; its answer brings the commands of the next
     * level (the second menu stays the deepest).
     */
    public void sendCommandMessage(EMMessage message, HtRobotCommand command) {
        HTLog.d(TAG, "command %s: %s", command.id, command.title);
        nextLevel = Math.min(robotFragmentLevel + 1, 1);
        needShowPanel = true;
        if (robotFragmentLevel == -1) {
            // A new destination starts its menus afresh.
            DataProvider.getInstance().clear("first_menu_tv");
            DataProvider.getInstance().clear("second_menu_tv");
            menu_tv.setText("分类");
        }
        waitingRobot = true;
        sendMessage(message);
    }

    /**
     * Asks the robot for its destination list, which opens on the panel as level -1 when it
     * comes.
     */
    public void showAllLocation() {
        command_panel_fl.setVisibility(View.GONE);
        nextLevel = -1;
        EMMessage message = MessageHelper.getInstance().createCommandMessage(0, "", "-99", "全部目的地");
        waitingRobot = true;
        sendMessage(message);
    }

    /**
     * Closes the command panel after a menu choice so that the robot's answer can be read; the
     * menu button names the choice and opens the panel again.
     */
    public void hiddenMenu() {
        needShowPanel = false;
        command_panel_fl.setVisibility(View.GONE);
        Object label = DataProvider.getInstance().get(robotFragmentLevel == 1 ? "second_menu_tv" : "first_menu_tv");
        if (label != null) {
            menu_tv.setText((String) label);
        }
    }

    public void hideSoftKeyboard() {
        ViewHelper.hideKeyboard(this);
    }

    public void showSendAgainDialog(final EMMessage message) {
        DialogHelper.showConfirmation(getFragmentManager(), "提示", "重新发送这条消息？", new DialogHelper.DialogActionHandler() {
            @Override
            public void onResult(ACTION_RESULT result) {
                if (result == ACTION_RESULT.ACTION_RESULT_OK) {
                    sendMessage(message);
                }
            }
        });
    }

    private void sendText() {
        String text = input_et.getText().toString().trim();
        if (StringUtil.isEmpty(text)) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(text));
        message.setReceipt(kefu);
        input_et.setText("");
        sendMessage(message);
    }

    /**
     * Sends the customer service the product, merchant or order the chat was opened about. It
     * shows as the user's message with the item's title.
     */
    private void sendExpandMessage() {
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        HtNormalMessage content = new HtNormalMessage();
        content.dest_type = type;
        if ("order".equals(type)) {
            content.title = "订单：" + intent.getStringExtra("order_product_cn_name");
            content.text = "订单号：" + intent.getStringExtra("order_id");
            content.content_id = intent.getStringExtra("order_id");
            content.ref_id = intent.getStringExtra("user_id");
        } else {
            content.title = intent.getStringExtra("title");
            // Products send their ShowPrices, merchants an empty String.
            Serializable price = intent.getSerializableExtra("price");
            if (price instanceof ShowPrices) {
                content.text = "￥" + ((ShowPrices) price).price;
            }
            content.content_id = intent.getStringExtra("desc");
            content.image_url = intent.getStringExtra("img_url");
            content.link_url = intent.getStringExtra("item_url");
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(content.text != null ? content.title + " " + content.text : content.title));
        message.setAttribute("type", MessageHelper.USER_COMMENT);
        try {
            message.setAttribute("content", new JSONObject(JSON.toJSONString(content)));
        } catch (JSONException e) {
            HTLog.e(TAG, e.getMessage());
        }
        message.setReceipt(kefu);
        sendMessage(message);
    }

    private void sendMessage(final EMMessage message) {
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMessages();
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                HTLog.e(TAG, error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No answer comes for a command that did not go out.
                        if (robotKefu.equals(message.getTo())) {
                            waitingRobot = false;
                        }
                        refreshMessages();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        refreshMessages();
    }

    /**
     * Takes the commands of the newest robot message, when it has any, as the panel's commands
     * at the level they were asked for, and opens the panel when wanted.
     */
    private void takeRobotCommands(boolean answer) {
        for (int i = messageList.size() - 1; i >= beginPosition(); i--) {
            Object item = messageList.get(i);
            if (item instanceof EMMessage && ((EMMessage) item).direct == EMMessage.Direct.RECEIVE
                    && robotKefu.equals(((EMMessage) item).getFrom())) {
                HtRobotMessage robotMessage = adapter.resRobot((EMMessage) item, i);
                if (robotMessage != null && robotMessage.commands != null && robotMessage.commands.size() > 0) {
                    commands = robotMessage.commands;
                    if (answer) {
                        robotFragmentLevel = nextLevel;
                        // The destination list was asked for, so it opens even when the panel
                        // was closed.
                        if (needShowPanel || robotFragmentLevel == -1) {
                            showPanel();
                        }
                    }
                }
                return;
            }
        }
    }

    private void showPanel() {
        commandPanel = new RobotCommandPanel();
        commandPanel.commands = commands;
        getSupportFragmentManager().beginTransaction().replace(R.id.command_panel_fl, commandPanel).commitAllowingStateLoss();
        command_panel_fl.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the list from both conversations, marks them read and scrolls to the newest
     * message.
     */
    private void refreshMessages() {
        if (adapter == null) {
            return;
        }
        buildMessageList();
        adapter.beginPosition = beginPosition();
        adapter.notifyConversation(messageList);
        scrollToBottom();
    }

    private void buildMessageList() {
        // Fetched each time: a chat login in the meantime brings the account's own conversations.
        robotConversation = EMChatManager.getInstance().getConversation(robotKefu);
        serviceConversation = EMChatManager.getInstance().getConversation(kefu);
        List<Object> list = new ArrayList<Object>();
        if (secretary != null) {
            list.add(secretary.service_intro);
            if (secretary.dialogs != null) {
                List<HtDialogs> dialogs = new ArrayList<HtDialogs>(secretary.dialogs);
                Collections.sort(dialogs, new Comparator<HtDialogs>() {
                    @Override
                    public int compare(HtDialogs a, HtDialogs b) {
                        return a.display_order - b.display_order;
                    }
                });
                list.addAll(dialogs);
            }
        }
        List<EMMessage> messages = new ArrayList<EMMessage>(robotConversation.getAllMessages());
        messages.addAll(serviceConversation.getAllMessages());
        Collections.sort(messages, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage a, EMMessage b) {
                return a.getMsgTime() < b.getMsgTime() ? -1 : (a.getMsgTime() == b.getMsgTime() ? 0 : 1);
            }
        });
        Boolean lastFromRobot = null;
        for (EMMessage message : messages) {
            boolean fromRobot = robotKefu.equals(message.direct == EMMessage.Direct.SEND ? message.getTo() : message.getFrom());
            if (lastFromRobot != null && lastFromRobot != fromRobot) {
                list.add(fromRobot ? LINE_TO_ROBOT : LINE_TO_SERVICE);
            }
            list.add(message);
            lastFromRobot = fromRobot;
        }
        if (waitingRobot) {
            list.add("inputting");
        }
        robotConversation.markAllMessagesAsRead();
        serviceConversation.markAllMessagesAsRead();
        messageList = list;
    }

    // The intro card and the greetings stand before the first message.
    private int beginPosition() {
        if (secretary == null) {
            return 0;
        }
        return 1 + (secretary.dialogs != null ? secretary.dialogs.size() : 0);
    }

    private void scrollToBottom() {
        if (messageList.size() > 0) {
            im_list.scrollToPosition(messageList.size() - 1);
        }
    }

    private void loadSecretary() {
        VolleyRequestManager.getInstance().get(true, URLProvider.EMFirstChat, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Object data = response.opt("data");
                if (data == null) {
                    return;
                }
                secretary = JSON.parseObject(data.toString(), HtSecretary.class);
                DataProvider.getInstance().put("secretary", secretary);
                adapter.imageURL = secretary.service_intro.avatar;
                adapter.name = secretary.service_block.name;
                refreshMessages();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HTLog.e(TAG, error.getMessage());
            }
        });
    }
}
