package com.evrovan.plus.model.data;

/**
 * How long one activity was in front.
 */
public class ActivityInfo {

    String name;
    long duration;

    public ActivityInfo(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }
}
