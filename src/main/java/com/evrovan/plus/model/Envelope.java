package com.evrovan.plus.model;

/**
 * One record sent to the plus server: type 0 session start, 1 session end, 5 event counts,
 * 9 active times, 10 custom event; ts is when it was made.
 */
public class Envelope {

    final int type;
    final long ts;
    final String appVer;
    final Object data;

    public Envelope(int type, long ts, String appVer, Object data) {
        this.type = type;
        this.ts = ts;
        this.appVer = appVer;
        this.data = data;
    }
}
