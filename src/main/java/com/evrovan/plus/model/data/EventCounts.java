package com.evrovan.plus.model.data;

import java.util.Map;

/**
 * How often each event happened in the hour from start.
 */
public class EventCounts {

    public long start;
    public Map<String, Integer> counts;
}
