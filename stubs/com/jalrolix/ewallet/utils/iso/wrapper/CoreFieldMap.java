/*
 * Stand-in for the e-wallet library's field map: the ISO 8583 field number and the printed name of
 * each field that the gateway sets or reads.
 */
package com.jalrolix.ewallet.utils.iso.wrapper;

public enum CoreFieldMap {
    PROCESS_CODE(3, "PROCESS_CODE"),
    AMOUNT(4, "AMOUNT"),
    TRANSMISSION_DATE_TIME(7, "TRANSMISSION_DATE_TIME"),
    ACTION_NODE(24, "ACTION_NODE"),
    REQUEST_ID(37, "REQUEST_ID"),
    RESPONSE_CODE(39, "RESPONSE_CODE"),
    CURRENCY_CODE(49, "CURRENCY_CODE"),
    PIN(52, "PIN"),
    PIN_NEW(53, "PIN_NEW"),
    SECRET_SECURE(54, "SECRET_SECURE"),
    CLIENT_IP(60, "CLIENT_IP"),
    BUSINESS_CODE(61, "BUSINESS_CODE"),
    TRANSACTION_DESCRIPTION(62, "TRANSACTION_DESCRIPTION"),
    CARRIED_CODE(63, "CARRIED_CODE"),
    PHONE_NUMBER(100, "PHONE_NUMBER"),
    FROM_PHONE(101, "FROM_PHONE"),
    TO_PHONE(102, "TO_PHONE"),
    ACCOUNT_ID(103, "ACCOUNT_ID"),
    FROM_ACCOUNT_ID(104, "FROM_ACCOUNT_ID"),
    TO_ACCOUNT_ID(105, "TO_ACCOUNT_ID"),
    REASON_ID(106, "REASON_ID"),
    ACTION_STATE_ID(107, "ACTION_STATE_ID"),
    MESSAGES_SIGNATURE(128, "MESSAGES_SIGNATURE");

    private final int fldNo;
    private final String fldName;

    CoreFieldMap(int fldNo, String fldName) {
        this.fldNo = fldNo;
        this.fldName = fldName;
    }

    public int getFldNo() {
        return fldNo;
    }

    public String getFldName() {
        return fldName;
    }
}
