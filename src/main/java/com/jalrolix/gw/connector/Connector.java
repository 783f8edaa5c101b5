/*
 * Runs one worker thread that takes queued IsoObject requests and sends each on the COREAPP
 * channel, and holds the static map where replies wait under their request ids. Callers queue with
 * onRequest; process handles one message per call; onResponse stores a reply so that
 * ClientConnector's take on the same id returns it. When no connection accepts a request, process
 * builds an error reply itself and passes it to onResponse, so the waiting caller gets the error
 * code instead of waiting out its full timeout.
 */
package com.jalrolix.gw.connector;

import com.jalrolix.ewallet.utils.iso.monitor.LogReceivedMessage;
import com.jalrolix.ewallet.utils.iso.msg.IsoObject;
import com.jalrolix.ewallet.utils.iso.wrapper.CoreFieldMap;
import com.jalrolix.gw.hashmap.BlockingHashMap;
import com.jalrolix.mmserver.base.ProcessThreadMX;

import java.util.concurrent.LinkedBlockingQueue;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

import transport.encapsulation.Iso8583CoreEncapsulation;

public class Connector extends ProcessThreadMX {

    private static volatile Connector instance = null;
    /**
     * Unbounded queue, so onRequest never blocks.
     */
    private LinkedBlockingQueue<IsoObject> requestQueue;
    //luu danh sach cac ban tin can cho phan hoi
    private static BlockingHashMap<String, IsoObject> waitingQueue = new BlockingHashMap<String, IsoObject>();

    /**
     * If the constructor throws, instance stays null and the next call tries again.
     */
    public static Connector getInstance() {
        if (instance == null) {
            synchronized (Connector.class) {
                if (instance == null) {
                    instance = new Connector();
                }
            }
        }
        return instance;
    }

    /**
     * The queue is created before start() so process() never sees it null. Building the ping
     * message also builds ConnectionManager, which opens the connections. Any exception is logged
     * and rethrown, so getInstance keeps no connector whose worker did not start.
     */
    private Connector() {
        super(Connector.class.getSimpleName());
        try {
            logger = Logger.getLogger(Connector.class.getSimpleName());
            logger.debug("registerAgent start");
            requestQueue = new LinkedBlockingQueue<IsoObject>();
            try {
                // A failed registration is only logged; construction goes on.
                registerAgent(":type=CHANNEL,name=" + Connector.class.getSimpleName());
            } catch (InstanceAlreadyExistsException | MBeanRegistrationException | MalformedObjectNameException | NotCompliantMBeanException e) {
                logger.error("Cannot create connector", e);
            }
            logger.debug("registerAgent end");
            // getPingMessage returns null on failure, and that null is stored as the ping message.
            ISOMsg iso = CoreAppMsg.getInstance().getPingMessage();
            logger.debug("ConnectionManager setIsoping");
            ConnectionManager.getInstance().setIsoping(iso);
            ConnectionManager.getInstance().setKeyfdNo(CoreFieldMap.REQUEST_ID.getFldNo());
            logger.debug("ConnectionManager setIsoping finsh");
            start();
            logger.debug("start OK");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Cannot create connector", e);
            throw new IllegalStateException("Cannot create connector", e);
        }
    }

    public void onRequest(IsoObject msg) throws ISOException {
        logger.debug("get request, processing");
        requestQueue.add(msg);
        logger.debug("requestQueue add: " + msg.getRequestId());
    }

    public void onResponse(IsoObject isoObj) {
        try {
            logger.debug("Response from partner with request ID: " + isoObj.getRequestId());
            // Stored under the same request id that ClientConnector waits on.
            waitingQueue.put(isoObj.getRequestId(), isoObj);
            logger.debug("Remove from waiting queue, response to business");
            // Drops the request if it is still queued; for error replies built in process, the
            // message was already taken, so nothing is removed.
            requestQueue.remove(isoObj);
            logger.debug("Remove from requestQueue queue, response to business");
        } catch (Exception e) {
            logger.error("Error when get response object", e);
        }
    }

    public void process() {
        LogReceivedMessage logMessage;
        try {
            // Take() will wait if there is no request.
            IsoObject msg = requestQueue.take();
            logger.debug("requestQueue take: " + msg.getRequestId());
            logMessage = new LogReceivedMessage();
            logMessage.print(msg);
            Iso8583CoreEncapsulation coreEncapsulation = new Iso8583CoreEncapsulation();
            // The packed bytes are only logged; packing runs even when debug is off, and
            // sendRequest is given the IsoObject itself.
            logger.debug("IsoObject coreEncapsulation pack: " + ISOUtil.byte2hex(coreEncapsulation.packMsg(msg)));
            String send = ConnectionManager.getInstance().sendRequest(msg, ConnectionManager.CHANNEL_COREAPP, msg.getRequestId());
            /**
             * + Neu send thanh cong thi tra ve ten thread gui di;	=> The end
             * + Neu send that bai thi tra ve null -> tra ve ERROR_CODE_COREAPP_DOWN
             */
            if (send != null) {
                logger.debug("Sent Request(reqId = " + msg.getRequestId() + ") successfully");
            } else {
                logger.error("########################################################");
                logger.error("Cannot get connection. Please check connection to partner.");
                logger.error("Failed to send Request(reqId = " + msg.getRequestId() + ") --> return ERROR_CODE_COREAPP_DOWN");
                logger.error("########################################################");
                logger.error("cannot get connection --> return false");
                // The error code comes from CoreAppConnector's config; passing the message to
                // onResponse wakes the caller blocked on this request id.
                msg.setResponseCode(CoreAppConnector.getInstance().getErrorCodeCoreAppDown());
                msg.setResponseMTI();
                onResponse(msg);
            }
        } catch (InterruptedException | ISOException e) {
            // After an interrupt or ISO error, the worker pauses 20 ms before this call returns.
            logger.error("Exception when process message", e);
            try {
                Thread.sleep(20);
            } catch (Exception ex) {
                logger.error("Error on sleep: ", ex);
            }
        }
    }

    public BlockingHashMap<String, IsoObject> getWaitingQueue() {
        return waitingQueue;
    }
}
