/*
 * Sends signed ISO requests to the core system through the Connector worker and waits for the
 * reply that carries the same request id. sendToServer signs the message, queues it with
 * Connector.onRequest, then blocks on Connector's shared waiting map for up to the wait time read
 * from CoreAppConnector. sendToServerNoWait and receiverResponse split the same steps into two
 * calls. On a timeout the request object itself is turned into a response with a fixed code, and
 * the timeout is charged to the TCPConnector that ConnectionManager recorded for that id.
 */
package com.jalrolix.gw.connector;

import com.jalrolix.ewallet.utils.ISOUtils;
import com.jalrolix.ewallet.utils.iso.monitor.LogReceivedMessage;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jpos.iso.ISOException;

public class ClientConnector {

    private static final Logger log = Logger.getLogger(ClientConnector.class);
    private static volatile ClientConnector instance = null;
    /**
     * Wait time in milliseconds, read once when the instance is built and used for every take
     * below.
     */
    private final int timeout;

    /**
     * The volatile field plus the second null check under the class lock keep two racing threads
     * from building two instances.
     */
    public static ClientConnector getInstance() throws IOException {
        if (instance == null) {
            synchronized (ClientConnector.class) {
                if (instance == null) {
                    instance = new ClientConnector();
                }
            }
        }
        return instance;
    }

    public ClientConnector() {
        timeout = CoreAppConnector.getInstance().getTimeoutWaitingCoreApp();
        // Calling Connector.getInstance here starts the worker thread and, through it,
        // ConnectionManager's connections before any message is sent.
        Connector.getInstance();
    }

    public IsoObject sendToServer(IsoObject iso) throws ISOException {
        try {
            log.debug("Connector onRequest");
            // signMessage's result replaces iso, so the signed object is the one queued and the
            // one whose request id is awaited.
            iso = ISOUtils.signMessage(iso);
            log.debug("Connector onRequest");
            Connector.getInstance().onRequest(iso);
            log.debug("Connector onRequest DONE");
            IsoObject svRes = null;
            String requestId = iso.getRequestId();
            log.debug("Connector onRequest getRequestId DONE");
            try {
                log.info("waitting queue with request id: " + requestId);
                // Blocks until Connector.onResponse stores a message under this id or the wait
                // ends; the null check below treats a null result as a timeout.
                svRes = Connector.getInstance().getWaitingQueue().take(requestId, timeout, TimeUnit.MILLISECONDS);
                log.info("timeout : " + timeout);
            } catch (InterruptedException ex) {
                log.error("", ex);
            }
            /**
             * neu timeout thi tra ve isoObj
             */
            if (svRes == null) {
                log.info("message timeout RequestId >>>>>>>" + requestId);
                addTimeout(requestId);
                // The request object is reused as the reply: its MTI is switched to the response
                // form and the response code set, so the caller always gets a non-null object.
                svRes = iso;
                svRes.setResponseMTI();
                svRes.setResponseCode("10532");
            } else {
                log.info("having response message RequestId:" + requestId);
            }
            log.info("Connector LogReceivedMessage");
            LogReceivedMessage.instance().print(svRes);
            log.info("remove response message RequestId from WaitingQueue:" + requestId);
            Connector.getInstance().getWaitingQueue().remove(requestId);
            return svRes;
        } catch (Exception e) {
            log.error(e);
            log.info("Exception e :" + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the signed object; the caller passes it to receiverResponse later so the wait uses
     * the signed message's request id.
     */
    public IsoObject sendToServerNoWait(IsoObject iso) throws ISOException {
        iso = ISOUtils.signMessage(iso);
        LogReceivedMessage.instance().print(iso);
        Connector.getInstance().onRequest(iso);
        return iso;
    }

    /**
     * Same wait, timeout and cleanup steps as the second half of sendToServer, for a message
     * already queued by sendToServerNoWait.
     */
    public IsoObject receiverResponse(IsoObject iso) throws ISOException {
        IsoObject svRes = null;
        String requestId = iso.getRequestId();
        try {
            log.info("waitting queue with request id: " + requestId);
            svRes = Connector.getInstance().getWaitingQueue().take(requestId, timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            log.error("", ex);
        }
        /**
         * neu timeout thi tra ve isoObj
         */
        if (svRes == null) {
            log.info("message timeout RequestId >>>>>>>" + requestId);
            addTimeout(requestId);
            svRes = iso;
            svRes.setResponseMTI();
            svRes.setResponseCode("10532");
        } else {
            log.info("having response message RequestId:" + requestId);
        }
        LogReceivedMessage.instance().print(svRes);
        log.info("remove response message RequestId from WaitingQueue:" + requestId);
        Connector.getInstance().getWaitingQueue().remove(requestId);
        return svRes;
    }

    /**
     * Counts a timed-out request on the connector that sent it.
     */
    private static void addTimeout(String requestId) {
        // remove, not get, so a request id is charged at most once and its mapping no longer stays
        // in the map.
        TCPConnector sender = ConnectionManager.getInstance().getMapRequestId().remove(requestId);
        if (sender != null) {
            sender.addTimeout(requestId);
        }
    }
}
