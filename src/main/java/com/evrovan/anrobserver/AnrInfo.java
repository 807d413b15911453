package com.evrovan.anrobserver;

import com.google.gson.JsonObject;

/**
 * One ANR: when it was seen and the stack of the blocked main thread (or the system's traces).
 */
public class AnrInfo {

    private final long time;
    private final String trace;

    AnrInfo(long time, String trace) {
        this.time = time;
        this.trace = trace;
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("time", time);
        json.addProperty("process", ContextHolder.getContext().getPackageName());
        json.addProperty("trace", trace);
        return json.toString();
    }
}
