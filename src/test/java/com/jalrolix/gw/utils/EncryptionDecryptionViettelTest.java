/*
 * Checks that encrypt512 returns the lowercase hex SHA-512 digest of the string, using the known
 * digest of "abc".
 */
package com.jalrolix.gw.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncryptionDecryptionViettelTest {

    @Test
    public void givesSha512Hex() {
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                EncryptionDecryptionViettel.encrypt512("abc"));
    }
}
