package com.jalrolix.gw.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.ewallet.coreapp.CoreAppServer;
import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;
import com.jalrolix.gw.coreUtils.CoreAppUtils;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.ObjectName;

import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls through the connectors of etc/connector.cfg to the core app stand-in.
 */
public class ConnectorTest {

    private static NioSocketAcceptor coreApp;

    /**
     * The path is relative to the working directory, so the tests must run from a folder that sits
     * next to etc; KeepAliveTest reads the port through this method too. try-with-resources closes
     * the stream even when load throws.
     */
    static Properties settings(String file) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("../etc/" + file)) {
            properties.load(in);
        }
        return properties;
    }

    @BeforeClass
    public static void startCoreApp() throws Exception {
        // The server has to be listening before the first test, because the gateway's connectors
        // connect to this port.
        coreApp = CoreAppServer.start(Integer.parseInt(settings("connector.cfg").getProperty("connector.1.port")));
    }

    @AfterClass
    public static void stopCoreApp() {
        // Releases the configured port, which KeepAliveTest binds to for its own peer.
        coreApp.dispose();
    }

    private static String responseCode(IsoObject iso) {
        return iso.getString(CoreFieldMap.RESPONSE_CODE.getFldNo());
    }

    @Test
    public void callCoreAppGetsTheReplyByRequestId() throws Exception {
        IsoObject request = CoreAppUtils.resetPin("84912345678", 1001L, null);
        String requestId = request.getRequestId();
        IsoObject reply = CoreAppUtils.callCoreApp(request);
        assertEquals("0210", reply.getMTI());
        assertEquals("00000", responseCode(reply));
        assertEquals(requestId, reply.getRequestId());
        assertFalse(Connector.getInstance().getWaitingQueue().isKeyAvailable(requestId));
    }

    @Test
    public void sendNowAndReceiveLater() throws Exception {
        ClientConnector client = ClientConnector.getInstance();
        // sendToServerNoWait returns the message it sent, and receiverResponse uses that message
        // to pick up the matching reply afterwards.
        IsoObject sent = client.sendToServerNoWait(CoreAppUtils.unlockAccount("84912345678", 1001L, null));
        IsoObject reply = client.receiverResponse(sent);
        assertEquals("00000", responseCode(reply));
        assertEquals(sent.getRequestId(), reply.getRequestId());
    }

    @Test
    public void sendRequestOnConfiguredChannels() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        IsoObject request = CoreAppUtils.resetPin("84912345678", 1001L, null);
        // The results depend on the channels set up in connector.cfg: the two-argument form picks
        // the EGATE connector, COREAPP names its own connector, and VPG gives null because no
        // connector is chosen for it.
        assertTrue(manager.sendRequest(request, "k-egate").startsWith("EGATE(127.0.0.1:"));
        assertTrue(manager.sendRequest(request, ConnectionManager.CHANNEL_COREAPP, "k-core").startsWith("COREAPP("));
        assertNull(manager.sendRequest(request, ConnectionManager.CHANNEL_VPG, "k-vpg"));
    }

    @Test
    public void onlyVerifiedRepliesReachTheWaitingQueue() throws Exception {
        // messageReceived is called directly with a null session. The first reply is signed after
        // its last change, so it reaches the waiting queue under its id.
        SocketHandler handler = new SocketHandler();
        IsoObject reply = CoreAppUtils.resetPin("84912345678", 1001L, null);
        reply.setResponseMTI();
        reply.setRequestId("signed-ok");
        handler.messageReceived(null, ISOUtils.signMessage(reply));
        assertTrue(Connector.getInstance().getWaitingQueue().isKeyAvailable("signed-ok"));

        // The reply is signed and then given a response code, so its signature no longer matches
        // its fields and it must not be queued.
        reply.setRequestId("signed-bad");
        ISOUtils.signMessage(reply);
        reply.setResponseCode("00000");
        handler.messageReceived(null, reply);
        assertFalse(Connector.getInstance().getWaitingQueue().isKeyAvailable("signed-bad"));

        // A signed reply to a ping is still kept out of the waiting queue.
        IsoObject keepAlive = CoreAppMsg.getInstance().getPingMessage();
        keepAlive.setResponseMTI();
        handler.messageReceived(null, ISOUtils.signMessage(keepAlive));
        assertFalse(Connector.getInstance().getWaitingQueue().isKeyAvailable(keepAlive.getRequestId()));
    }

    @Test
    public void coreAppSettingsAreRead() throws Exception {
        Properties file = settings("coreapp_connector.cfg");
        CoreAppConnector settings = CoreAppConnector.getInstance();
        assertEquals(file.getProperty("error.code.coreapp.down"), settings.getErrorCodeCoreAppDown());
        // The timeout is compared as the string of the parsed number, so the file's value must be
        // written the way Java prints that number.
        assertEquals(file.getProperty("time.out.waiting.coreapp"), String.valueOf(settings.getTimeoutWaitingCoreApp()));
        assertEquals(file.getProperty("session.IdName"), settings.getSessionIdName());
    }

    @Test
    public void connectorIsRegisteredForMonitoring() throws Exception {
        // getInstance is called first so the registration has taken place. An ObjectName with an
        // empty domain resolves to the MBean server's default domain.
        Connector.getInstance();
        ObjectName name = new ObjectName(":type=CHANNEL,name=Connector");
        assertEquals("Connector", ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ThreadName"));
    }
}
