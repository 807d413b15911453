// Stand-in for TrafficTool of the traffic-statistics module (com.evrovan.m.android.tool.traffic): the app only asks for its instance, which lets a push command through.
package com.evrovan.m.android.tool.traffic;

import android.content.Context;

public class TrafficTool {

    private static final TrafficTool INSTANCE = new TrafficTool();

    public static TrafficTool getInstance(Context context) {
        return INSTANCE;
    }
}
