/*
 * Stand-in for the e-wallet library's message object: each named setter and getter keeps its value
 * in the ISO 8583 field that CoreFieldMap gives it.
 */
package com.jalrolix.ewallet.utils.iso.msg;

import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;

import org.jpos.iso.ISOMsg;

public class IsoObject extends ISOMsg {

    /**
     * Copies the MTI and every field of a received message.
     */
    public void assignObject(ISOMsg msg) {
        for (int i = 0; i <= CoreFieldMap.MESSAGES_SIGNATURE.getFldNo(); i++) {
            set(i, msg.getString(i));
        }
    }

    private void set(CoreFieldMap field, String value) {
        set(field.getFldNo(), value);
    }

    public void setActionNode(String value) {
        set(CoreFieldMap.ACTION_NODE, value);
    }

    public void setProcessCode(String value) {
        set(CoreFieldMap.PROCESS_CODE, value);
    }

    public void setRequestId(String value) {
        set(CoreFieldMap.REQUEST_ID, value);
    }

    public String getRequestId() {
        return getString(CoreFieldMap.REQUEST_ID.getFldNo());
    }

    public void setResponseCode(String value) {
        set(CoreFieldMap.RESPONSE_CODE, value);
    }

    public String getMessagesSignature() {
        return getString(CoreFieldMap.MESSAGES_SIGNATURE.getFldNo());
    }

    public void setTransmissionDateTime(String value) {
        set(CoreFieldMap.TRANSMISSION_DATE_TIME, value);
    }

    public void setCurrencyCode(String value) {
        set(CoreFieldMap.CURRENCY_CODE, value);
    }

    public void setClientIP(String value) {
        set(CoreFieldMap.CLIENT_IP, value);
    }

    public void setPhoneNumber(String value) {
        set(CoreFieldMap.PHONE_NUMBER, value);
    }

    public void setFromPhone(String value) {
        set(CoreFieldMap.FROM_PHONE, value);
    }

    public void setToPhone(String value) {
        set(CoreFieldMap.TO_PHONE, value);
    }

    public void setAccountID(String value) {
        set(CoreFieldMap.ACCOUNT_ID, value);
    }

    public void setFromAccountId(String value) {
        set(CoreFieldMap.FROM_ACCOUNT_ID, value);
    }

    public void setToAccountID(String value) {
        set(CoreFieldMap.TO_ACCOUNT_ID, value);
    }

    public void setBusinessCode(String value) {
        set(CoreFieldMap.BUSINESS_CODE, value);
    }

    public void setTransactionDescription(String value) {
        set(CoreFieldMap.TRANSACTION_DESCRIPTION, value);
    }

    public void setAmount(String value) {
        set(CoreFieldMap.AMOUNT, value);
    }

    public void setCarriedCode(String value) {
        set(CoreFieldMap.CARRIED_CODE, value);
    }

    public void setReasonID(String value) {
        set(CoreFieldMap.REASON_ID, value);
    }

    public void setActionStateId(String value) {
        set(CoreFieldMap.ACTION_STATE_ID, value);
    }
}
