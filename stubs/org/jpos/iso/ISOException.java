/*
 * Stand-in for the ISO 8583 library's checked exception (that library is not used here).
 */
package org.jpos.iso;

public class ISOException extends Exception {

    public ISOException(String message) {
        super(message);
    }

    public ISOException(String message, Throwable cause) {
        super(message, cause);
    }
}
