package com.evrovan.plus.model;

/**
 * Resume and pause were reported out of order.
 */
public class StateException extends RuntimeException {

    public StateException(String message) {
        super(message);
    }
}
