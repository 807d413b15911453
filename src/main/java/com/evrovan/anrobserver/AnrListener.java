package com.evrovan.anrobserver;

/**
 * Told of each ANR the monitor finds.
 */
public interface AnrListener {

    void onAnr(AnrInfo anrInfo);
}
