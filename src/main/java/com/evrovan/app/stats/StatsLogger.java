/*
 * Forwards key/value stats to LogUploader's queued type 1 log. logEventWithTags also sends an
 * analytics event and passes its tags as the extra field.
 */
package com.evrovan.app.stats;

import java.util.HashMap;

public class StatsLogger {

    public static void logSimple(String key,String value){
        LogUploader.sendLog(key, value);
    }

    public static void logWithExtra(String key,String value,String extra){
        LogUploader.sendLogWithExtra(key, value, extra);
    }

    public static void logEventWithTags(String key,String value,String umengEventId,HashMap<String,String> umengExtra,String...tags){
        UmengStats.onEventWithMap(umengEventId,umengExtra);
        String tagString = "";
        // Tags "a" and "b" become "a;b". With no tags an empty extra is sent, not the "-1" used
        // for a null extra.
        if(tags != null && tags.length > 0){
            StringBuilder stringBuilder = new StringBuilder();
            for (String tag : tags){
                stringBuilder.append(tag).append(";");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            tagString = stringBuilder.toString();
        }
        LogUploader.sendLogWithExtra(key, value,tagString);
    }

}
