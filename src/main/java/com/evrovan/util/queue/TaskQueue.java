/*
 * Marker interface: a raw Queue that adds no members.
 */
package com.evrovan.util.queue;

import java.util.Queue;

public interface TaskQueue extends Queue {
}
