/*
 * Configures MINA sessions from the CoreAppConnector settings and collects incoming ISO 8583
 * replies so callers can wait for them by request id. messageReceived logs and drops keep-alive
 * replies (MTI 0810, processing code 000000). It stores every other ISOMsg in a static map keyed
 * by its request-id field. getResponseObject polls that map and removes whatever it returns.
 */
package com.jalrolix.gw.connector;

import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.jpos.iso.ISOMsg;

public class IoHandlerAdapter implements IoHandler {

    private static final Logger log = Logger.getLogger(IoHandlerAdapter.class);
    /**
     * The constructor replaces this default with the configured session-id attribute name; the
     * value is exposed only through getMinaIoSessionId.
     */
    private String minaIoSessionId = "sessionId";
    private final CoreAppConnector cfg;
    private static volatile ConcurrentHashMap<String, ISOMsg> hash;

    public IoHandlerAdapter() {
        cfg = CoreAppConnector.getInstance();
        this.minaIoSessionId = cfg.getSessionIdName();
        hash = new ConcurrentHashMap();
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        //khoi tao co cau socket
        IoBuffer.allocate(cfg.getSessionMinBufferSize());
        // These idle times drive the sessionIdle callbacks. The read buffer starts at the
        // configured session size, with the configured minimum as its lower bound and that same
        // session size as its upper bound.
        session.getConfig().setIdleTime(IdleStatus.READER_IDLE, cfg.getIdleTimeRead());
        session.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, cfg.getIdleTimeWrite());
        session.getConfig().setReadBufferSize(cfg.getSessionBufferSize());
        session.getConfig().setMinReadBufferSize(cfg.getSessionMinBufferSize());
        session.getConfig().setMaxReadBufferSize(cfg.getSessionBufferSize());
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable t) throws Exception {
    }

    @Override
    public void messageReceived(IoSession session, Object obj) throws Exception {
        //bo qua ban tin ping/ keep alive;
        if (obj instanceof ISOMsg) {
            ISOMsg iso = (ISOMsg) obj;
            if (iso.getMTI().equals("0810") && iso.getValue(CoreFieldMap.PROCESS_CODE.getFldNo()).equals("000000")) {
                log.info("... Keep connection : " + ("00000".equals(iso.getString(CoreFieldMap.RESPONSE_CODE.getFldNo())) ? " - Ok" : " - not Ok "+iso.getString(CoreFieldMap.RESPONSE_CODE.getFldNo())));
                return;
            }
            // A second reply with the same request id replaces the first if nobody has read the
            // first yet.
            hash.put(iso.getString(CoreFieldMap.REQUEST_ID.getFldNo()), iso);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        log.debug("session[" + session.getAttribute(cfg.getSessionIdName()) + "] has sent message.");
    }

    @Override
    public void inputClosed(IoSession session) throws
            Exception {
    }

    /**
     * The map is checked before each sleep, and the method gives up once the sleep count exceeds
     * time, so it waits up to time + 1 sleeps. With waitTime 100 and time 5 it returns null after
     * six sleeps, about 600 ms, without a final check. An interrupted sleep is logged but not
     * counted, which lengthens the wait.
     */
    public static ISOMsg getResponseObject(String reqId, long waitTime, int time) {
        int count = 0;
        while (true) {
            if (hash.containsKey(reqId)) {
                ISOMsg obj = hash.get(reqId);
                hash.remove(reqId);
                return obj;
            }
            try {
                Thread.sleep(waitTime);
                count++;
            } catch (Exception e) {
                log.error("error", e);
            }
            if (count > time) {
                return null;
            }
        }
    }

    public String getMinaIoSessionId() {
        return minaIoSessionId;
    }
}
