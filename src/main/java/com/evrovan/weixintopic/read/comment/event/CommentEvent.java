/*
 * Value object carried by EventBus: type selects which listener list receives it, data holds the
 * payload and flag holds an extra integer. Fields have no setters, and flag stays 0 when the
 * two-argument constructor is used.
 */
package com.evrovan.weixintopic.read.comment.event;

public class CommentEvent {
    private int type;
    private Object data;
    private int flag;

    public CommentEvent(int type, Object data) {
        super();
        this.type = type;
        this.data = data;
    }

    public CommentEvent(int type, Object data, int flag) {
        super();
        this.type = type;
        this.data = data;
        this.flag = flag;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public int getFlag() {
        return flag;
    }

}
