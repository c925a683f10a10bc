/*
 * Hashes a byte array with MD5 and spells the 16-byte digest as 32 lowercase hex characters.
 */
package com.branozo.onesdk.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * 获取MD5（小写十六进制）
     */
    public static String getMessageDigest(byte[] buffer) {
        try {
            byte[] tmpDigest = MessageDigest.getInstance("MD5").digest(buffer);
            StringBuilder tmpBuilder = new StringBuilder();
            for (byte tmpByte : tmpDigest) {
                // %02x pads to two digits and treats each byte as unsigned: 0x0a gives "0a" and -1
                // gives "ff".
                tmpBuilder.append(String.format("%02x", tmpByte));
            }
            return tmpBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
