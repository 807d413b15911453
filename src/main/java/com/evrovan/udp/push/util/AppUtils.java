package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

public final class AppUtils {

    /** The packages this app can see that host the push service, this one included. */
    public static ArrayList<String> getPushAppList(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent("com.evrovan.pushservice.action.METHOD"), 0)) {
            if (!list.contains(info.serviceInfo.packageName)) {
                list.add(info.serviceInfo.packageName);
            }
        }
        return list;
    }
}
