/*
 * Drives writing a comment from a host activity. It opens the comment writer when LoginHelper
 * reports a Weixin login, and otherwise opens the login screen first. The host forwards
 * onActivityResult to handleActivityResult, which handles both results: request code 10000 is the
 * writer and 10001 the login. A cancelled writer hands back its draft, which is kept in
 * unfinishedText and passed to the next writer. A submit clears the draft and then either tells
 * the host to show its list or posts the new comment on the greenrobot EventBus.
 */
package com.evrovan.weixintopic.read.comment.helper;

import android.app.Activity;
import android.content.Intent;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.ClickGuard;
import com.evrovan.event.LabeledRange;
import com.evrovan.log.Logger;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.SogouLoginEntrySingTopActivity;
import com.evrovan.weixintopic.read.CommentListHost;
import com.evrovan.weixintopic.read.activity.CommentWriteActivity;
import com.evrovan.weixintopic.read.entity.SourceInfo;

public class CommentSubmitHelper {

    private BaseActivity activity;
    private CharSequence unfinishedText;
    /**
     * Last value passed to startCommentWrite, reused when the writer is reopened after a
     * successful login.
     */
    private boolean gotoList;

    public CommentSubmitHelper(BaseActivity act) {
        this.activity = act;
    }

    public void release() {}

    /**
     * After a submit the host's comment list opens.
     */
    public void startComment(SourceInfo info) {
        startCommentWrite(info, true);
    }

    /**
     * gotoList: after a submit the host opens its comment list (onSubmitCommentSuccess); otherwise
     * the new comment is posted as a LabeledRange for the list on screen.
     */
    public void startCommentWrite(SourceInfo info, boolean gotoList) {
        // Repeated taps within ClickGuard's fast-click window are dropped, so only one writer or
        // login screen opens.
        if (!ClickGuard.isFastClick()) {
            this.gotoList = gotoList;
            launchCommentWrite(info, unfinishedText, gotoList);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        final int REQUEST_COMMENT_LIST = 10000;
        final int REQUEST_COMMENT_SUBMIT = 10001;
        // Returns false for any other request code so the caller can handle it itself.
        boolean handled = true;
        if (requestCode == REQUEST_COMMENT_SUBMIT) {
            if (resultCode == Activity.RESULT_OK) {
                SourceInfo info = (SourceInfo) data.getSerializableExtra("params");
                // After a successful login the writer opens as it was asked for before it.
                launchComment(info, unfinishedText);
            }
        } else if (requestCode == REQUEST_COMMENT_LIST) {
            if (resultCode == CommentWriteActivity.RESPONSE_CODE_SUBMIT) {
                // The writer's result decides what follows a submit; without this extra the host's
                // list opens.
                boolean showCommentList = data.getBooleanExtra("goto_commentlist", true);
                unfinishedText = "";
                if (activity instanceof CommentListHost) {
                    if (showCommentList) {
                        Logger.logDebug("commenttag", "cycontroller onActivityResult");
                        ((CommentListHost) activity).onSubmitCommentSuccess();
                    } else {
                        long lastCommentId = data.getLongExtra("last-comment-id", 0);
                        CharSequence lastCommentText = data.getCharSequenceExtra("last-comment-text");
                        long topicId = data.getLongExtra("last-comment-topic-id", 0);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new LabeledRange(lastCommentId, lastCommentText, topicId));
                    }
                }
            } else if (resultCode == CommentWriteActivity.RESPONSE_CODE_CANCEL) {
                // Kept for the next launch, since launchCommentWrite passes unfinishedText to the
                // writer.
                unfinishedText = data.getCharSequenceExtra("unfinish-comment");
            }
        } else {
            handled = false;
        }
        return handled;
    }

    private void launchComment(SourceInfo info, CharSequence comment) {
        launchCommentWrite(info, comment, gotoList);
    }

    private void launchCommentWrite(SourceInfo info, CharSequence localContent, boolean gotoList) {
        if (LoginHelper.getInstance().isWeixinLogin()) {
            CommentWriteActivity.gotoActivityForResult(activity, info, unfinishedText, 10000, gotoList);
        } else {
            SogouLoginEntrySingTopActivity.gotoSogouLoginEntryForResult(activity, 1, 10001, info);
        }
    }

}
