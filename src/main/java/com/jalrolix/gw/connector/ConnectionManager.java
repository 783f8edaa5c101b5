/*
 * Builds named channels of TCPConnector connections from ../etc/connector.cfg and spreads outgoing
 * ISO requests over a channel's connections. The constructor reads numbered keys connector.1.*,
 * connector.2.* and so on until a name is missing, creating and starting the connectors for each
 * host. sendRequest takes a round-robin start index from the channel's counter, getBestConnector
 * scans from that index for a connected connector with the fewest pending requests and then the
 * fewest timeouts, and send writes the message and waits for the write to finish. mapRequestId
 * links each sent request id to its connector so that ClientConnector can charge timeouts to it.
 */
package com.jalrolix.gw.connector;

import com.jalrolix.ewallet.utils.mina.encapsulation.EncapsulationCodecFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.jpos.iso.ISOMsg;

public class ConnectionManager {

    public final static String CHANNEL_EGATE = "EGATE";
    public final static String CHANNEL_VPG = "VPG";
    public final static String CHANNEL_USSDAPP = "USSDAPP";
    public final static String CHANNEL_COREAPP = "COREAPP";
    private static volatile ConnectionManager connectionManager;
    private Logger logger = Logger.getLogger(ConnectionManager.class);
    
    /**
     * The ping message and the request-id field number are filled in by Connector after this
     * object is built; this class only stores them.
     */
    private ISOMsg isoping = new ISOMsg();
    private int keyfdNo;
    /**
     * Channel name to its connectors; filled only in the constructor and read by sendRequest.
     */
    private HashMap<String, ArrayList<TCPConnector>> mapListConnect = new HashMap<String, ArrayList<TCPConnector>>();
    /**
     * One counter per channel, giving sendRequest its round-robin start index.
     */
    private HashMap<String, AtomicLong> mapAtomic = new HashMap<String, AtomicLong>();
    /**
     * Request id to the connector that sent it; written by the sending thread and removed by
     * waiting callers in ClientConnector, hence the concurrent map.
     */
    private ConcurrentHashMap<String, TCPConnector> mapRequestId = new ConcurrentHashMap<String, TCPConnector>();
    
    /**
     * Name of the first channel read, the connector.1.name value.
     */
    private String defaultChanelName;

    public static ConnectionManager getInstance() {
        if (connectionManager == null) {
            synchronized (ConnectionManager.class) {
                if (connectionManager == null) {
                    connectionManager = new ConnectionManager();
                }
            }
        }
        return connectionManager;
    }

    public ConnectionManager() {
        Properties CONF = new Properties();
        logger.debug("ConnectionManager.getInstance start load config:");
        try {
        	// The file is read twice: first to log its raw lines, then to parse it as properties.
        	BufferedReader br = new BufferedReader(new FileReader("../etc/connector.cfg"));
            String line;
            logger.info("----read file");
            while ((line = br.readLine()) != null) {
               logger.info(line);
            }
            br.close();
            logger.info("----end read file");
            try (FileInputStream in = new FileInputStream("../etc/connector.cfg")) {
                CONF.load(in);
            }
            Set keys = CONF.keySet();
            Iterator itr = keys.iterator();
            String str;
            while (itr.hasNext()) {
                str = (String) itr.next();
                logger.info("|" + str + "=" + CONF.getProperty(str));
            }
            int i = 1;
            String tmpName;
            // Numbering must run on without gaps from 1: with names at 1, 2 and 4, only channels 1
            // and 2 are loaded.
            while (true) {
                logger.info("CONF.getProperty(\"connector.1.name\")" + CONF.getProperty("connector.1.name"));
                tmpName = CONF.getProperty("connector." + String.valueOf(i) + ".name");
                logger.info("tmpName:" + tmpName);
                if (tmpName == null) 
                	break;
                if (defaultChanelName == null) {
                	defaultChanelName = tmpName;
                	logger.debug("**set default Chanel name is " + defaultChanelName);
                }
                // A repeated name is skipped with a warning, but i still advances, so later
                // channels are still read.
                if (mapListConnect.containsKey(tmpName)) {
                	logger.warn("%%%Chanel " + tmpName + " da ton tai. Xem lai file cau hinh. Khong tao moi queue");
                } else {
	                mapListConnect.put(tmpName, new ArrayList<TCPConnector>());
	                mapAtomic.put(tmpName, new AtomicLong(0));
	                logger.debug("connector." + i + ".codec");
	                logger.debug("connector." + i + ".handler");
	                // host, port and numconnection are parallel semicolon lists: host "a;b", port
	                // "9000;9001", numconnection "2;1" gives three connectors, two to a:9000 and
	                // one to b:9001. A missing key throws here, outside the inner try, so the
	                // outer catch ends loading of all later channels.
	                String[] hosts = CONF.getProperty("connector." + String.valueOf(i) + ".host").trim().split(";");
	                logger.debug("connector." + String.valueOf(i) + ".host:" + hosts);
	                String[] ports = CONF.getProperty("connector." + String.valueOf(i) + ".port").trim().split(";");
	                logger.debug("connector." + String.valueOf(i) + ".port: " + ports);
	                String[] numberConns = CONF.getProperty("connector." + String.valueOf(i) + ".numconnection").trim().split(";");
	                logger.debug("connector." + i + ".numberConns: " + numberConns);
	                // These three values are shared by every connector of this channel; a missing
	                // or non-numeric value throws NumberFormatException and also ends loading.
	                Integer reconnectTime = Integer.parseInt(CONF.getProperty("connector." + String.valueOf(i) + ".reconnect"));
	                long maxTimeout = Long.parseLong(CONF.getProperty("connector." + String.valueOf(i) + ".maxTimeout"));
	                logger.debug("connector." + i + ".maxcountping: " + CONF.getProperty("connector." + i + ".maxcountping"));
	                long maxping = Long.parseLong(CONF.getProperty("connector." + String.valueOf(i) + ".maxcountping"));
	
	                // Lists of unequal length stop the whole process rather than pairing hosts
	                // with the wrong ports.
	                if (hosts.length != ports.length || ports.length != numberConns.length) {
	                    logger.error("Config Connector wrong, exits system ............" + tmpName);
	                    System.exit(0);
	                }
	                try {
	                    ArrayList listProcess = mapListConnect.get(tmpName);
	                    // One handler and one codec factory are shared by all connectors of the
	                    // channel.
	                    IoHandler handler = new SocketHandler();
	                    EncapsulationCodecFactory factory = new EncapsulationCodecFactory();
	                    String threadName = "";
	                    int numberConn;
	                    TCPConnector tcpConn = null;
	                    for (int j = 0; j < hosts.length; j++) {
	                        numberConn = Integer.parseInt(numberConns[j]);
	                        threadName = tmpName + "(" + hosts[j] + ":" + ports[j] + ")";
	                        logger.info("hosts:" + hosts[j] + ":" + ports[j]);
	                        for (int k = 0; k < numberConn; k++) {
	                        	logger.info("new TCPConnector(" + threadName + "[" + k + "]"+ hosts[j]+","+Integer.parseInt(ports[j])+","+reconnectTime+","+maxTimeout+","+maxping+","+ handler +","+ factory);
	                            tcpConn = new TCPConnector(threadName + "[" + k + "]", hosts[j], Integer.parseInt(ports[j]), reconnectTime, maxTimeout, maxping, handler, factory);
	                            listProcess.add(tcpConn);
	                        	logger.info("tcpConn:[" + k + "]" + tcpConn);
	                            // Each connector is started right after being added, so if a later
	                            // one fails, the earlier ones stay in the list and keep running.
	                            tcpConn.start();
	                        }
	                    }
	                } catch (Exception ex) {
	                	logger.error("ConnectionManager load config error:", ex);
	                }
                }
                i++;
            }
        } catch (Exception e) {
        	logger.error("Error on constructor ConnectionManager:", e);
        }
    }

    /**
     * Sends a request via the EGATE channel.
     * @param req
     * @param key
     * @return
     */
    public String sendRequest(ISOMsg req, String key) {
    	return sendRequest(req, CHANNEL_EGATE, key);
    }

    /**
     * Send a request over one connection of the received 'channel name'
     * @param req
     * @param chanelName
     * @param key
     * @return thread name which sent message 
     * 			IF send successfully --> thread name
     * 			IF fail or cannot get connection -> return null
     */
    public String sendRequest(ISOMsg req, String chanelName, String key) {
    	String sentResult = null;
    	try {
			ArrayList listProcess = mapListConnect.get(chanelName);
	    	logger.info("mapListConnect is " + (listProcess == null ? "null" : listProcess.size()));
	    	// if connections exist
	        if (listProcess != null && listProcess.size() > 0) {
	            AtomicLong atl = mapAtomic.get(chanelName);
	            // The reset stops the counter before it wraps to a negative value, which would
	            // make the index below negative.
	            if (atl.longValue() >= Long.MAX_VALUE) {
	                atl.set(0L);
	            }
	            /**
	             * find best tcpConnector
	             */
	            int processId = (int) (atl.getAndIncrement() % listProcess.size());
	            try {
	            	sentResult = send(req, key, listProcess, processId);
	            	/**
	            	 * Send message successfully then return thread name
	            	 */
	            	logger.info("Send ISO message via " + chanelName + " successfuly");
	                return sentResult;
	            } catch (Exception ex) {
	                logger.info("Send Message with ReqId " + key + " fail:", ex);
	                // send throws both when no connected connector is found and when the write
	                // fails; either way the caller gets null.
	                return null;
	            }
	        }
	        // Reached when the channel name is unknown or its list is empty.
	        logger.info("CANNOT get Connector to send request (" + key + ") by chanel " + chanelName + ", return 0");
    	} catch (Exception e) {
    		logger.error("ERROR on sendRequest():", e);
    	}
        return null;
    }

    /**
     * Send message to remote host
     *
     * @param msg
     * @param key  is requestId
     * @param listConnector
     * @return thread name of the connector that sent the message; throws if sending fails
     */
    private String send(final ISOMsg msg, final String key, ArrayList<TCPConnector> listConnector, int start) throws Exception {
        WriteFuture future = null;
        // If no connector is connected, this returns the start-index connector, statusOk fails,
        // and the exception below is thrown with no cause.
        TCPConnector connector = getBestConnector(listConnector, start);
        // if connected
        if (connector.statusOk()) {
            /**
             * register the request before sending
             */
            mapRequestId.put(key, connector);
            future = connector.send(msg);
            // put to send queue
            connector.getSendReq().put(key, key);
            if (future != null) {
                future.awaitUninterruptibly();
                if (future.getException() == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Send successfuly in TCPConnector[" + connector.getThreadName() + "]");
                    }
                    return connector.getThreadName();
                } else {
                    // Only the request-id mapping is undone on a failed write; the exception below
                    // carries the write's error as its cause.
                    mapRequestId.remove(key);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Send ISO mesage fail in  TCPConnector[" + connector.getThreadName() + "]");
                    }
                    logger.error("Send to EGATE Error. Detail message: ", future.getException());
                }
            } else {
                logger.error("CONNECTOR STATUS ERROR: " + connector.getThreadName());
            }
        }
        throw new Exception("Khong the gui ban tin", future != null ? future.getException() : null);
    }

    /**
     * Load balancing: starting at the round-robin offset, pick the connected
     * connector with the fewest pending requests, then the fewest timeouts
     *
     * @param listConnector
     * @return
     */
    private TCPConnector getBestConnector(ArrayList<TCPConnector> listConnector, int start) {
    	logger.info("Get best connector to send request to host");
        int bestIndex = start % listConnector.size();
        TCPConnector connector;
        TCPConnector bestConnector;
        for (int i = 0; i < listConnector.size(); i++) {
            connector = listConnector.get((i + start) % listConnector.size());
            bestConnector = listConnector.get(bestIndex);
            logger.debug(connector.getThreadName() + " have queue wait to receive: " + connector.getSendReq().size());
            logger.debug(connector.getThreadName() + " have number timeout: " + connector.getNumberTimeout());
            if (!connector.statusOk()) {
            	logger.warn(connector.getThreadName() + " at status NOK, next to an other connector....");
            } else if (!bestConnector.statusOk()) {
                // Any connected connector replaces a best that is not connected, whatever its
                // queue size.
                bestIndex = (i + start) % listConnector.size();
                logger.debug(connector.getThreadName() + " is new best connector because connected");
            } else if (connector.getSendReq().size() < bestConnector.getSendReq().size()) {
                bestIndex = (i + start) % listConnector.size();
                logger.debug(connector.getThreadName() + " is new best connector because less sendReq ");
            } else if (connector.getSendReq().size() == bestConnector.getSendReq().size() && connector.getNumberTimeout() < bestConnector.getNumberTimeout()) {
                //neu so ban tin timeout nho hon
                bestIndex = (i + start) % listConnector.size();
                logger.debug(connector.getThreadName() + " have same size sendReq bat it less number timeout, become new best connector!!!");
            }
        }
        return listConnector.get(bestIndex);
    }

    public ISOMsg getIsoping() {
        return isoping;
    }

    public void setIsoping(ISOMsg isoping) {
        this.isoping = isoping;
    }

    public int getKeyfdNo() {
        return keyfdNo;
    }

    public void setKeyfdNo(int keyfdNo) {
        this.keyfdNo = keyfdNo;
    }

    /**
     * @return the mapRequestId
     */
    public ConcurrentHashMap<String, TCPConnector> getMapRequestId() {
        return mapRequestId;
    }

    /**
     * @param mapRequestId the mapRequestId to set
     */
    public void setMapRequestId(ConcurrentHashMap<String, TCPConnector> mapRequestId) {
        this.mapRequestId = mapRequestId;
    }
}
