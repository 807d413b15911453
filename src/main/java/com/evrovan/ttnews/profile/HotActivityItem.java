/*
 * Data holder for one entry in the profile screen's activity list: an id, a display name, a link,
 * a hot flag and a start/end window. The window is kept as strings of epoch seconds and is checked
 * by isExpired.
 */
package com.evrovan.ttnews.profile;

import java.util.Date;

public class HotActivityItem {
  
    private String id;

    private String name;

    private String url;

    private int hot;
    
    private String startTime;

    private String endTime;

    /**
     * Returns expired unless the current epoch second lies within startTime and endTime, both ends
     * included. Example: start 100, end 200 and now 150 gives false.
     */
    public boolean isExpired() {
        boolean isExpired = true;
        try {
            long currentTime = new Date().getTime() / 1000;
            if (currentTime <= Long.valueOf(endTime) && currentTime >= Long.valueOf(startTime)) {
                isExpired = false;
            }
        } catch (Exception e) {
            // A null or non-numeric bound throws while parsing and lands here, so the item stays
            // counted as expired.
            e.printStackTrace();
        }
        return isExpired;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Only the value 1 counts as hot; 0, 2 or any other number gives false.
     */
    public boolean isHot() {
        return hot == 1;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
