/*
 * Builds signed ISO 0200 request messages for system-initiated account operations and sends them
 * through the shared ClientConnector instance. Each builder starts from initIsoObject2CoreApp for
 * the common header fields, then sets its own process code and account fields. It takes a request
 * id from the class-wide counter in genRequestId and calls ISOUtils.signMessage as its last step.
 * The signed object is meant to be passed to callCoreApp, which returns what the connector sends
 * back.
 */
package com.jalrolix.gw.coreUtils;

import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.Utils;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.gw.connector.ClientConnector;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jpos.iso.ISOException;

public class CoreAppUtils {
	/**
	 * Returns the object the connector hands back, not the request passed in, because the
	 * parameter is reassigned.
	 */
	public static IsoObject callCoreApp(IsoObject isoObject) throws Exception {
		ClientConnector connector = ClientConnector.getInstance();
		isoObject = connector.sendToServer(isoObject);
		return isoObject;
	}

	/**
	 * Class-wide sequence shared by all builders; it is read and advanced only inside the
	 * synchronized genRequestId and stays between 1 and 999998.
	 */
	private static Long nextReqId = 1L;
	/**
	 * Concatenates epoch milliseconds, the last six characters of the raw msisdn and a six-digit
	 * zero-padded counter. For example, counter 42 and msisdn 85512345678 give millis + "345678" +
	 * "000042". After 999998 is issued the counter reaches 999999 and resets to 1, so 999999 is
	 * never issued. An msisdn of six or fewer characters is used whole, and a null one throws
	 * NullPointerException.
	 */
	private static synchronized String genRequestId(String msisdn) {
		Long result = nextReqId++;
		if (nextReqId >= 999999L) {
			nextReqId = 1L;
		}
		String seq = Utils.padLeft(String.valueOf(result), 6, '0');
		int leng = msisdn.length();
		if (leng > 6) {
			msisdn = msisdn.substring(leng - 6);
		}
		return System.currentTimeMillis() + msisdn + seq;

	}

	private static IsoObject initIsoObject2CoreApp() throws ISOException {
		IsoObject isoObj = new IsoObject();
		isoObj.setMTI("0200");
		isoObj.setActionNode("6");
		isoObj.setTransmissionDateTime(Utils.getCurrentDateFullString());
		isoObj.setCurrencyCode("332");
		try {
			// If the local host cannot be resolved, the stack trace is printed and the message is
			// returned without a client IP.
			InetAddress ip = InetAddress.getLocalHost();
			isoObj.setClientIP(ip.getHostAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return isoObj;
	}

	public static IsoObject createIsoObjectUnLockForChangeSim(String id,
			String accountID, String msisdn) throws ISOException {
		IsoObject iso = initIsoObject2CoreApp();
		iso.setProcessCode("003212");
		String phone = Utils.refineMobileNumber(msisdn);
		iso.setPhoneNumber(phone);
		iso.setFromPhone(phone);
		iso.setRequestId(genRequestId(msisdn));
		iso.setFromAccountId(accountID);
		iso.setAccountID(accountID);
		iso.setBusinessCode(id);
		iso.setTransactionDescription("Unlock account by system process");
		iso = ISOUtils.signMessage(iso);
		return iso;
	}

	public static IsoObject createIsoObjectPayCommission(String id, String accountId,
			String msisdn, Double amount) throws ISOException {
		IsoObject iso = initIsoObject2CoreApp();
		iso.setProcessCode("035200");
		String phone = Utils.refineMobileNumber(msisdn);
		iso.setRequestId(genRequestId(msisdn));
		iso.setToAccountID(accountId);
		iso.setAccountID(accountId);
		iso.setPhoneNumber(phone);
		iso.setToPhone(phone);
		iso.setAmount(Utils.formatAmount(amount));
		iso.setBusinessCode(id);
		iso.setTransactionDescription("Pay Commission by system process");
		iso = ISOUtils.signMessage(iso);
		return iso;
	}

	
	public static IsoObject resetPin(String msisdn,
			Long accountId, String carriedCode) throws ISOException {
		IsoObject iso = initIsoObject2CoreApp();
		iso.setProcessCode("001006");
		String phone = Utils.refineMobileNumber(msisdn);
		iso.setRequestId(genRequestId(msisdn));
		iso.setFromAccountId(String.valueOf(accountId));
		iso.setFromPhone(phone);
		iso.setTransactionDescription("Reset Pin By System");
		iso.setCarriedCode(carriedCode);
		iso = ISOUtils.signMessage(iso);
		return iso;
	}
	
	public static IsoObject unlockAccount(String msisdn,
			Long accountId, String carriedCode) throws ISOException {
		IsoObject iso = initIsoObject2CoreApp();
		iso.setProcessCode("003005");
		String phone = Utils.refineMobileNumber(msisdn);
		iso.setRequestId(genRequestId(msisdn));
		iso.setFromAccountId(String.valueOf(accountId));
		iso.setFromPhone(phone);
		iso.setReasonID("9");
		iso.setActionStateId("3");
		iso.setTransactionDescription("Unlock Account By System");
		iso.setCarriedCode(carriedCode);
		iso = ISOUtils.signMessage(iso);
		return iso;
	}
}
