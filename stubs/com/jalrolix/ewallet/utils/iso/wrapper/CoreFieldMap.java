/*
 * Stand-in for the e-wallet library's field map: the ISO 8583 field number and the printed name of
 * each field that the gateway sets or reads.
 */
package com.jalrolix.ewallet.utils.iso.wrapper;

public enum CoreFieldMap {
    PROCESS_CODE(3),
    AMOUNT(4),
    TRANSMISSION_DATE_TIME(7),
    ACTION_NODE(24),
    REQUEST_ID(37),
    RESPONSE_CODE(39),
    CURRENCY_CODE(49),
    PIN(52),
    PIN_NEW(53),
    SECRET_SECURE(54),
    CLIENT_IP(60),
    BUSINESS_CODE(61),
    TRANSACTION_DESCRIPTION(62),
    CARRIED_CODE(63),
    PHONE_NUMBER(100),
    FROM_PHONE(101),
    TO_PHONE(102),
    ACCOUNT_ID(103),
    FROM_ACCOUNT_ID(104),
    TO_ACCOUNT_ID(105),
    REASON_ID(106),
    ACTION_STATE_ID(107),
    MESSAGES_SIGNATURE(128);

    private final int fldNo;

    CoreFieldMap(int fldNo) {
        this.fldNo = fldNo;
    }

    public int getFldNo() {
        return fldNo;
    }

    /**
     * The printed name is the constant's own name.
     */
    public String getFldName() {
        return name();
    }
}
