/*
 * Parses a comment-page response. The abstract block under data supplies the topic summary and its
 * topic_id, and each entry in data.comments becomes a CommentEntity tied to that topic.
 */
package com.evrovan.weixintopic.read.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentList {
    public List<CommentEntity> comments = new ArrayList<>();
    TopicAbstract abstractInfo;

    public static CommentList parse(JSONObject json) throws Exception {
        CommentList commentList = new CommentList();

        // data, data.abstract, abstract.topic_id and data.comments are all required; if one is
        // missing, parse throws.
        JSONObject dataObj = json.getJSONObject("data");
        JSONObject abstractObj = dataObj.getJSONObject("abstract");
        commentList.abstractInfo = TopicAbstract.parse(abstractObj);

        long topicId = abstractObj.getLong("topic_id");

        JSONArray commentsArray = dataObj.getJSONArray("comments");

        for (int i = 0; i < commentsArray.length(); i++) {
            JSONObject commentJson = commentsArray.getJSONObject(i);
            // Each comment is parsed on its own, so a bad entry is logged and skipped while the
            // rest still load; entries with empty content are also left out.
            try {
                CommentEntity commentEntity = CommentEntity.newInstance(commentJson, topicId);
                if (commentEntity.isDataOk()) {
                    commentList.comments.add(commentEntity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return commentList;
    }

    public TopicAbstract getAbstractInfo() {
        return abstractInfo;
    }

}
