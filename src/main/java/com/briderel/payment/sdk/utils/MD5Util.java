/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hex.
 */
package com.briderel.payment.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * 计算字符串（UTF-8）的 MD5，返回32位小写十六进制
     */
    public static String getMd5(String str) throws Exception {
        byte[] hashBytes = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            // %02x keeps leading zeros and prints negative bytes unsigned: 0x0a becomes 0a and -1
            // becomes ff, so the result is always 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
