/*
 * Stand-in for the ISO 8583 library's message: the MTI as field 0 and every other field as text.
 * Packing to bytes is done by transport.encapsulation.Iso8583CoreEncapsulation.
 */
package org.jpos.iso;

import java.util.Map;
import java.util.TreeMap;

public class ISOMsg {

    private final Map<Integer, String> fields = new TreeMap<Integer, String>();

    public void setMTI(String mti) throws ISOException {
        if (mti == null || mti.length() != 4) {
            throw new ISOException("Invalid MTI: " + mti);
        }
        set(0, mti);
    }

    public String getMTI() throws ISOException {
        if (!hasField(0)) {
            throw new ISOException("MTI not available");
        }
        return getString(0);
    }

    /**
     * A null value unsets the field.
     */
    public void set(int fldno, String value) {
        if (value == null) {
            fields.remove(fldno);
        } else {
            fields.put(fldno, value);
        }
    }

    public Object getValue(int fldno) {
        return fields.get(fldno);
    }

    public String getString(int fldno) {
        return fields.get(fldno);
    }

    public boolean hasField(int fldno) {
        return fields.containsKey(fldno);
    }

    /**
     * The third MTI digit is even for a request (0200, 0800) and odd for a response (0210, 0810).
     */
    public boolean isRequest() throws ISOException {
        return hasField(0) && (getMTI().charAt(2) - '0') % 2 == 0;
    }

    public boolean isResponse() throws ISOException {
        return hasField(0) && (getMTI().charAt(2) - '0') % 2 == 1;
    }

    /**
     * Makes the third MTI digit odd: 0200 becomes 0210, and a response stays as it is.
     */
    public void setResponseMTI() throws ISOException {
        String mti = getMTI();
        setMTI(mti.substring(0, 2) + (char) (mti.charAt(2) | 1) + mti.charAt(3));
    }
}
