package com.evrovan.plus.model.data;

/**
 * data of a sign-up (udId and token) or sign-in (token) answer.
 */
public class SignResult {

    private String udId;
    private String token;

    public String getUdId() {
        return udId;
    }

    public String getToken() {
        return token;
    }
}
