package cc.privarel.travel.util;

import cc.privarel.travel.application.HiApplication;

import com.umeng.message.UmengRegistrar;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Null-safe string checks, the device id, event labels and the SHA-256 digest.
 */
public class StringUtil {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Event label: the arguments joined with "|", a null argument as an empty part; ("12", "34",
     * "name") gives "12|34|name".
     */
    public static String arg2String(String... args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            if (args[i] != null) {
                sb.append(args[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The push registration id of this install (sent as "sn" and saved as the device token);
     * empty while push has not registered.
     */
    public static String getDeviceID() {
        String id = UmengRegistrar.getRegistrationId(HiApplication.getAppContext());
        return id == null ? "" : id;
    }

    /**
     * True for a missing date and for the server's placeholder dates ("0000-00-00" and the like).
     */
    public static boolean isDateEmpty(String date) {
        return isEmpty(date) || date.startsWith("0000");
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * SHA-256 of the UTF-8 text as 64 lower-case hex digits.
     */
    public static String encryptToSHA(String text) {
        try {
            return CryptHelper.digestHex("SHA-256", text);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform ships SHA-256
            throw new IllegalStateException(e);
        }
    }
}
