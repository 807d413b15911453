/*
 * Implements the comment calls by wrapping each operation's parameters in a QueryBuilder request,
 * placing that inside a {"crypt":"0","content":...} JSON envelope and posting it to one endpoint.
 * An anonymous ResponseParser turns each reply into an entity before the callback gets it.
 * submitComment may first run fetchAbstract to learn a topic id and then continues in
 * submitCommentById, which reads and updates the stored access token in SogouPreferences.
 * loadComments also publishes the loaded abstract on the EventBus.
 */
package com.evrovan.weixintopic.read.comment.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.log.LocationHelper;
import com.evrovan.log.Logger;
import com.evrovan.pingback.QueryBuilder;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareInfo;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.evrovan.weixintopic.read.comment.event.EventBus;
import com.evrovan.weixintopic.read.comment.helper.CommentPrefs;
import com.evrovan.weixintopic.read.entity.CommentList;
import com.evrovan.weixintopic.read.entity.ListItem;
import com.evrovan.weixintopic.read.entity.TopicAbstract;
import com.taltevel.common.net.http.request.HttpRequests;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.net.http.request.ResponseImpl;
import com.taltevel.common.net.http.request.ResponseParser;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private; callers reach the single instance through CommentServiceProvider.
 */
class CommentServiceImpl implements CommentService {

    // all actions share one endpoint; the action goes in the request body
    private String getUrl(String action) {
        return "https://comment-api.example/comments";
    }

    /**
     * Sends the getabstract op with the source id, title and url; a reply whose code is not "ok"
     * makes the parser throw, so no TopicAbstract is built and only a reply's "data" object is
     * parsed.
     */
    @NonNull
    @Override
    public void fetchAbstract(String topicSourceId, String topicTitle, String topicUrl, final ResponseCallback<TopicAbstract> cb) {
        // Stays empty if building the JSON throws a JSONException; the exception is only printed
        // and the request is still posted with this empty body.
        String content = "";
        try {
            QueryBuilder builder = new QueryBuilder(SogouApplication.getInstance());
            JSONObject jsonopt = new JSONObject();
            jsonopt.put("topic_source_id", topicSourceId);
            jsonopt.put("topic_title", topicTitle);
            jsonopt.put("topic_url", topicUrl);

            // The op name set here is what selects the server action, since getUrl returns the
            // same endpoint for every action.
            builder.addOp("getabstract").addVersion().addXid().addMid().addProduct()
                    .setEncrypt("0")
                    .addOpPara(jsonopt.toString());

            JSONObject completeJson = new JSONObject();
            completeJson.put("crypt", "0");
            completeJson.put("content", builder.build());
            content = completeJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequests.post(getUrl("getabstract"))
                .body(content)
                .parser(new ResponseParser() {
                    @Override
                    public Object parseBody(ResponseBody r) throws Exception {
                        return parseResponse(r);
                    }

                    public TopicAbstract parseResponse(ResponseBody r) throws Exception {
                        // string() consumes the whole body, so the body is read only once and the
                        // parse works on this copy.
                        String rootString = r.string();
                        JSONObject json = new JSONObject(rootString);
                        // getString throws a JSONException when "code" is absent, so a reply
                        // without it fails the same way as a non-ok code.
                        if (!json.getString("code").equals("ok")) {
                            throw new Exception("result error");
                        }

                        return TopicAbstract.parse(json.getJSONObject("data"));
                    }
                }).enqueue(cb);
    }

    /**
     * A topicId of 0 means the id is not known yet. For example, with topicId 0, fetchAbstract
     * runs first, and if it returns topic id 42, submitCommentById(42, ...) sends the comment.
     */
    @NonNull
    @Override
    public void submitComment(final String topicSourceId, final long topicId, final String commentContent,
                              final String topicTitle, final String topicUrl,
                              final ResponseCallback<ListItem> cb) {
        if (topicId == 0) { // if has no topic id
            // get topic id first, then do submit action
            fetchAbstract(topicSourceId, topicTitle, topicUrl, new ResponseCallback<TopicAbstract>() {
                @Override
                public void onResponse(Response<TopicAbstract> response) {
                    // On a failed abstract call, or on an abstract whose topic id is still 0, cb
                    // gets a ResponseImpl with a null body, the abstract call's code and a new
                    // Exception. No submit request is made in that case.
                    if (response.isSuccess()) {
                        TopicAbstract ta = response.getBody();
                        if (ta.getTopicId() != 0) {
                            submitCommentById(ta.getTopicId(), commentContent, cb);
                        } else {
                            // get ta failure
                            cb.onResponse(new ResponseImpl<ListItem>(null, response.getCode(), new Exception()));
                        }
                    } else {
                        // get ta failure
                        cb.onResponse(new ResponseImpl<ListItem>(null, response.getCode(), new Exception()));
                    }
                }
            });

        } else {
            // A known id skips the abstract lookup and submits directly.
            submitCommentById(topicId, commentContent, cb);
        }
    }

    /**
     * Unlike the other calls, a non-ok reply does not throw here. It still produces a ListItem
     * with ok set to false and the server's error text and code, so the caller must check that
     * flag.
     */
    @NonNull
    private void submitCommentById(final long topicId, final String content,
                                   final ResponseCallback<ListItem> cb) {
        String dataJson = "";
        // Read before the request and kept final so the parser can compare the returned token
        // against it; this is "" when no token is stored yet.
        final String prev_access_token = SogouPreferences.getInstance().getString("comment_access_token", "");

        try {
            QueryBuilder builder = new QueryBuilder(SogouApplication.getInstance());
            JSONObject jsonopt = new JSONObject();
            jsonopt.put("topic_id", topicId);
            jsonopt.put("content", content);

            ShareInfo shareInfo = LoginHelper.getInstance().getUserInfo();
            JSONObject profileJsonBody = new JSONObject();
            // Profile fields map from ShareInfo as the code reads them: isv_user_id from
            // getUserId, the nickname from getNickname, img_url from getAvatar.
            String isv_user_id = shareInfo.getUserId();
            // For some logins the profile nickname is replaced by a location-based or anonymous
            // name; see resolveNickname.
            profileJsonBody.put("nickname", resolveNickname(isv_user_id, shareInfo.getNickname()));
            profileJsonBody.put("img_url", shareInfo.getAvatar());
            profileJsonBody.put("isv_user_id", isv_user_id);
            // The stored token is sent back as-is, so the first submit carries "".
            profileJsonBody.put("access_token", prev_access_token);

            builder.addOp("submit_comment").addVersion().addXid().addMid().addProduct()
                    .setEncrypt("0")
                    .addOpPara(jsonopt.toString())
                    .addProfilePara(profileJsonBody.toString());

            JSONObject completeJson = new JSONObject();
            completeJson.put("crypt", "0");
            completeJson.put("content", builder.build());
            dataJson = completeJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequests.post(getUrl("submit_comment"))
                .body(dataJson)
                .parser(new ResponseParser() {
                    @Override
                    public Object parseBody(ResponseBody r) throws Exception {
                        return parseResponse(r);
                    }

                    public ListItem parseResponse(ResponseBody r) throws Exception {
                        String rootString = r.string();
                        JSONObject json = new JSONObject(rootString);
                        boolean bok = json.getString("code").equals("ok");

                        // getJSONObject throws if "data" is missing, even on a non-ok reply, so
                        // the failure path also needs a "data" object to yield a ListItem.
                        JSONObject jsonObj = json.getJSONObject("data");
                        // optLong yields 0 when "id" is absent.
                        long saId = jsonObj.optLong("id");
                        String access_token = jsonObj.optString("access_token");
                        if (bok) {
                            // The token is saved only on an ok reply and only when it is
                            // non-empty, is not the literal "null" (what optString gives for a
                            // JSON null) and differs from the stored one. A failing reply
                            // therefore never overwrites the saved token.
                            if (!TextUtils.isEmpty(access_token) && !"null".equals(access_token)) {
                                if (!TextUtils.equals(access_token, prev_access_token)) {
                                    SogouPreferences.getInstance().setString("comment_access_token", access_token);
                                }
                            }
                        }
                        // The ListItem carries the returned token even when the reply is not ok.
                        ListItem listItem = new ListItem(saId, access_token, bok);
                        if(!bok) {
                            listItem.setText(jsonObj.optString("error_msg"));
                            listItem.setState(jsonObj.optInt("error_code"));
                        }
                        return listItem;
                    }
                }).enqueue(cb);
    }

    /**
     * Only changes the nickname when isSogouLogin is true for this user id. A saved province wins
     * over a city, and a missing 省 or 市 suffix is appended. For example, province "广东" gives
     * "广东省用户", and an empty province with city "北京市" gives "北京市用户". A location-based name replaces
     * even a non-empty nickname. If no location name is built and the nickname is empty, it
     * becomes "匿名用户".
     */
    private String resolveNickname(String isv_user_id, String nickname) {
        if (LoginHelper.getInstance().isSogouLogin(isv_user_id)) {
            LocationHelper.LocationInfo locInfo = LocationHelper.readSavedLocation();
            // Debug logging only; it has no effect on the result.
            if (locInfo != null) {
                Logger.logDebug("commenttag", locInfo.toString());
            }
            if (locInfo != null) {
                String address = null;
                String province = locInfo.getProvince();
                String city = locInfo.getCity();
                if (!TextUtils.isEmpty(province)) {
                    if (!province.endsWith("省")) {
                        province = province + "省";
                    }
                    address = province;
                } else if (!TextUtils.isEmpty(city)) {
                    if (!city.endsWith("市")) {
                        city = city + "市";
                    }
                    address = city;
                }

                if (!TextUtils.isEmpty(address)) {
                    nickname = address + "用户";
                }
            }

            if (TextUtils.isEmpty(nickname)) {
                nickname = "匿名用户";
            }
        }
        return nickname;
    }

    /**
     * The page number is 1-based: offset is (page - 1) * pageSize, so page 3 with pageSize 20 asks
     * for offset 40, while page 0 would send a negative offset. topic_id is the long stored in
     * CommentPrefs under topicSourceId.
     */
    @NonNull
    @Override
    public void loadComments(final String topicSourceId, int page, int pageSize, String topicTitle, String topicUrl,
                             final ResponseCallback<CommentList> cb) {
        String content = "";
        try {
            QueryBuilder builder = new QueryBuilder(SogouApplication.getInstance());
            JSONObject jsonopt = new JSONObject();
            jsonopt.put("topic_source_id", topicSourceId);
            jsonopt.put("topic_id", CommentPrefs.getLongPref(topicSourceId));
            jsonopt.put("offset", (page - 1) * pageSize);
            jsonopt.put("page_size", pageSize);
            // Only the first page also requests hot comments and sends the title and url.
            if (page == 1) {
                jsonopt.put("hot_size", 5); // 默认5个人气评论
                jsonopt.put("topic_title", topicTitle);
                jsonopt.put("topic_url", topicUrl);
            }

            builder.addOp("getcomments").addVersion().addXid().addMid().addProduct()
                    .setEncrypt("0")
                    .addOpPara(jsonopt.toString());

            JSONObject completeJson = new JSONObject();
            completeJson.put("crypt", "0");
            completeJson.put("content", builder.build());
            content = completeJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequests.post(getUrl("getcomments"))
                .body(content)
                .parser(new ResponseParser() {
                    @Override
                    public Object parseBody(ResponseBody r) throws Exception {
                        return parseResponse(r);
                    }

                    public CommentList parseResponse(ResponseBody r) throws Exception {

                        String rootString = r.string();
                        JSONObject json = new JSONObject(rootString);

                        if (!json.getString("code").equals("ok")) {
                            throw new Exception("result error");
                        }
                        // The whole reply, not just "data", is handed to CommentList.parse.
                        CommentList commentList = CommentList.parse(json);
                        TopicAbstract ta = commentList.getAbstractInfo();
                        // The abstract's summary field is overwritten with topicSourceId, so
                        // subscribers receive the source id there rather than any summary from the
                        // reply. The event then goes out as type 1 with flag 1, and EventBus drops
                        // it unless a type-1 listener list exists.
                        ta.summary = topicSourceId;
                        // publish the loaded topic abstract to listeners
                        EventBus.getInstance().post(new CommentEvent(1, ta, 1));
                        return commentList;
                    }
                }).enqueue(cb);
    }

    /**
     * Sends comment_action with action_type 1 for the given comment and parses the ok reply into a
     * CommentList; a non-ok code throws in the parser.
     */
    @Override
    public void likeComment(long topicId, long commentId, final ResponseCallback<CommentList> cb) {
        String strData = "";
        try {
            QueryBuilder builder = new QueryBuilder(SogouApplication.getInstance());
            JSONObject jsonopt = new JSONObject();
            jsonopt.put("topic_id", topicId);
            jsonopt.put("comment_id", commentId);
            jsonopt.put("action_type", 1);

            builder.addOp("comment_action").addVersion().addXid().addMid().addProduct()
                    .setEncrypt("0")
                    .addOpPara(jsonopt.toString());

            JSONObject completeJson = new JSONObject();
            completeJson.put("crypt", "0");
            completeJson.put("content", builder.build());
            strData = completeJson.toString();
        } catch (Exception e) {
            // Unlike the other calls, any Exception is caught while building; strData then stays
            // empty and is still posted.
            e.printStackTrace();
        }

        HttpRequests.post(getUrl("comment_action"))
                .body(strData)
                .parser(new ResponseParser() {
                    @Override
                    public Object parseBody(ResponseBody r) throws Exception {
                        return parseResponse(r);
                    }

                    public CommentList parseResponse(ResponseBody r) throws Exception {

                        String rootString = r.string();
                        JSONObject json = new JSONObject(rootString);

                        if (!json.getString("code").equals("ok")) {
                            throw new Exception("result error");
                        }

                        return CommentList.parse(json);
                    }
                }).enqueue(cb);
    }
}
