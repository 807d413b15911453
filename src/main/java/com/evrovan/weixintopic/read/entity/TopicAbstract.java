/*
 * Holds a topic's comment counts; parse reads them from the abstract JSON block, and formatCount
 * turns a count into short display text.
 */
package com.evrovan.weixintopic.read.entity;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class TopicAbstract {
    public String summary = "";
    private long topicId;
    private int commentNum;
    private int directCommentNum;

    public TopicAbstract() {
    }

    public TopicAbstract(long topicId, int commentNum, int directCommentNum) {
        this.topicId = topicId;
        this.commentNum = commentNum;
        this.directCommentNum = directCommentNum;
    }

    public int getTotalCount() {
        return commentNum;
    }

    public int getDirectCommentNum() {
        return directCommentNum;
    }

    public String getDirectCommentText() {
        return formatCount(getDirectCommentNum());
    }

    public static String formatCount(int count) {
        String text;
        // Single digits, and any negative count, get a space on each side, so 7 gives " 7 ".
        if (count <= 9) {
            text = " " + count + " ";
        } else if (count <= 9999) {
            text = count + "";
        } else if (count < 990000) {
            // The optional # digit drops a trailing zero: 15000 gives "1.5万" and 20000 gives "2万".
            // Counts of 990000 and above give "99万+".
            DecimalFormat decimalFormat = new DecimalFormat("#.#万");
            text = decimalFormat.format(count / 10000f);
        } else {
            text = "99万+";
        }
        return text;
    }

    public long getTopicId() {
        return topicId;
    }

    /**
     * topic_id, comment_num and direct_comment_num are all required, and a missing one throws.
     * summary is not read here, so it keeps its empty default.
     */
    public static TopicAbstract parse(JSONObject obj) throws Exception {
        long topicId = obj.getLong("topic_id");
        int commentNum = obj.getInt("comment_num");
        int directCommentNum = obj.getInt("direct_comment_num");
        return new TopicAbstract(topicId, commentNum, directCommentNum);
    }

}
