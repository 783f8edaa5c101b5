/*
 * Returns the lowercase hex SHA-512 digest of the given string, computed by Apache Commons Codec.
 */
package com.jalrolix.gw.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptionDecryptionViettel {
	public static String encrypt512(String stringText) {
        return DigestUtils.sha512Hex(stringText);
    }
}
