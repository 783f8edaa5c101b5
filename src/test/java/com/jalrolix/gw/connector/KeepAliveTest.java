/*
 * Binds a silent peer to the configured core app port. It counts opened sessions, queues every
 * message it gets, and answers only 0800 pings, and only once answerPings is set. The first test
 * follows the COREAPP connector from unanswered calls, through the down code and a reconnect, to a
 * ping answer that resets its timeout count. The second test drives SocketHandler's reader-idle
 * handling on an in-memory DummySession.
 */
package com.jalrolix.gw.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;
import com.jalrolix.ewallet.utils.mina.encapsulation.EncapsulationCodecFactory;
import com.jalrolix.gw.coreUtils.CoreAppUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jpos.iso.ISOMsg;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A peer on the port of etc/connector.cfg that takes connections and answers nothing, or only
 * pings once told to.
 */
public class KeepAliveTest {

    /**
     * Static because the MINA handler on its I/O threads fills them and the test thread reads
     * them. The blocking queue lets nextPing wait for messages with a timeout.
     */
    private static final BlockingQueue<IsoObject> received = new LinkedBlockingQueue<IsoObject>();
    private static final AtomicInteger sessionsOpened = new AtomicInteger();
    /**
     * Volatile because the test thread sets it while a MINA I/O thread reads it.
     */
    private static volatile boolean answerPings;
    private static NioSocketAcceptor peer;

    @BeforeClass
    public static void startSilentPeer() throws Exception {
        peer = new NioSocketAcceptor();
        // Lets the bind succeed while the port that ConnectorTest used may still be lingering in
        // TIME_WAIT.
        peer.setReuseAddress(true);
        peer.getFilterChain().addLast("codec", new ProtocolCodecFilter(new EncapsulationCodecFactory()));
        peer.setHandler(new IoHandlerAdapter() {
            @Override
            public void sessionOpened(IoSession session) {
                sessionsOpened.incrementAndGet();
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                ISOMsg msg = (ISOMsg) message;
                IsoObject iso = new IsoObject();
                iso.assignObject(msg);
                received.add(iso);
                // Requests are never answered, so every call in the first test runs into the
                // gateway's timeout handling.
                if (answerPings && iso.getMTI().equals("0800")) {
                    msg.setResponseMTI();
                    msg.set(CoreFieldMap.RESPONSE_CODE.getFldNo(), "00000");
                    session.write(msg);
                }
            }
        });
        // Binding to the port from connector.cfg makes the gateway's connectors connect to this
        // peer rather than to a core app.
        int port = Integer.parseInt(ConnectorTest.settings("connector.cfg").getProperty("connector.1.port"));
        peer.bind(new InetSocketAddress("127.0.0.1", port));
    }

    @AfterClass
    public static void stopPeer() {
        peer.dispose();
    }

    /**
     * Even with a silent peer the gateway answers with a 0210 message, and only its response code
     * is returned.
     */
    private static String call() throws Exception {
        IsoObject reply = CoreAppUtils.callCoreApp(CoreAppUtils.resetPin("84912345678", 1001L, null));
        assertEquals("0210", reply.getMTI());
        return reply.getString(CoreFieldMap.RESPONSE_CODE.getFldNo());
    }

    private static IsoObject nextPing() throws Exception {
        IsoObject iso;
        // Skips the reset-pin requests and any other non-ping messages. Each poll fails the test
        // if nothing at all arrives within 5 seconds.
        do {
            iso = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no ping came", iso);
        } while (!iso.getMTI().equals("0800"));
        return iso;
    }

    /**
     * Rechecks the condition every 50 ms until it holds, failing once the deadline passes.
     * nanoTime is used because it cannot jump as wall-clock time can.
     */
    private static void await(String what, long seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.nanoTime() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void timedOutConnectorPingsStopsBeingChosenAndReconnects() throws Exception {
        // Code 10532 is what an unanswered call returns. The ping that follows maps by its request
        // id to the connector that sent it, which must be the COREAPP one.
        assertEquals("10532", call());
        IsoObject ping = nextPing();
        TCPConnector coreApp = ConnectionManager.getInstance().getMapRequestId().get(ping.getRequestId());
        assertTrue(coreApp.getThreadName().startsWith("COREAPP("));

        assertEquals("10532", call());
        // After two unanswered calls the COREAPP connector is no longer chosen, so the third call
        // gets the down code.
        assertEquals(CoreAppConnector.getInstance().getErrorCodeCoreAppDown(), call());

        // The count is taken before waiting, so only a session opened after this point counts as a
        // reconnect.
        int opened = sessionsOpened.get();
        await("no reconnect after unanswered pings", 15, () -> sessionsOpened.get() > opened);
        await("not connected again", 5, coreApp::statusOk);

        answerPings = true;
        // From here on pings are answered, and clearing the queue makes nextPing see only new
        // messages.
        received.clear();
        assertEquals("10532", call());
        // The connector keeps the same request id for its pings across the reconnect.
        assertEquals(ping.getRequestId(), nextPing().getRequestId());
        await("the answer to a ping did not reset the connector", 3, () -> coreApp.getNumberTimeout() == 0);
        // Exactly one reconnect happened: answered pings caused no further ones.
        assertEquals(opened + 1, sessionsOpened.get());
    }

    @Test
    public void readerIdleSendsPingsAndClosesAfterTheLimit() throws Exception {
        // The handler's messageSent records everything SocketHandler writes to the in-memory
        // session.
        DummySession session = new DummySession();
        final List<Object> sent = new ArrayList<Object>();
        session.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageSent(IoSession session, Object message) {
                sent.add(message);
            }
        });
        SocketHandler handler = new SocketHandler();
        handler.sessionCreated(session);
        int limit = CoreAppConnector.getInstance().getSessionIdle();
        // Runs limit + 1 idle rounds, and the session must stay open before each of them. With a
        // limit of 3, rounds one to three each send a ping and round four closes the session, so
        // exactly 3 messages are sent.
        for (int i = 0; i <= limit; i++) {
            assertFalse(session.isClosing());
            session.increaseIdleCount(IdleStatus.READER_IDLE, System.currentTimeMillis());
            handler.sessionIdle(session, IdleStatus.READER_IDLE);
        }
        assertTrue(session.isClosing());
        assertEquals(limit, sent.size());
        assertEquals("0800", ((ISOMsg) sent.get(0)).getMTI());
    }
}
