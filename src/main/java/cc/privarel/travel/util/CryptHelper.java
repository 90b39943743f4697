package cc.privarel.travel.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of UTF-8 text, as lower-case hex.
 */
public class CryptHelper {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String SHA1(String text) throws NoSuchAlgorithmException {
        return digestHex("SHA-1", text);
    }

    /**
     * Digest of the UTF-8 bytes of text with the given algorithm ("MD5", "SHA-1", "SHA-256"), two
     * lower-case hex digits a byte.
     */
    static String digestHex(String algorithm, String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
