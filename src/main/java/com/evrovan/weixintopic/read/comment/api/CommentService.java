/*
 * Declares the asynchronous comment calls for a topic: loading a page of comments, submitting a
 * comment, liking a comment and fetching the topic abstract. Each method returns nothing and hands
 * its result or failure to the given ResponseCallback.
 */
package com.evrovan.weixintopic.read.comment.api;

import android.support.annotation.NonNull;

import com.evrovan.weixintopic.read.entity.CommentList;
import com.evrovan.weixintopic.read.entity.ListItem;
import com.evrovan.weixintopic.read.entity.TopicAbstract;
import com.taltevel.common.net.http.request.ResponseCallback;

public interface CommentService {
    @NonNull
    void loadComments(String topicSourceId, int page, int pageSize, String topicTitle, String topicUrl, ResponseCallback<CommentList> cb);

    @NonNull
    void submitComment(String topicSourceId, long topicId, String commentContent, String topicTitle, String topicUrl, ResponseCallback<ListItem> cb);

    void likeComment(long topicId, long commentId, ResponseCallback<CommentList> cb);

    @NonNull
    void fetchAbstract(String topicSourceId, String topicTitle, String topicUrl, ResponseCallback<TopicAbstract> cb);
}
