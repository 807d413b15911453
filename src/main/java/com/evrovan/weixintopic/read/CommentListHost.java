package com.evrovan.weixintopic.read;

import com.evrovan.weixintopic.read.comment.helper.CommentSubmitHelper;

/**
 * An activity that shows comments and lets the user write one.
 */
public interface CommentListHost {
    CommentSubmitHelper getCyCommentController();

    void onSubmitCommentSuccess();
}
