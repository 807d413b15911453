package com.evrovan.plus.model;

/**
 * The plus server refuses this app (answer 403).
 */
public class ForbiddenException extends RuntimeException {

    public ForbiddenException(String message) {
        super(message);
    }
}
