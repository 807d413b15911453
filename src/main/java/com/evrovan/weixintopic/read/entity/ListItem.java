/*
 * A labeled list entry with an id, an enabled flag, and text that a state value can hide.
 */
package com.evrovan.weixintopic.read.entity;

public class ListItem {
    boolean enabled;
    public String label;
    public long id;
    private String text = "";
    private int state = 0;

    public ListItem(long id, String label, boolean enabled) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getText() {
        // State -1 hides the stored text; any other state, including the default 0, returns it.
        return state == -1 ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
