/*
 * Handles the gateway's sessions to the core application. It pings idle sessions, closes a session
 * on an error or after too many reader-idle events, and sets its own maximum read buffer. Each
 * received ISOMsg first clears the timeout state of the TCPConnector registered under its request
 * id. Keep-alive replies are then dropped and the message signature is checked. Only verified
 * messages go into Connector's waiting queue keyed by request id. Replies never reach the
 * inherited static map, because messageReceived does not call the base version.
 */
package com.jalrolix.gw.connector;

import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.jpos.iso.ISOMsg;

public class SocketHandler extends IoHandlerAdapter {

    private static final Logger log = Logger.getLogger(SocketHandler.class);


    @Override
    public void sessionClosed(IoSession session) throws Exception {
        log.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%[EVALUATION] SocketHandler closed session: " + System.currentTimeMillis());
        super.sessionClosed(session);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        if (status.equals(IdleStatus.READER_IDLE)) {
            log.debug("web - Session status is: " + status + ", reader idle count: " + session.getReaderIdleCount());
            // The value compared is the number of reader-idle events MINA has reported for this
            // session. Once it passes the configured limit, the session is closed instead of
            // pinged; with a limit of 3, the fourth event closes it.
            if (session.getReaderIdleCount() > CoreAppConnector.getInstance().getSessionIdle()) {
                log.debug("web - Session timeout exceeds " + CoreAppConnector.getInstance().getSessionIdle() + " times, close session");
                session.close(true);
                return;
            }

            // Each reader-idle event up to the limit sends a ping so the core app has something to
            // answer.
            ISOMsg iso = CoreAppMsg.getInstance().getPingMessage();
            session.write(iso);
            log.debug("Send PING message to keep connection...");
        } else {
            log.debug("web - Session status is: " + status);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        log.debug("web - Exception happening, try to close session. ", cause);
        try {
            // Closes immediately without flushing queued writes; a failure while closing is only
            // logged.
            session.close(true);
        } catch (Exception e) {
            log.debug(" web - Error trying to close session", e);
        }
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        //khoi tao co cau socket
        IoBuffer.allocate(CoreAppConnector.getInstance().getIoBufferAllocate());
        session.getConfig().setIdleTime(IdleStatus.READER_IDLE, CoreAppConnector.getInstance().getIdleTimeRead());
        session.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, CoreAppConnector.getInstance().getIdleTimeWrite());
        session.getConfig().setReadBufferSize(CoreAppConnector.getInstance().getSessionBufferSize());
        session.getConfig().setMinReadBufferSize(CoreAppConnector.getInstance().getSessionMinBufferSize());
        // Unlike the base class, the maximum read buffer comes from its own setting rather than
        // reusing the session buffer size.
        session.getConfig().setMaxReadBufferSize(CoreAppConnector.getInstance().getSessionMaxBufferSize());
    }

    @Override
    public void messageReceived(IoSession session, Object obj) throws Exception {
        if (obj instanceof ISOMsg) {
            // Wrapping the message in IsoObject gives access to the request id and the signature
            // used below.
            IsoObject iso = new IsoObject();
            iso.assignObject((ISOMsg) obj);

            // clear requestID trong socket
            log.debug("Receive a message from core app, now trying reset timeout status for connector");
            try {
                // This runs before the keep-alive filter so ping replies also clear the timeout
                // state. TCPConnector registers itself under its connectorId before pinging, so a
                // reply carrying that id maps back to it.
                TCPConnector connector = ConnectionManager.getInstance().getMapRequestId().remove(iso.getRequestId());
                if (connector != null) {
                    connector.resetTimeout();
                    connector.getSendReq().remove(iso.getRequestId());
                    log.debug("reset timeout for connector successfully: " + connector.getThreadName());
                } else {
                    // This branch is reached when no connector is registered under this id,
                    // including when an earlier reply with the same id has already removed it.
                    log.warn("Can get connector to reset timeout with requestId: " + iso.getRequestId());
                }
            } catch (Exception e) {
                log.warn("reset timeout to Connector error:", e);
            }

            //Bo qua keep alive
            if (iso.getMTI().equals("0810") && iso.getValue(CoreFieldMap.PROCESS_CODE.getFldNo()).equals("000000")) {
                log.debug("... Keep connection : " + iso.getRequestId() + ("00000".equals(iso.getString(CoreFieldMap.RESPONSE_CODE.getFldNo())) ? " - Ok" : " - not Ok " + iso.getString(CoreFieldMap.RESPONSE_CODE.getFldNo())));
                return;
            }
            // Verify ISO8583 Message signature
            String messageSignatureReq = iso.getMessagesSignature();
            ISOUtils.signMessage(iso);
            String messageSignatureVerify = iso.getMessagesSignature();
            if (!messageSignatureReq.equals(messageSignatureVerify)) {
                log.warn("--------------------------------------------");
                log.info("Messages Signature request:" + messageSignatureReq);
                log.info("Messages Signature verify:" + messageSignatureVerify);
                log.warn("------VERIFY MESSAGE SIGNATURE NOT OK-------");
                log.warn("--------------------------------------------");
                return;
            }
            Connector.getInstance().getWaitingQueue().put(iso.getRequestId(), iso);
            log.debug("push received object to hashMap .... ending");
        }
    }

}
