/*
 * Checks the message builders in CoreAppUtils. Each one must give a 0200 message with its own
 * process code and a phone number cut down to digits without leading zeros, in FROM_PHONE or, for
 * the commission, in TO_PHONE. Each must also carry a request id made of 13 digits, the phone's
 * last six digits and a six-digit sequence, and a signature that already covers every field.
 */
package com.jalrolix.gw.coreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;

import org.junit.Test;

public class CoreAppUtilsTest {

    private static String field(IsoObject iso, CoreFieldMap field) {
        return iso.getString(field.getFldNo());
    }

    @Test
    public void buildsSignedRequestsWithProcessCodePhoneAndRequestId() throws Exception {
        IsoObject[] requests = {
            CoreAppUtils.resetPin("+84 912345678", 7L, "C1"),
            CoreAppUtils.unlockAccount("84912345678", 7L, "C1"),
            CoreAppUtils.createIsoObjectUnLockForChangeSim("B1", "7", "0084912345678"),
            CoreAppUtils.createIsoObjectPayCommission("B2", "7", "84912345678", 1500.0)
        };
        String[] processCodes = {"001006", "003005", "003212", "035200"};
        CoreFieldMap[] phoneFields = {CoreFieldMap.FROM_PHONE, CoreFieldMap.FROM_PHONE, CoreFieldMap.FROM_PHONE, CoreFieldMap.TO_PHONE};
        for (int i = 0; i < requests.length; i++) {
            IsoObject iso = requests[i];
            assertEquals("0200", iso.getMTI());
            assertEquals(processCodes[i], field(iso, CoreFieldMap.PROCESS_CODE));
            assertEquals("84912345678", field(iso, phoneFields[i]));
            assertTrue(iso.getRequestId(), iso.getRequestId().matches("\\d{13}345678\\d{6}"));
            String signature = iso.getMessagesSignature();
            // Signing again must not change the signature, so each builder signs after setting its
            // last field.
            assertEquals(signature, ISOUtils.signMessage(iso).getMessagesSignature());
        }
        // The amount 1500.0 is written without a fraction. The account id goes into TO_ACCOUNT_ID
        // for the commission, and the unlock request carries reason id 9.
        assertEquals("1500", field(requests[3], CoreFieldMap.AMOUNT));
        assertEquals("7", field(requests[3], CoreFieldMap.TO_ACCOUNT_ID));
        assertEquals("9", field(requests[1], CoreFieldMap.REASON_ID));
    }

    @Test
    public void requestIdSequenceCountsUpAndShortNumbersStayWhole() throws Exception {
        // A five-digit phone shows up whole in the request id, neither padded nor cut. The
        // sequence in the last six digits grows by one between two builds made one after the
        // other.
        String first = CoreAppUtils.resetPin("12345", 1L, null).getRequestId();
        String second = CoreAppUtils.resetPin("12345", 1L, null).getRequestId();
        assertTrue(first, first.matches("\\d{13}12345\\d{6}"));
        long firstSeq = Long.parseLong(first.substring(first.length() - 6));
        assertEquals(firstSeq + 1, Long.parseLong(second.substring(second.length() - 6)));
    }
}
