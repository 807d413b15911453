/*
 * Unchecked exception for the pingback package, with constructors that can wrap a cause and reuse
 * its message.
 */
package com.evrovan.pingback;

public class PingBackException extends RuntimeException {

    public PingBackException() {
        super();
    }

    public PingBackException(String message) {
        super(message);
    }

    public PingBackException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Takes e's message as its own and keeps e as the cause.
     */
    public PingBackException(Exception e) {
        this(e.getMessage(), e);
    }

}
