/*
 * Stand-in for the MD5 helper shipped with android-pdfview (org.vudroid.core.utils.MD5StringUtil),
 * which cannot be had for this build. The MD5 digest of a string's UTF-8 bytes, as lower-case hex.
 */
package org.vudroid.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5StringUtil {

    private MD5StringUtil() {
    }

    public static String md5StringFor(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
