package com.evrovan.plus.model;

/**
 * An answer of the plus server: {"code":200,"error":"...","data":{...}}. status is not part of it:
 * ReportManager sets it to what the answer means for the caller (0 failed, 1 sign in again, 4 done).
 */
public class ApiResponse<T> {

    private int code;
    private String error;
    private T data;
    private transient int status;

    public boolean isFail() {
        return code != 200;
    }

    public boolean isUnauthorized() {
        return code == 401;
    }

    public boolean isForbidden() {
        return code == 403;
    }

    public boolean isNotFound() {
        return code == 404;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
