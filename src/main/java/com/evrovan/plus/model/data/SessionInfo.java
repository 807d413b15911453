package com.evrovan.plus.model.data;

import java.util.List;

/**
 * A session: its start, and its duration when it ended, or the time since the previous one when it
 * starts; the activities shown in it when they are recorded.
 */
public class SessionInfo {

    public long start;
    public long duration;
    public long interval;
    public List<ActivityInfo> activities;
}
