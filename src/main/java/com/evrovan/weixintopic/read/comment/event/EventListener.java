/*
 * Called by EventBus on the main thread with each event of a type the listener registered for.
 */
package com.evrovan.weixintopic.read.comment.event;

public interface EventListener {

    void onEvent(CommentEvent event);
}
