package cc.privarel.travel.util;

import android.content.Context;
import android.content.SharedPreferences;

import cc.privarel.travel.application.HiApplication;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

/**
 * The app's side of the Easemob chat with customer service (DataProvider.getKefu()) and the robot
 * (DataProvider.getRobotKefu()): the chat account of the signed-in customer, the chat login state
 * and the messages the app builds itself.
 */
public class MessageHelper {

    private static final String TAG = "MessageHelper";
    private static final String PREF = "privarel.pref";
    private static final String CUSTOMER_ID_KEY = "MessageHelper.customerId";
    private static final String PASSWORD_KEY = "MessageHelper.password";

    /**
     * Value of the "type" attribute of the message a user opens a chat with about an order or a
     * product (shown as the user's "begin" card); ordinary messages have none ("0").
     */
    public static final String USER_COMMENT = "1";

    private static MessageHelper instance;

    /**
     * True once the chat login has succeeded.
     */
    public volatile boolean isLogin;

    private String customerId;
    private String password;

    private MessageHelper() {
        SharedPreferences sp = preferences();
        customerId = sp.getString(CUSTOMER_ID_KEY, null);
        password = sp.getString(PASSWORD_KEY, null);
    }

    public static synchronized MessageHelper getInstance() {
        if (instance == null) {
            instance = new MessageHelper();
        }
        return instance;
    }

    /**
     * Keeps the chat account of the customer who just signed in, so that the chat can log in
     * again on the next start.
     */
    public void initCustomer(String easemobCustomerId, String password) {
        this.customerId = easemobCustomerId;
        this.password = password;
        preferences().edit()
                .putString(CUSTOMER_ID_KEY, easemobCustomerId)
                .putString(PASSWORD_KEY, password)
                .commit();
    }

    /**
     * Logs the kept chat account in again (at app start); does nothing when no customer has
     * signed in.
     */
    public void autoLogin() {
        if (StringUtil.isEmpty(customerId) || StringUtil.isEmpty(password)) {
            return;
        }
        EMChatManager.getInstance().login(customerId, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                EMChatManager.getInstance().loadAllConversations();
                isLogin = true;
            }

            @Override
            public void onError(int code, String message) {
                HTLog.e(TAG, "chat login failed: " + code + " " + message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    /**
     * Ends the chat session with the account and forgets the chat account.
     */
    public void logout() {
        isLogin = false;
        customerId = null;
        password = null;
        preferences().edit().remove(CUSTOMER_ID_KEY).remove(PASSWORD_KEY).commit();
        EMChatManager.getInstance().logout();
    }

    /**
     * A text message to the robot that runs one of its menu commands: the text is the command's
     * title, and the attributes "command" (true), "command_id", "destination_code" and
     * "destination_type" tell the robot what to do.
     */
    public EMMessage createCommandMessage(int commandId, String destinationCode, String destinationType, String title) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(title));
        message.setReceipt(DataProvider.getInstance().getRobotKefu());
        message.setAttribute("command", true);
        message.setAttribute("command_id", commandId);
        message.setAttribute("destination_code", destinationCode);
        message.setAttribute("destination_type", destinationType);
        return message;
    }

    /**
     * Whether the message has the attribute attrName holding a JSON object.
     */
    public boolean isJSONObjectExits(EMMessage message, String attrName) {
        try {
            return message.getJSONObjectAttribute(attrName) != null;
        } catch (EaseMobException e) {
            return false;
        }
    }

    private static SharedPreferences preferences() {
        return HiApplication.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
