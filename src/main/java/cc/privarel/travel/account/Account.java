/*
 * Models a signed-in user and round-trips it through SharedPreferences. save writes the type code,
 * user id, screen name and avatar URL under fixed keys, plus the extra info map serialized with
 * Java object streams and Base64-encoded. The SharedPreferences constructor reads the same keys
 * back, and clear removes them. The base login and logout do no work and simply return true.
 */
package cc.privarel.travel.account;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class Account {
    /**
     * Account kinds, each carrying a fixed int code; the code, not the ordinal, is what gets
     * stored.
     */
    public enum AccountType {
        AccountTypeDefault(0),
        AccountTypeSinaWeibo(1),
        AccountTypeTwitter(2),
        AccountTypeFacebook(3),
        AccountTypeWeChat(4),
        AccountTypeQQ(5),
        AccountTypePhone(6);


        private final int value;
        private AccountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a stored code back to a type; any unknown code, such as 9 or -1, falls back to
         * AccountTypeDefault rather than throwing.
         */
        public static AccountType valueOf(int value) {
            AccountType accountType;
            switch (value) {
                case 1:
                    accountType = AccountTypeSinaWeibo;
                    break;
                case 2:
                    accountType = AccountTypeTwitter;
                    break;
                case 3:
                    accountType = AccountTypeFacebook;
                    break;
                case 4:
                    accountType = AccountTypeWeChat;
                    break;
                case 5:
                    accountType = AccountTypeQQ;
                    break;
                case 6:
                    accountType = AccountTypePhone;
                    break;
                default:
                    accountType = AccountTypeDefault;
                    break;
            }
            return accountType;
        }

    }


    protected AccountType accountType;
    /**
     * Dereferences accountType, so an account built with a null type throws here.
     */
    public int getAccountType() {
        return accountType.getValue();
    }
    public Account(AccountType type) {
        this.accountType = type;
    }
    public boolean login(){
        return true;
    }
    public boolean logout() {
        return true;
    }

    String userId;
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    String screenName;
    public String getScreenName() {
        return screenName;
    }
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    String avatarURL;
    public String getAvatarURL() {
        return avatarURL;
    }
    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    /**
     * Optional extras; when null, save writes no key for them.
     */
    Map<String, String>additionalAccountInfo;
    public Map<String, String> getAdditionalAccountInfo() {
        return additionalAccountInfo;
    }
    public void setAdditionalAccountInfo(Map<String, String> additionalAccountInfo) {
        this.additionalAccountInfo = additionalAccountInfo;
    }

    /**
     * Only stages values in the caller's editor; committing is left to the caller.
     */
    public void save(SharedPreferences.Editor editor) {
        editor.putInt("accountType", accountType.getValue());
        editor.putString("userId", userId);
        editor.putString("screenName", screenName);
        editor.putString("avatarURL", avatarURL);

        try {
            // A null map writes nothing, so any value staged or stored earlier under this key is
            // left as it was.
            if (additionalAccountInfo != null) {
                ByteArrayOutputStream toByte = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(toByte);
                oos.writeObject(additionalAccountInfo);
                String base64 = Base64.encodeToString(toByte.toByteArray(), Base64.DEFAULT);
                editor.putString("additionalAccountInfo", base64);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Also drops the emId and emPassword keys, which this class never writes itself.
     */
    public void clear(SharedPreferences.Editor editor) {
        editor.remove("accountType");
        editor.remove("userId");
        editor.remove("screenName");
        editor.remove("avatarURL");

        editor.remove("additionalAccountInfo");

        editor.remove("emId");
        editor.remove("emPassword");
    }

    @SuppressWarnings("unchecked")
    public Account(SharedPreferences sharedPref) {
        // A missing type key yields code 0, which maps to the default type.
        int type = sharedPref.getInt("accountType", AccountType.AccountTypeDefault.getValue());
        accountType = AccountType.valueOf(type);
        // Missing string fields come back as empty strings, not null.
        userId = sharedPref.getString("userId", "");
        screenName = sharedPref.getString("screenName", "");
        avatarURL = sharedPref.getString("avatarURL", "");

        try {
            String info = sharedPref.getString("additionalAccountInfo", "");
            if (info != "") {
                // Decoding reverses save: Base64 text to bytes, then one object read from an
                // object stream and cast to a string map.
                byte[] base64Bytes = Base64.decode(info, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                additionalAccountInfo = (Map<String, String>)ois.readObject();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
