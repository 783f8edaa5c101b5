package com.jalrolix.gw.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrolix.ewallet.coreapp.CoreAppServer;
import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.mina.encapsulation.EncapsulationCodecFactory;
import com.jalrolix.gw.coreUtils.CoreAppUtils;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.jpos.iso.ISOMsg;
import org.junit.Test;

public class IoHandlerAdapterTest {

    @Test
    public void handsEachReplyOutOnceAndSkipsKeepAlives() throws Exception {
        NioSocketAcceptor coreApp = CoreAppServer.start(0);
        NioSocketConnector connector = new NioSocketConnector();
        try {
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new EncapsulationCodecFactory()));
            connector.setHandler(new IoHandlerAdapter());
            IoSession session = connector.connect(new InetSocketAddress("127.0.0.1", coreApp.getLocalAddress().getPort()))
                    .awaitUninterruptibly().getSession();
            // The handler has applied the configured read idle time by the time the session is
            // open.
            assertEquals(CoreAppConnector.getInstance().getIdleTimeRead(), session.getConfig().getReaderIdleTime());

            IsoObject ping = CoreAppMsg.getInstance().getPingMessage();
            session.write(ping);
            IsoObject request = ISOUtils.signMessage(CoreAppUtils.resetPin("84912345678", 1001L, null));
            session.write(request);

            // The first fetch returns the reply. The later fetches for the same id, and for the
            // ping's id, give null within their shorter limits.
            ISOMsg reply = IoHandlerAdapter.getResponseObject(request.getRequestId(), 50, 100);
            assertEquals("0210", reply.getMTI());
            assertNull(IoHandlerAdapter.getResponseObject(request.getRequestId(), 10, 2));
            assertNull(IoHandlerAdapter.getResponseObject(ping.getRequestId(), 10, 2));
        } finally {
            // Runs even when an assertion fails, so the connector threads and the bound port are
            // released.
            connector.dispose();
            coreApp.dispose();
        }
    }
}
