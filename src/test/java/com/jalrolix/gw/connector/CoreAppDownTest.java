/*
 * With nothing listening on the configured port, callCoreApp still returns a 0210 reply, and its
 * response code is the core-app-down code from the settings. sendRequest finds no connector to use
 * and gives null.
 */
package com.jalrolix.gw.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;
import com.jalrolix.gw.coreUtils.CoreAppUtils;

import org.junit.Test;

/**
 * Nothing listens on the port of etc/connector.cfg.
 */
public class CoreAppDownTest {

    @Test
    public void requestThatCannotBeSentGetsTheCoreAppDownCode() throws Exception {
        IsoObject reply = CoreAppUtils.callCoreApp(CoreAppUtils.resetPin("84912345678", 1001L, null));
        assertEquals("0210", reply.getMTI());
        assertEquals(CoreAppConnector.getInstance().getErrorCodeCoreAppDown(),
                reply.getString(CoreFieldMap.RESPONSE_CODE.getFldNo()));
        assertNull(ConnectionManager.getInstance().sendRequest(reply, "k-down"));
    }
}
