/*
 * Stand-in for the e-wallet library's text helpers that the gateway calls.
 */
package com.jalrolix.ewallet.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    public static String padLeft(String s, int length, char c) {
        StringBuilder padded = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            padded.append(c);
        }
        return padded.append(s).toString();
    }

    /**
     * The current local time as yyyyMMddHHmmss.
     */
    public static String getCurrentDateFullString() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Keeps the digits of a mobile number and drops the leading zeros of a dialling prefix, so
     * "+84 912-345-678", "0084912345678" and "84912345678" all give "84912345678".
     */
    public static String refineMobileNumber(String msisdn) {
        return msisdn.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    /**
     * The amount as a plain number, without exponent or trailing zeros: 1500.0 gives "1500".
     */
    public static String formatAmount(Double amount) {
        return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }
}
