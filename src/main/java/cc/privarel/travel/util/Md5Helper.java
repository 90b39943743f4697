package cc.privarel.travel.util;

import java.security.NoSuchAlgorithmException;

/**
 * MD5 of text as lower-case hex (used as a cache key).
 */
public class Md5Helper {

    public static String getMD5(String text) {
        try {
            return CryptHelper.digestHex("MD5", text);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform ships MD5
            throw new IllegalStateException(e);
        }
    }
}
