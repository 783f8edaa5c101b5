/*
 * Builds the signed network-management ping message, MTI 0800 with processing code 000000, which
 * Connector hands to ConnectionManager at startup.
 */
package com.jalrolix.gw.connector;

import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.config.Constants;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;

import org.apache.log4j.Logger;

public class CoreAppMsg {

    private static final Logger log = Logger.getLogger(CoreAppMsg.class);
    private static CoreAppMsg instance;

    public static CoreAppMsg getInstance() {
        if (instance == null) {
            synchronized (CoreAppMsg.class) {
                if (instance == null) {
                    instance = new CoreAppMsg();
                }
            }
        }
        return instance;
    }

    public IsoObject getPingMessage() {
        try {
            IsoObject isoObj = new IsoObject();
            isoObj.setActionNode(Constants.ACTION_NODE.PROCESS.toString());
            isoObj.setMTI("0800");
            isoObj.setProcessCode("000000");
            // The request id is the current time in milliseconds followed by "333"; a clock
            // reading of 1000 gives "1000333".
            isoObj.setRequestId(System.currentTimeMillis() + "333");
            isoObj = ISOUtils.signMessage(isoObj);
            return isoObj;
        } catch (Exception e) {
            log.error("Error when getPingMessage", e);
            // Any failure, including in signing, yields null, which Connector then stores as the
            // ping message.
            return null;
        }
    }
}
