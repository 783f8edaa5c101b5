/*
 * Stand-in for the server base's worker thread: start() runs process() again and again on a thread
 * of its own until stop(), and registerAgent makes the worker visible in the platform MBean server.
 */
package com.jalrolix.mmserver.base;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public abstract class ProcessThreadMX implements ProcessThreadMXMBean {

    protected String threadName;
    protected Logger logger;
    private volatile boolean running;

    public ProcessThreadMX(String threadName) {
        this.threadName = threadName;
        this.logger = Logger.getLogger(getClass());
    }

    protected abstract void process();

    public void start() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    process();
                }
            }
        }, threadName).start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public String getThreadName() {
        return threadName;
    }

    public void registerAgent(String name) throws InstanceAlreadyExistsException, MBeanRegistrationException,
            MalformedObjectNameException, NotCompliantMBeanException {
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(name));
    }
}
