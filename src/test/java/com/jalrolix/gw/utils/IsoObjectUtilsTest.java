/*
 * Checks the two printers in IsoObjectUtils. PIN, PIN_NEW and SECRET_SECURE must appear only as
 * six asterisks, and the stringPrint header must follow whether the MTI is a request or a
 * response.
 */
package com.jalrolix.gw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;

import org.junit.Test;

public class IsoObjectUtilsTest {

    @Test
    public void printsFieldsWithSecretsMasked() throws Exception {
        IsoObject iso = new IsoObject();
        iso.setMTI("0200");
        iso.set(CoreFieldMap.PIN.getFldNo(), "p1n");
        iso.set(CoreFieldMap.PIN_NEW.getFldNo(), "n3w");
        iso.set(CoreFieldMap.SECRET_SECURE.getFldNo(), "s3cr3t");
        iso.setPhoneNumber("84912345678");

        // Fields are listed as name:value| in field-number order, without the MTI. Each secret
        // gives six asterisks whatever its length.
        assertEquals("PIN:******|PIN_NEW:******|SECRET_SECURE:******|PHONE_NUMBER:84912345678|",
                IsoObjectUtils.convertIsoToString(iso));

        String request = IsoObjectUtils.stringPrint(iso);
        assertTrue(request.contains("REQUEST FROM CLIENT"));
        assertFalse(request.contains("RESPONSE TO CLIENT"));
        // Names are padded on the left to 30 characters. "PIN" gets 27 spaces and "PHONE_NUMBER"
        // gets 18, followed by " - number :value:".
        assertTrue(request.contains("\n                           PIN - 52 :******:\n"));
        assertTrue(request.contains("                  PHONE_NUMBER - 100 :84912345678:\n"));
        assertFalse(request.contains("p1n") || request.contains("n3w") || request.contains("s3cr3t"));

        // setResponseMTI turns 0200 into 0210, which switches the header to the response one.
        iso.setResponseMTI();
        String response = IsoObjectUtils.stringPrint(iso);
        assertTrue(response.contains("RESPONSE TO CLIENT"));
        assertFalse(response.contains("REQUEST FROM CLIENT"));
    }
}
