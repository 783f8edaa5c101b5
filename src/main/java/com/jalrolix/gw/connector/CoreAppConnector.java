/*
 * Loads ../etc/coreapp_connector.cfg once and exposes its values: the reply wait time used by
 * ClientConnector, the error code Connector puts on requests it could not send, and session,
 * buffer and thread settings. getInstance builds the object, runs loadConfig and publishes it even
 * if loading failed. loadConfig reads keys in a fixed order and trims each value, so a missing key
 * stops it with a NullPointerException and a non-numeric value with a NumberFormatException.
 */
package com.jalrolix.gw.connector;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CoreAppConnector {

    private final static Logger logger = Logger.getLogger(CoreAppConnector.class);
    private static volatile CoreAppConnector instance;
    //Đường dẫn file coreapp_connector.cfg
    public final static String COREAPP_CONNECTOR = "../etc/coreapp_connector.cfg";
    
    private int sessionIdle;
    /**
     * Milliseconds, since ClientConnector passes it to take with TimeUnit.MILLISECONDS.
     */
    private int timeoutWaitingCoreApp;
    /**
     * Response code set by Connector on requests that no connection would accept.
     */
    private String errorCodeCoreAppDown;
    
    private int idleTimeRead;
    private int idleTimeWrite;
    private int ioBufferAllocate;
    private int sessionBufferSize;
    private int sessionMinBufferSize;
    private int sessionMaxBufferSize;
    private int numberThread;
    private long handlingSessionTimeout;
    private String sessionIdName;

    /**
     * instance is assigned after loadConfig, so no other thread sees it half loaded. If loading
     * fails, the object keeps fields set up to the failing key and zero or null after it. Later
     * calls do not retry.
     */
    public static CoreAppConnector getInstance() {
        if (instance == null) {
            synchronized (CoreAppConnector.class) {
                if (instance == null) {
                    CoreAppConnector config = new CoreAppConnector();
                    try {
                        config.loadConfig();
                    } catch(Exception ex) {
                        logger.error("Error init core-app connector config!", ex);
                    }
                    instance = config;
                }
            }
        }
        return instance;
    }

    /**
     * Order matters on failure: if idle.time.read is missing, sessionIdle, timeoutWaitingCoreApp
     * and errorCodeCoreAppDown keep their loaded values while every field after them stays zero or
     * null.
     */
    private void loadConfig() throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(COREAPP_CONNECTOR)) {
            properties.load(in);
        }

        sessionIdle = Integer.valueOf(properties.getProperty("session.idle").trim());
        timeoutWaitingCoreApp = Integer.valueOf(properties.getProperty("time.out.waiting.coreapp").trim());
        errorCodeCoreAppDown = properties.getProperty("error.code.coreapp.down").trim();
        
        idleTimeRead = Integer.valueOf(properties.getProperty("idle.time.read").trim());
        idleTimeWrite = Integer.valueOf(properties.getProperty("idle.time.write").trim());
        ioBufferAllocate = Integer.valueOf(properties.getProperty("iobuffer.allocate").trim());
        sessionBufferSize = Integer.valueOf(properties.getProperty("session.buffer.size").trim());
        sessionMinBufferSize = Integer.valueOf(properties.getProperty("session.min.buffer.size").trim());
        sessionMaxBufferSize = Integer.valueOf(properties.getProperty("session.max.buffer.size").trim());
        numberThread = Integer.valueOf(properties.getProperty("number.thread.handler").trim());
        handlingSessionTimeout = Long.valueOf(properties.getProperty("handling.session.timeout").trim());
        sessionIdName = properties.getProperty("session.IdName").trim();
        logger.info("Get CoreAppConnector config success.");
    }

    public int getSessionIdle() {
        return sessionIdle;
    }

    public int getTimeoutWaitingCoreApp() {
        return timeoutWaitingCoreApp;
    }

    public String getErrorCodeCoreAppDown() {
        return errorCodeCoreAppDown;
    }

    public int getIdleTimeRead() {
        return idleTimeRead;
    }

    public int getIdleTimeWrite() {
        return idleTimeWrite;
    }

    public int getIoBufferAllocate() {
        return ioBufferAllocate;
    }

    public int getSessionBufferSize() {
        return sessionBufferSize;
    }

    public int getSessionMinBufferSize() {
        return sessionMinBufferSize;
    }

    public int getSessionMaxBufferSize() {
        return sessionMaxBufferSize;
    }

    public int getNumberThread() {
        return numberThread;
    }

    public long getHandlingSessionTimeout() {
        return handlingSessionTimeout;
    }

    public String getSessionIdName() {
        return sessionIdName;
    }

    /**
     * The only setter; every other value is fixed once loadConfig has run.
     */
    public void setSessionIdName(String sessionIdName) {
        this.sessionIdName = sessionIdName;
    }
}
