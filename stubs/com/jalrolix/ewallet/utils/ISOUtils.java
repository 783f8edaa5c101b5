/*
 * Stand-in for the e-wallet library's message signing: the signature field holds the SHA-512 hex
 * of the MTI and every other field, so the receiver can sign a copy again and compare.
 */
package com.jalrolix.ewallet.utils;

import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;

import org.apache.commons.codec.digest.DigestUtils;

public class ISOUtils {

    public static IsoObject signMessage(IsoObject iso) {
        int signatureField = CoreFieldMap.MESSAGES_SIGNATURE.getFldNo();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < signatureField; i++) {
            if (iso.hasField(i)) {
                content.append(i).append('=').append(iso.getString(i)).append('|');
            }
        }
        iso.set(signatureField, DigestUtils.sha512Hex(content.toString()));
        return iso;
    }
}
