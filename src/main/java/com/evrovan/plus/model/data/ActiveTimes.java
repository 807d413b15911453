package com.evrovan.plus.model.data;

import java.util.List;

/**
 * The times the app was active, at most one per hour.
 */
public class ActiveTimes {

    public List<Long> active;
}
