/*
 * Builds a display-ready comment from server JSON. newInstance checks the type and the content,
 * replaces face codes in the text with spans through FaceManager, and copies the author and like
 * data. It then measures how many lines the text takes at the comment font size and width. The
 * line count is cached per instance, while the font size and layout width are computed once and
 * shared by every instance through static fields. The getters format the like count and the user
 * name for display.
 */
package com.evrovan.weixintopic.read.entity;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.base.GsonBean;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.comment.helper.FaceManager;
import com.taltevel.common.util.DensityUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CommentEntity implements GsonBean, Serializable {

    public static final String DEF_USER_NAME = "示例用户";
    public static final String TYPE_NORMAL = "normal";
    private static final long serialVersionUID = 7683868536965666868L;
    /**
     * Zero until the first measurement fills both this and WIDTH from resources; both are static
     * and so shared by all instances.
     */
    private static float CONTENT_SIZE;
    private static int WIDTH;
    public boolean hasDoLike;
    public String userIcon = "";
    public CharSequence content = "";
    public long publishDate;
    public long topicId;
    public int likeNum;
    private long userId;
    private String type;
    private long id;
    private String userName = "";
    /**
     * -1 means the text has not been measured yet.
     */
    private int lineCount = -1;

    public static CommentEntity newInstance(JSONObject commentObject, long topicId) throws Exception {
        CommentEntity commentEntity = new CommentEntity();
        commentEntity.id = commentObject.getLong("id");
        commentEntity.type = commentObject.getString("type");
        // Only the types "normal" and "hot" pass; any other type throws, as does empty content
        // below, so callers get an exception rather than a partial entity.
        if (!commentEntity.isNew() && !"hot".equals(commentEntity.type)) {
            throw new IllegalArgumentException("type error");
        }
        commentEntity.content = commentObject.getString("content");

        if (TextUtils.isEmpty(commentEntity.content)) {
            throw new IllegalArgumentException("content is empty");
        }

        commentEntity.publishDate = commentObject.optLong("pub_time");

        commentEntity.content = new FaceManager(SogouApplication.getInstance()).replaceFaces(new SpannableString(commentEntity.content));
        JSONObject userObject = commentObject.optJSONObject("author_info");
        if (userObject != null) {
            commentEntity.userName = getString(userObject, "nickname");
            // getString turns the literal text "null" into an empty name or icon.
            commentEntity.userIcon = getString(userObject, "img_url");
            commentEntity.userId = userObject.optLong("isv_user_id");
        }

        commentEntity.likeNum = commentObject.optInt("support_count");
        commentEntity.hasDoLike = commentObject.optBoolean("is_support");

        commentEntity.topicId = topicId;

        // Measures only after content holds its face spans, so the count is taken on the final
        // text.
        commentEntity.updateLineCount();

        return commentEntity;
    }

    public String getLikeNumStr() {
        if (likeNum <= 0) {
            return "";
        }
        String s = "";
        if (likeNum < 10000) {
            s = likeNum + "";
        } else {
            // Counts from 10000 up are shown in units of ten thousand with one decimal: 12345
            // gives 1.2345, printed as "1.2w".
            s += String.format("%.1f", likeNum / 10000f) + "w";
        }
        return s;
    }

    public static String getString(JSONObject object, String name) {
        String string = object.optString(name);
        if ("null".equals(string)) {
            string = "";
        }
        return string;
    }

    public void updateLineCount() {
        if (lineCount <= -1) {
            TextPaint mTopicTextPaint = new TextPaint();
            Context context = SogouApplication.getInstance();
            if (CONTENT_SIZE == 0) {
                CONTENT_SIZE = context.getResources().getDimension(R.dimen.comment_content_size);
                // The width is the screen width minus the comment margin on both sides.
                WIDTH = (int) (DensityUtil.getScreenWidth() - context.getResources().getDimension(R.dimen.comment_margin) * 2.0f);
            }
            mTopicTextPaint.setTextSize(CONTENT_SIZE);
            // Wraps content at WIDTH with no extra line spacing and no padding; the stored line
            // count lets later calls skip the layout.
            StaticLayout staticLayout = new StaticLayout(content, mTopicTextPaint, WIDTH,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            lineCount = staticLayout.getLineCount();
        }
    }

    public int getLineCount() {
        if (lineCount == -1) {
            updateLineCount();
        }
        return lineCount;
    }

    public boolean isDataOk() {
        return !TextUtils.isEmpty(content);
    }

    public String getUserName() {
        // Falls back to DEF_USER_NAME when no name was parsed or set.
        return TextUtils.isEmpty(userName) ? DEF_USER_NAME : userName;
    }

    public void setUserName(String name) {
        userName = name;
    }

    public boolean isNew() {
        return TYPE_NORMAL.equals(type);
    }

    public boolean isSameType(CommentEntity entity) {
        return type.equals(entity.type);
    }

    public long getId() {
        return id;
    }

}
