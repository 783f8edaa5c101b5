/*
 * Stand-in for the ISO 8583 library's text helpers that this code calls.
 */
package org.jpos.iso;

public class ISOUtil {

    /**
     * Unlike jPOS, which trims s before the length check, this stub pads s untrimmed.
     */
    public static String padleft(String s, int len, char c) throws ISOException {
        if (s.length() > len) {
            throw new ISOException("invalid len " + s.length() + "/" + len);
        }
        StringBuilder d = new StringBuilder(len);
        for (int i = s.length(); i < len; i++) {
            d.append(c);
        }
        return d.append(s).toString();
    }

    public static String byte2hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
