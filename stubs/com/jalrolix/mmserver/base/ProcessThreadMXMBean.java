/*
 * Stand-in for the server base's management interface: what monitoring sees of a worker.
 */
package com.jalrolix.mmserver.base;

public interface ProcessThreadMXMBean {

    String getThreadName();
}
