/*
 * Renders an IsoObject as text by walking CoreFieldMap in enum order and emitting only the fields
 * the message contains. The values of PIN, PIN_NEW and SECRET_SECURE are always replaced by
 * asterisks. convertIsoToString gives one compact line for logs, and stringPrint gives a framed
 * block with one aligned line per field.
 */
package com.jalrolix.gw.utils;

import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

public class IsoObjectUtils {
	
	/**
	 * ISO to String, with PIN and secret fields masked
	 * 
	 * @throws ISOException
	 */
	public static String convertIsoToString(IsoObject iso) throws ISOException {
		// Each present field adds "name:value|", and a masked one adds, for example,
		// "PIN:******|". An empty message yields an empty string.
		StringBuilder strIso = new StringBuilder("");
		for (CoreFieldMap field : CoreFieldMap.values()) {
			// The second branch is reached only for the three masked fields when present, so
			// absent fields add nothing at all.
			if (iso.hasField(field.getFldNo()) && !(field.getFldNo() == CoreFieldMap.PIN.getFldNo())
					&& !(field.getFldNo() == CoreFieldMap.PIN_NEW.getFldNo())
					&& !(field.getFldNo() == CoreFieldMap.SECRET_SECURE.getFldNo()) ) {
				strIso.append(field.getFldName());
				strIso.append(":");
				strIso.append(iso.getValue(field.getFldNo()));
				strIso.append("|");
			} else if (iso.hasField(field.getFldNo()) && ((field.getFldNo() == CoreFieldMap.PIN.getFldNo())
					|| (field.getFldNo() == CoreFieldMap.PIN_NEW.getFldNo())
					|| (field.getFldNo() == CoreFieldMap.SECRET_SECURE.getFldNo()))) {
				strIso.append(field.getFldName());
				strIso.append(":");
				strIso.append("******|");
			}
		}
		return strIso.toString();
	}
	public static String stringPrint(IsoObject iso) throws ISOException {
		StringBuilder message = new StringBuilder("\n");
		try {
			// The two direction flags are checked independently: if neither is set, no header line
			// is printed, but the closing rule still is.
			if (iso.isRequest()) {
				message.append("---------------REQUEST FROM CLIENT----------------");
				message.append("\n");
			}
			if (iso.isResponse()) {
				message.append("----------------RESPONSE TO CLIENT----------------");
				message.append("\n");
			}
			for (CoreFieldMap field : CoreFieldMap.values()) {
				if (iso.hasField(field.getFldNo()) && !(field.getFldNo() == CoreFieldMap.PIN.getFldNo())
						&& !(field.getFldNo() == CoreFieldMap.PIN_NEW.getFldNo())
						&& !(field.getFldNo() == CoreFieldMap.SECRET_SECURE.getFldNo()) ) {
					// Field names are left-padded with spaces to a 30-character column, so the
					// numbers and values line up across lines.
					message.append(ISOUtil.padleft(field.getFldName(), 30, ' '))
							.append(" - ").append(field.getFldNo());
					message.append(" :")
							.append(iso.getValue(field.getFldNo())).append(":");
					
					message.append("\n");
				} else if (iso.hasField(field.getFldNo()) && ((field.getFldNo() == CoreFieldMap.PIN.getFldNo())
						|| (field.getFldNo() == CoreFieldMap.PIN_NEW.getFldNo())
						|| (field.getFldNo() == CoreFieldMap.SECRET_SECURE.getFldNo()))) {
					message.append(ISOUtil.padleft(field.getFldName(), 30, ' '))
							.append(" - ").append(field.getFldNo());
					message.append(" :")
							.append("******").append(":");
					
					message.append("\n");
				}
			}
			message.append("--------------------------------------------------");
			message.append("\n");
		} catch (ISOException e) {
			throw e;
		}
		return String.valueOf(message);
	}


}
