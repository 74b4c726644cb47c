/*
 * Encodes bytes in the Base64 bit layout, but the last two symbols of its alphabet differ from the
 * standard set. It adds a space after every 15 complete four-character groups, which is every 60
 * characters. One loop handles whole 3-byte groups, then a tail of one or two bytes is padded with
 * '='.
 */
package com.milavan.approtect.check;

/**
 * 自定义Base64编码工具类
 */
public final class CustomBase64Encoder {

    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_*".toCharArray();

    public static String encode(byte[] data) {
        int i;
        int len = data.length;
        // The capacity is only a sizing hint, and the buffer grows if output exceeds it.
        StringBuffer buf = new StringBuffer((data.length * 3) / 2);
        // The loop takes only whole triples. For 5 bytes, it runs once at i=0 and leaves len-i ==
        // 2 for the tail.
        int end = len - 3;
        int quad = 0;
        int trip;
        for (i = 0; i <= end; i = i + 3) {
            trip = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            buf.append(alphabet[(trip >> 18) & 0x3f]);
            buf.append(alphabet[(trip >> 12) & 0x3f]);
            buf.append(alphabet[(trip >> 6) & 0x3f]);
            buf.append(alphabet[trip & 0x3f]);
            // 每15组后插入一个空格
            quad++;
            // After the 15th group the counter resets and a space is written. A tail group never
            // counts toward this.
            if (quad > 14) {
                quad = 0;
                buf.append(" ");
            }
        }
        // Two leftover bytes fill 16 bits and yield three symbols plus one '='. One leftover byte
        // yields two symbols plus "==".
        if (len - i == 2) {
            trip = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            buf.append(alphabet[(trip >> 18) & 0x3f]);
            buf.append(alphabet[(trip >> 12) & 0x3f]);
            buf.append(alphabet[(trip >> 6) & 0x3f]);
            buf.append("=");
        } else if (len - i == 1) {
            trip = (data[i] & 0xff) << 16;
            buf.append(alphabet[(trip >> 18) & 0x3f]);
            buf.append(alphabet[(trip >> 12) & 0x3f]);
            buf.append("==");
        }
        return buf.toString();
    }

}
