package com.evrovan.plus.report;

import android.content.Context;

/**
 * The sender of event envelopes (event counts, active times, custom events).
 */
class EventSender {
    private static SessionSender eventSender;

    static synchronized SessionSender getEventSender(Context context) {
        if (eventSender == null) {
            eventSender = new SessionSender(context, "/api/v1/event");
        }
        return eventSender;
    }
}
