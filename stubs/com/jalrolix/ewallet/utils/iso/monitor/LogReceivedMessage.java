/*
 * Stand-in for the e-wallet library's message log: it logs a message as IsoObjectUtils prints it,
 * with the secret fields masked.
 */
package com.jalrolix.ewallet.utils.iso.monitor;

import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.gw.utils.IsoObjectUtils;

import org.apache.log4j.Logger;
import org.jpos.iso.ISOException;

public class LogReceivedMessage {

    private static final Logger log = Logger.getLogger(LogReceivedMessage.class);
    private static final LogReceivedMessage INSTANCE = new LogReceivedMessage();

    public static LogReceivedMessage instance() {
        return INSTANCE;
    }

    public void print(IsoObject iso) throws ISOException {
        log.info(IsoObjectUtils.stringPrint(iso));
    }
}
