/*
 * Keeps one client connection to a host and port alive, tracks reply timeouts on it and sends
 * messages over it. Each call to process reconnects if there is no connected session. Once the
 * timeout count reaches maxTimeout, it sends a ping carrying this connector's id. After
 * maxcountping unanswered pings it closes the session and clears its counters, so the next call
 * reconnects. Other code reports timeouts through addTimeout, and SocketHandler calls resetTimeout
 * when a reply mapped to this connector arrives. send refuses to write while statusOk is false.
 */
package com.jalrolix.gw.connector;

import com.jalrolix.mmserver.base.ProcessThreadMX;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.jpos.iso.ISOMsg;

public class TCPConnector extends ProcessThreadMX {

    private String host;
    private int port;
    private int reconnectTime;
    private long maxTimeout = 0;
    private long numberTimeout;
    private long countping;
    private long maxcountping;
    /**
     * Unique per instance within the JVM, starting at 1. It is written into pings and is the key
     * under which this connector registers in ConnectionManager's request-id map.
     */
    private long connectorId;

    private IoSession session;
    private NioSocketConnector connector;
    private IoHandler handler;
    private ProtocolCodecFactory codec;

    private static AtomicLong connectorCounter = new AtomicLong(0);
    /**
     * Request ids cleared on a forced disconnect; SocketHandler removes an id when its reply
     * arrives.
     */
    private ConcurrentHashMap<String, String> sendReq = new ConcurrentHashMap<String, String>();


    public TCPConnector(String connectorName, String host, int port, int reconnectTime, long maxtimeout, long maxcountping, IoHandler handler, ProtocolCodecFactory codec) {
        super(connectorName);
        try {
            this.host = host;
            this.port = port;
            this.reconnectTime = reconnectTime;
            this.handler = handler;
            this.codec = codec;
            this.maxTimeout = maxtimeout;
            this.maxcountping = maxcountping;
            logger.debug("connectorCounter.incrementAndGet()");
            connectorId = connectorCounter.incrementAndGet();
            logger.debug("new NioSocketConnector()");
            connector = new NioSocketConnector();
            logger.debug("new ProtocolCodecFilter(codec)");
            // The codec is added first, so the logging filter and the handler see decoded ISOMsg
            // objects rather than raw bytes.
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
            logger.debug("new LoggingFilter()");
            connector.getFilterChain().addLast("logger", new LoggingFilter());
            logger.debug("setHandler(this.handler)");
            connector.setHandler(this.handler);
            initSession();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    protected void process() {

        try {
            if (session == null || !session.isConnected()) {
                logger.warn("******************************************");
                logger.warn(this.threadName + " - This TCP connector now NOK, reconect....");
                logger.warn("******************************************");
                initSession();
                if (session != null && session.isConnected()) {
                    logger.info("RECONNECT TO SERVER OK!!!!");
                } else {
                    return;
                }
            }
            // Pinging starts when timeouts reach maxTimeout, but statusOk keeps allowing sends
            // until they exceed it. With maxTimeout 3, the third timeout starts pings and only the
            // fourth blocks send.
            if (numberTimeout >= maxTimeout) {
                logger.debug("NUMBER TIMEOUT AT THIS CONNECTOR: " + numberTimeout);
                logger.debug("TCP Connector now at timeout status, now send ping message to host..... ");
                if (session != null && session.isConnected()) {
                    logger.debug("Sending ping message to host, round " + countping);

                    ISOMsg iso = ConnectionManager.getInstance().getIsoping();
                    // The key field carries this connector's id, and registering in the map lets
                    // SocketHandler find this connector from the reply and call resetTimeout.
                    iso.set(ConnectionManager.getInstance().getKeyfdNo(), String.valueOf(connectorId));
                    ConnectionManager.getInstance().getMapRequestId().put(String.valueOf(connectorId), this);
                    session.write(iso);
                    countping++;
                }
            }
            // This check runs after the ping, so the last allowed ping and the close happen in the
            // same call. With maxcountping 3, pings go out on three successive calls and the third
            // call also closes the session.
            if (countping >= maxcountping) {
                StringBuilder lstReqId = new StringBuilder();
                Set<String> keys = ConnectionManager.getInstance().getMapRequestId().keySet();
                for (String key : keys) {
                    lstReqId.append(key).append(";");
                }
                logger.warn("******************************************");
                logger.warn(" MAX PING  RECONNECT FAIL, dispose connection and init Session.... --> LST_REQ_ID: " + lstReqId.toString());
                logger.warn("******************************************");
                try {
                    session.close(true);
                } catch (Exception e) {
                    logger.warn("ERROR ON CLOSE SESSION AND CONNECTOR:", e);
                }

                countping = 0;
                numberTimeout = 0;
                sendReq.clear();
            }

        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        } finally {
            try {
                // Sleeping in finally paces every outcome, including the early return after a
                // failed reconnect. reconnectTime in milliseconds is therefore the interval both
                // between reconnect attempts and between ping rounds.
                Thread.sleep(this.reconnectTime);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    public boolean statusOk() {
        if (session != null && session.isConnected()) {
            /*
             dang ket noi ban tin con it, bo keep alive de khoi bi timeout
             neu dang o trang thai timeout, chi gui di ban tin keep alive, ko gui ban tin ve core
             */
            return (numberTimeout <= maxTimeout);
        } else {
            return false;
        }
    }

    /**
     * tim den cong va tao session tu cong.
     */
    private synchronized void initSession() {
        logger.debug("START initSession()");
        if (session != null && session.isConnected()) {
            logger.info("Session or connector not realease. Cant create new session");
            if (session != null) {
                session.close(true);
            }
            if (connector != null) {
                connector.dispose();
            }
            try {
                Thread.sleep(this.reconnectTime);
            } catch (InterruptedException e) {
            }
        } else {
            try {
                logger.debug("new InetSocketAddress(this.host, this.port)");
                // awaitUninterruptibly blocks until the attempt finishes. If it failed, getSession
                // throws; the catch logs it and session keeps its previous value, so process
                // retries on its next call.
                ConnectFuture future = connector.connect(new InetSocketAddress(this.host, this.port));
                logger.debug("future.awaitUninterruptibly();");
                future.awaitUninterruptibly();
                logger.debug("this.session = future.getSession();");
                this.session = future.getSession();
                logger.debug(" this.session.getConfig().setBothIdleTime(120);");
                // MINA measures this idle time in seconds, so idle events fire after 120 seconds
                // without traffic in either direction.
                this.session.getConfig().setBothIdleTime(120);

            } catch (Exception e) {
                logger.error("Error when connect to " + host + ":" + port + "........");
                logger.error("", e);
            }
        }
        logger.debug("END initSession()");
    }

    public WriteFuture send(ISOMsg msg) {
        if (this.statusOk()) {
            WriteFuture future = session.write(msg);
            // Blocks until the write completes or fails. Callers get null instead of a future when
            // statusOk is false and must check for it.
            future.awaitUninterruptibly();
            return future;
        } else {
            return null;
        }
    }

    @Override
    public void stop() {
        if (session != null) {
            // close(false) lets queued writes flush before closing, and stop waits for that before
            // stopping the thread.
            session.close(false).awaitUninterruptibly();
        }
        super.stop();
    }

    public void addTimeout(String requestId) {
        // The request id is only logged; only the count affects statusOk and pinging.
        numberTimeout++;
        logger.warn("Have new message timeout at this Connector: " + requestId);
    }

    public void resetTimeout() {
        // Clearing countping together with numberTimeout stops further pings and prevents the
        // forced disconnect.
        if (numberTimeout > 0) {
            numberTimeout = 0;
            countping = 0;
            logger.debug("Now have a received message, this connection OK ");
        }
    }

    public long getNumberTimeout() {
        return this.numberTimeout;
    }

    public ConcurrentHashMap<String, String> getSendReq() {
        return sendReq;
    }

    public IoHandler getHandler() {
        return handler;
    }
}
