/*
 * Hashes a string's UTF-8 bytes with MD5 and spells the 16-byte digest as lower-case hex, two
 * characters per byte, so the result always has 32 characters.
 */
package ke.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 加密
 */
public class MD5 {

    /**
     * 字符串的MD5值
     * @param content 要加密的字符串（UTF-8）
     * @return 32位小写十六进制
     */
    public static String encryptStrByMD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The mask removes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xF
                // is 10, so the pair is 'a' then 'b'.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
