/*
 * Exercises the comment features of the reading screens with Robolectric against StandInServer:
 * the count badge and inline comments in TTNewsFirstReadActivity, paging in CommentListActivity,
 * writing in CommentWriteActivity with its face panel and length limit, likes, and the offline
 * error view. Activities are built by hand from the intents the previous screen started, and
 * results go back through receiveResult, so each hop of a flow is a helper call: openReader,
 * openList, writer, signInThrough, submit. The static lastClickTime fields of ViewUtils and
 * ClickGuard are zeroed before clicks those guards would otherwise drop as too quick. ops decodes
 * the requests StandInServer received, so tests can check offsets, page sizes and sent content.
 */
package com.evrovan.weixintopic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.ClickGuard;
import com.evrovan.log.ViewUtils;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.SogouLoginEntrySingTopActivity;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.AuxiliaryModuleConfig;
import com.evrovan.weixintopic.read.activity.CommentListActivity;
import com.evrovan.weixintopic.read.activity.CommentWriteActivity;
import com.evrovan.weixintopic.read.comment.helper.CommentPrefs;
import com.evrovan.weixintopic.read.entity.NewsEntity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;
import standin.StandInServer;

/** Comments: the reader's count badge, the comment list, writing with the face panel, likes; against the stand-in. */
@RunWith(StandInRunner.class)
public class CommentsTest {

    /**
     * Host for starting readers and lists, rebuilt in setUp for each test.
     */
    private Activity feed;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        modules("{\"share\":[\"http://m.portal.example/\"]}"); // comments not inline: the reader's icon opens the list
        feed = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    // ---- the jobs ----

    @Test
    public void badgeShowsTheTopicsCountAndANewCommentAddsOneAndHeadsTheInlineComments() throws Exception {
        modules("{\"comment\":[\"http://m.portal.example/\"]}"); // inline, as the stand-in's config has it
        TTNewsFirstReadActivity reader = openReader(2);
        TextView badge = reader.findViewById(R.id.commentNumTv);
        // The badge fills in after its count arrives, so the test waits for it to show before
        // reading the number.
        AppRun.runUntil(() -> badge.getVisibility() == View.VISIBLE);
        int count = Integer.parseInt(badge.getText().toString().trim());
        assertTrue(count >= 4);
        RecyclerView page = reader.findViewById(R.id.weixinread_webview_list);
        AppRun.runUntil(() -> types(page).contains(-7)); // its comments are in

        reader.findViewById(R.id.tv_comment_write_btn).performClick();
        // Writing needs a signed-in user: the write button opens the sign-in screen first, and the
        // writer that send uses opens only after the sign-in result returns.
        signInThrough(reader);
        send(reader, "说得好");
        // A sent comment adds one to the badge, so a count of 4 becomes 5.
        AppRun.runUntil(() -> badge.getText().toString().trim().equals(String.valueOf(count + 1)));
        reader.findViewById(R.id.fl_comment_read_btn).performClick(); // to the comments
        AppRun.runUntil(() -> AppRun.text(page, "说得好") != null);
    }

    @Test
    public void listShowsHotCommentsThenPagesOfTenToTheEnd() throws Exception {
        RecyclerView list = openList(1);
        List<String> rows = rows(list);
        // One header, 5 hot comments, the first page of 10 and a loading footer: 17 rows.
        assertEquals(1 + 5 + 10 + 1, rows.size());
        assertEquals("最新评论", rows.get(0));
        // Hot rows 1 to 5 are ordered by likes, highest first; the loop compares each with the
        // next, ending with rows 4 and 5.
        for (int i = 1; i < 5; i++) {
            assertTrue(likes(rows.get(i)) >= likes(rows.get(i + 1)));
        }
        assertEquals("正在加载…", rows.get(16));

        // Scrolling to the footer at index 16 loads page two; three more comments arrive and the
        // footer turns into the end-of-list text, 1 + 5 + 13 + 1 = 20 rows.
        list.smoothScrollToPosition(16);
        AppRun.runUntil(() -> list.getAdapter().getItemCount() > 17);
        rows = rows(list);
        assertEquals("已显示全部评论", rows.get(rows.size() - 1));
        assertEquals(1 + 5 + 13 + 1, rows.size());
        // The first page asks for offset 0 with hot_size 5, and the next for offset 10 with no
        // hot_size, so hot comments are fetched once.
        List<JSONObject> asked = ops("getcomments");
        asked = asked.subList(asked.size() - 2, asked.size());
        assertEquals(0, asked.get(0).getInt("offset"));
        assertEquals(5, asked.get(0).getInt("hot_size"));
        assertEquals(10, asked.get(1).getInt("offset"));
        assertFalse(asked.get(1).has("hot_size"));

        // refresh: page 1 again
        ((Activity) list.getContext()).findViewById(R.id.refresh_second).performClick();
        // Refresh reloads only page 1, back to 17 rows.
        AppRun.runUntil(() -> list.getAdapter().getItemCount() == 17);
    }

    @Test
    public void writingSignsInFirstTakesFacesAndTheNewCommentTopsTheList() throws Exception {
        RecyclerView list = openList(12);
        CommentListActivity screen = (CommentListActivity) list.getContext();
        // The take-sofa bar is visible before this test's comment and gone after it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.takeSofaBar).getVisibility());

        // ClickGuard drops a click that comes too soon after the last one; zeroing its time lets
        // this click through.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        screen.findViewById(R.id.btnTakeSofa).performClick();
        signInThrough(screen);

        CommentWriteActivity writer = writer(screen);
        EditText edit = writer.findViewById(R.id.edit_read_comment_write);
        edit.setText("沙发");
        // The cursor goes after the two characters, so faces are inserted at the end.
        edit.setSelection(2);
        writer.findViewById(R.id.iv_read_comment_write_face).performClick();
        idle();
        GridView faces = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gv_read_comment_face);
        // 24 faces plus the delete key at position 24.
        assertEquals(24 + 1, faces.getAdapter().getCount());
        // Each tap inserts the face's bracketed code at the cursor, drawn by an ImageSpan;
        // positions 0 and 20 give the two codes asserted next.
        tapFace(faces, 0);
        tapFace(faces, 20);
        assertEquals("沙发[/微笑][/点赞]", edit.getText().toString());
        assertEquals(2, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        // The delete key removes the last face code as a whole, not a single character.
        tapFace(faces, 24); // the delete key
        assertEquals("沙发[/微笑]", edit.getText().toString());

        // Once the result returns, the list puts the new comment at row 1, under the header, and
        // hides the take-sofa bar.
        submit(screen, writer);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.takeSofaBar).getVisibility());
        List<String> rows = rows(list);
        assertTrue(rows.get(1).contains("沙发[/微笑]"));
        // The sent content keeps the face codes as plain text.
        assertEquals("沙发[/微笑]", ops("submit_comment").get(0).getString("content"));
    }

    @Test
    public void likeGoesToTheServerAndShowsPlusOne() throws Exception {
        RecyclerView list = openList(6);
        // Child 0 is the header, so child 1 is the first comment row.
        View row = list.getChildAt(1);
        TextView count = row.findViewById(R.id.tv_weixin_comment_zan_number);
        int before = Integer.parseInt(count.getText().toString());
        row.findViewById(R.id.ll_comment_zan_container).performClick();
        // The count rises at once, before the server answers; the comment_action request and the
        // tip popup follow.
        assertEquals(String.valueOf(before + 1), count.getText().toString());
        AppRun.runUntil(() -> !ops("comment_action").isEmpty());
        AppRun.runUntil(() -> {
            PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return tip != null && tip.isShowing();
        });

        // A second like on the same row is refused with a toast, and the count stays at before +
        // 1.
        row.findViewById(R.id.ll_comment_zan_container).performClick();
        assertEquals("已经点过赞了", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(before + 1), count.getText().toString());
    }

    // ---- the rules ----

    @Test
    public void afterSigningInFromThePictureReaderTheSendStillOpensTheList() throws Exception {
        // ViewUtils' guard is zeroed so the picture reader's opening is not dropped.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L);
        PicNewsReadActivity.gotoPicNewsReadActivity(feed, article(9), 2);
        PicNewsReadActivity reader = Robolectric.buildActivity(PicNewsReadActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        reader.findViewById(R.id.tv_comment_write_btn).performClick();
        signInThrough(reader);
        send(reader, "好看");
        // Even from the picture reader, a comment sent after signing in leads to the comment list.
        assertEquals(CommentListActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inlineCommentsGoOnFromTheReadersFirstPageOfTen() throws Exception {
        // With comments inline, the reader's list shows them as item type -7.
        modules("{\"comment\":[\"http://m.portal.example/\"]}");
        RecyclerView page = openReader(1).findViewById(R.id.weixinread_webview_list);
        AppRun.runUntil(() -> types(page).contains(-7));
        // The reader loads 10; scrolling to the end loads the remaining 3 with offset 10, for 13
        // in all.
        assertEquals(10, Collections.frequency(types(page), -7));
        page.smoothScrollToPosition(page.getAdapter().getItemCount() - 1);
        AppRun.runUntil(() -> Collections.frequency(types(page), -7) == 13);
        assertEquals(10, last(ops("getcomments")).getInt("offset"));
    }

    @Test
    public void emojiIsFilteredAndEmojiOnlyIsNotSent() throws Exception {
        // Surrogate-pair emoji and symbols such as U+2600 are dropped, and the Chinese characters
        // are kept.
        assertEquals("好评", CommentWriteActivity.filterEmoji("好\ud83d\ude00评\u2600"));
        signIn();
        RecyclerView list = openList(2);
        CommentListActivity screen = (CommentListActivity) list.getContext();
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        screen.findViewById(R.id.bottomBar).performClick();
        CommentWriteActivity writer = writer(screen);
        ((EditText) writer.findViewById(R.id.edit_read_comment_write)).setText("\ud83d\ude00 \u2764");
        int sent = ops("submit_comment").size();
        writer.findViewById(R.id.btn_read_comment_write_submit).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertFalse(writer.isFinishing());
        assertEquals(sent, ops("submit_comment").size());
    }

    @Test
    public void textPastTwoThousandIsRefusedAndAFaceNeedsRoomForTwo() throws Exception {
        signIn();
        CommentWriteActivity writer = writer(openList(2));
        EditText edit = writer.findViewById(R.id.edit_read_comment_write);
        // 1999 Chinese characters count 1999 and the two letters count 1, exactly 2000, while the
        // length is 2001 characters.
        edit.setText(repeat("评", 1999) + "ab");  // an ASCII letter counts half
        assertEquals(2001, edit.length());
        assertEquals(View.GONE, writer.findViewById(R.id.maxMsg).getVisibility());
        // A third letter would make 2000.5, so it is rejected: the length stays 2001, the limit
        // notice shows and the toast appears.
        edit.append("c");
        assertEquals(2001, edit.length());
        assertEquals(View.VISIBLE, writer.findViewById(R.id.maxMsg).getVisibility());
        assertEquals("评论最多2000个字", ShadowToast.getTextOfLatestToast());
        // Swapping one character for two would also exceed the limit, so the edit is undone.
        edit.getText().replace(0, 1, "长文");
        assertEquals(repeat("评", 1999) + "ab", edit.getText().toString());
        assertEquals(View.VISIBLE, writer.findViewById(R.id.maxMsg).getVisibility());

        // 1999 leaves room for one more, but a face needs two, so tapping it is refused and the
        // length stays 1999.
        edit.setText(repeat("评", 1999));
        writer.findViewById(R.id.iv_read_comment_write_face).performClick();
        idle();
        tapFace(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gv_read_comment_face), 0);
        assertEquals(1999, edit.length());
        assertEquals("评论最多2000个字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSendKeepsTheDraftForTheNextWriter() throws Exception {
        signIn();
        RecyclerView list = openList(2);
        CommentListActivity screen = (CommentListActivity) list.getContext();
        // The article's stored topic id now points at one the server lacks, so the send fails with
        // a toast and the writer stays open.
        CommentPrefs.putLongPref(article(2).getKey(), 99999); // a topic id the server doesn't hold
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        screen.findViewById(R.id.bottomBar).performClick();
        Intent toWriter = shadowOf(screen).getNextStartedActivityForResult().intent;
        CommentWriteActivity writer = Robolectric.buildActivity(CommentWriteActivity.class, toWriter).setup().get();
        ((EditText) writer.findViewById(R.id.edit_read_comment_write)).setText("草稿");
        writer.findViewById(R.id.btn_read_comment_write_submit).performClick();
        AppRun.runUntil(() -> "话题不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(writer.isFinishing());

        // Cancel finishes the writer; its result, passed back to the list, carries the draft, so
        // the next writer opens with it.
        writer.findViewById(R.id.btn_read_comment_write_cancel).performClick();
        AppRun.runUntil(writer::isFinishing);
        shadowOf(screen).receiveResult(toWriter, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        screen.findViewById(R.id.bottomBar).performClick();
        assertEquals("草稿", ((EditText) writer(screen).findViewById(R.id.edit_read_comment_write)).getText().toString());
    }

    @Test
    public void offlineListShowsTheErrorViewAndRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the list shows the retry view and a toast as soon as it opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        CommentListActivity.gotoAct(feed, article(2).toNewsKey());
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        View retry = screen.findViewById(R.id.tv_btn_refresh);
        assertTrue(retry.isShown());
        assertEquals("刷新失败，请检查网络", ShadowToast.getTextOfLatestToast());

        // The saved network info is restored before retrying; the retry then loads rows and hides
        // the error view.
        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        RecyclerView list = screen.findViewById(R.id.lv_news);
        AppRun.runUntil(() -> list.getAdapter().getItemCount() > 0);
        assertFalse(retry.isShown());
    }

    @Test
    public void errorViewShowsAgainWhenALaterRefreshFindsNoNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        CommentListActivity.gotoAct(feed, article(12).toNewsKey());
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        View retry = screen.findViewById(R.id.tv_btn_refresh);
        assertTrue(retry.isShown());

        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        AppRun.runUntil(() -> screen.findViewById(R.id.takeSofaBar).getVisibility() == View.VISIBLE);
        assertFalse(retry.isShown());

        // A later refresh with no network brings the error view back, even though rows were
        // already shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.refresh_second).performClick();
        assertTrue(retry.isShown());
    }

    // ---- helpers ----

    /** The user as the sign-in screen leaves it after a passport sign-in. */
    private static void signIn() throws Exception {
        // Marks the user signed in and stores the user info JSON, so writing opens without the
        // sign-in screen.
        LoginHelper.getInstance().setWeixinLogin(true);
        LoginHelper.getInstance().saveWeixinUserInfo(new JSONObject().put("userid", "u-test").put("nickname", "测试用户")
                .put("provider", "PHONE").toString());
    }

    /** The reading-page modules as the config fetch stores them. */
    private static void modules(String json) {
        SogouPreferences.getInstance().setString("weixin_feed_auxiliary_modules", json);
        // Clearing the cached instance makes AuxiliaryModuleConfig read the new preference;
        // without it, the earlier config would stay in force.
        ReflectionHelpers.setStaticField(AuxiliaryModuleConfig.class, "instance", null);
    }

    private static List<Integer> types(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        // Returns an empty list while the adapter is not yet set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** The sign-in screen the host opened: a passport sign-in, its result handed back. */
    private static void signInThrough(Activity host) throws Exception {
        // Consumes the next for-result intent, so the host's latest for-result start must be the
        // sign-in screen; its result goes back to the host.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        SogouLoginEntrySingTopActivity signIn = Robolectric.buildActivity(SogouLoginEntrySingTopActivity.class, intent).setup().get();
        signIn.findViewById(R.id.login_sogou).performClick();
        AppRun.runUntil(signIn::isFinishing);
        shadowOf(host).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    private TTNewsFirstReadActivity openReader(int n) throws Exception {
        // Both guards are zeroed so that neither the open nor a later click in the reader is
        // dropped.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        TTNewsFirstReadActivity.gotoActivity(feed, article(n), TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC, 0, null, 2);
        // The reader is started for result, so its intent comes from the for-result queue.
        return Robolectric.buildActivity(TTNewsFirstReadActivity.class,
                shadowOf(feed).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The reader's comment icon: the comment list of the article, once its first page is in. */
    private RecyclerView openList(int n) throws Exception {
        TTNewsFirstReadActivity reader = openReader(n);
        reader.findViewById(R.id.fl_comment_read_btn).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), intent.getComponent().getClassName());
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.lv_news);
        // Waits until the loading bar hides, meaning the first page has arrived.
        AppRun.runUntil(() -> screen.findViewById(R.id.loadingBar).getVisibility() == View.GONE);
        return list;
    }

    private static CommentWriteActivity writer(RecyclerView list) {
        CommentListActivity screen = (CommentListActivity) list.getContext();
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        // The bottom bar opens the writer for result; writer(Activity) builds it from that intent.
        screen.findViewById(R.id.bottomBar).performClick();
        return writer(screen);
    }

    private static CommentWriteActivity writer(Activity host) {
        // Peeking leaves the intent queued, so submit can later take it with
        // getNextStartedActivityForResult and hand the result back.
        Intent intent = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(CommentWriteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CommentWriteActivity.class, intent).setup().get();
    }

    /** Types the text into the writer the host opened, sends it and hands the result back. */
    private static void send(Activity host, String text) throws Exception {
        CommentWriteActivity writer = writer(host);
        ((EditText) writer.findViewById(R.id.edit_read_comment_write)).setText(text);
        submit(host, writer);
    }

    private static void submit(Activity host, CommentWriteActivity writer) throws Exception {
        // Consumes the writer's intent that writer(host) only peeked, so the result goes back
        // under the same request.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        writer.findViewById(R.id.btn_read_comment_write_submit).performClick();
        AppRun.runUntil(writer::isFinishing);
        // RESPONSE_CODE_SUBMIT shows the send succeeded; the looper is idled so the host can act
        // on the result.
        assertEquals(CommentWriteActivity.RESPONSE_CODE_SUBMIT, shadowOf(writer).getResultCode());
        shadowOf(host).receiveResult(started, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        idle();
    }

    private static void tapFace(GridView faces, int position) {
        // Builds the cell for the position from the adapter and clicks its image, rather than
        // relying on the grid's laid-out children.
        faces.getAdapter().getView(position, null, faces).findViewById(R.id.iv_comment_face_list).performClick();
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        return AppRun.rows(list, list.getAdapter());
    }

    /** A comment row's like count: "nickname|likes|content|time". */
    private static int likes(String row) {
        // After splitting on |, field 1 is the like count.
        return Integer.parseInt(row.split("\\|")[1]);
    }

    /** The op_para of each comment request with this op, oldest first. */
    private static List<JSONObject> ops(String op) {
        List<JSONObject> list = new ArrayList<>();
        try {
            for (StandInServer.Request r : StandInServer.received("/comments")) {
                // Each body is JSON whose content is a URL-encoded form
                // op=...&op_para=<json>&profile_para=...; op_para's JSON is cut out after its
                // 8-character prefix, up to &profile_para=.
                String content = URLDecoder.decode(new JSONObject(r.body).getString("content"), "UTF-8");
                if (content.startsWith("op=" + op + "&")) {
                    list.add(new JSONObject(content.substring(content.indexOf("op_para=") + 8).split("&profile_para=")[0]));
                }
            }
        } catch (Exception e) {
            // Any parse failure fails the test instead of skipping that request.
            throw new AssertionError(e);
        }
        return list;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    private static void idle() {
        // Runs the main looper tasks due within the next 50 ms.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** The article of data.json whose link is http://m.portal.example/a/n.html, parsed as the feed's is. */
    private static NewsEntity article(int n) throws Exception {
        // Reads data.json from a path relative to the working directory and picks the article
        // whose link ends in /a/<n>.html.
        JSONArray articles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            if (articles.getJSONObject(i).getString("link").equals("http://m.portal.example/a/" + n + ".html")) {
                return NewsEntity.fromJson(articles.getJSONObject(i));
            }
        }
        // An unknown n fails the test.
        throw new AssertionError("no article " + n);
    }
}
