/*
 * Drives the download screens through their views. The downloads list is reached from the profile
 * tab, with its pictures section, long-press menu and select-all delete. Then come the pictures
 * grid and the image browser it opens, and the save-as dialog that a page's download starts. Each
 * test first fills the download store through the local source in DownloadFixture, so the screens
 * have real rows and files to show. The helpers find and tap views by their visible text, call
 * long-press listeners directly, and idle the main looper so that dialogs and their posted actions
 * run before the assertions.
 */
package com.evrovan.download;

import static com.evrovan.download.DownloadFixture.finish;
import static com.evrovan.download.DownloadFixture.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.log.StorageDirs;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;

/** The downloads list from the profile tab, the pictures grid and browser, and the save-as dialog from a page's download. */
@RunWith(StandInRunner.class)
public class DownloadScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity page;

    @Before
    public void setUp() throws Exception {
        // Must come before building any activity, so the singletons and FileProvider roots are
        // fresh and the HTTP source is running.
        DownloadFixture.setUp();
        // A bare activity that serves as the context for DownloadLauncher in the download helper.
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Starts an image download for the path, looks up its row by URL and drives services until the
     * row ends. A path the source doesn't serve, such as /missing.txt, still returns an id, for a
     * failed row.
     */
    private long download(String path) throws Exception {
        DownloadLauncher.downloadImage(url(path), null, page);
        long id = DownloadManager.getInstance().getDownloadByUrl(url(path)).getId();
        finish(id);
        return id;
    }

    /** Taps the row of the dialog on screen that shows this text. */
    private static void tapDialogRow(int text) {
        // Works on the most recent dialog only, so it must be called right after the action that
        // opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap((ViewGroup) dialog.getWindow().getDecorView(), dialog.getContext().getString(text));
        // Idling the looper lets the click's posted work, such as closing the dialog and
        // refreshing the list, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly. It
     * returns that view's performClick result, or false if no view matches.
     */
    private static boolean tap(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v.performClick();
            }
            if (v instanceof ViewGroup && tap((ViewGroup) v, text)) {
                return true;
            }
        }
        return false;
    }

    private static void longPress(AdapterView<?> list, int position) {
        // Calls the listener directly with a null row view, so the listener must not rely on that
        // argument; the id comes from the adapter.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsListShowsFilesAndPicturesAndDeletes() throws Exception {
        // Resets app state, so that the EntryActivity launched below starts from a clean first
        // run.
        AppRun.fresh();
        DownloadManager dm = DownloadManager.getInstance();
        long photo = download("/photo.png");
        long apk = download("/app.apk");
        // The source answers 404 for this path, so the row ends as failed; the list shows it with
        // the failed status.
        long missing = download("/missing.txt");
        File apkFile = new File(StorageDirs.getDownloadDir() + "app.apk");

        EntryActivity entry = AppRun.launch();
        entry.findViewById(R.id.tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.tapText(entry.getWindow().getDecorView(), "我的下载");
        Activity screen = Robolectric.buildActivity(DownloadListActivity.class, AppRun.next(entry)).setup().get();
        assertEquals("我的下载", text(screen.getWindow().getDecorView(), R.id.title_tv));
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.download_done_list);
        // Only the two file rows are counted; the picture is shown separately in the image layout
        // ("共1张"). Row 0 is the last download, the missing file, and row 1 is the apk.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, (ViewGroup) list);
        assertEquals("missing.txt", text(row, R.id.download_title));
        assertEquals(app.getString(R.string.download_notification_download_failed), text(row, R.id.download_status));
        assertTrue(text(list.getAdapter().getView(1, null, (ViewGroup) list), R.id.download_status)
                .startsWith(app.getString(R.string.download_notification_download_complete)));
        assertEquals("共1张", text(screen.findViewById(R.id.image_layout), R.id.downloaded_image_size));

        // long press: delete the record and its file
        longPress(list, 1);
        tapDialogRow(R.string.delete_complete);
        assertFalse(apkFile.exists());
        assertNull(dm.getDownloadById(apk));
        assertEquals(1, list.getAdapter().getCount());

        // delete mode: select all, confirm
        screen.findViewById(R.id.download_clear).performClick();
        ((CheckBox) screen.findViewById(R.id.download_selecte_all)).setChecked(true);
        screen.findViewById(R.id.download_delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dm.getDownloadById(missing));
        assertEquals(0, list.getAdapter().getCount());
        // The list is empty, but the empty view stays hidden, because the pictures section still
        // has the photo.
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());

        // another screen removes the picture and says so
        dm.removeDownloadById(photo);
        app.sendBroadcast(new Intent(DownloadListActivity.ACTION_REFRESH_DOWNLOAD_LIST));
        shadowOf(Looper.getMainLooper()).idle();
        // With no files and no pictures left, the pictures section hides and the empty view
        // appears.
        assertEquals(View.GONE, screen.findViewById(R.id.image_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void picturesGridOpensTheBrowserAndRemoves() throws Exception {
        download("/photo.png");
        download("/photo2.png");
        DownloadedImageListActivity grid = Robolectric.buildActivity(DownloadedImageListActivity.class).setup().get();
        AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.gridList);
        assertEquals(2, cells.getAdapter().getCount());

        // Tapping the image in cell 1 must start the browser at that picture; its title shows the
        // 1-based position over the count, giving "2/2", and the pager sits on index 1.
        cells.getAdapter().getView(1, null, (ViewGroup) cells).findViewById(R.id.imageview).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(DownloadedImageBrowserActivity.class.getName(), open.getComponent().getClassName());
        DownloadedImageBrowserActivity browser = Robolectric.buildActivity(DownloadedImageBrowserActivity.class, open).setup().get();
        assertEquals("2/2", text(browser.getWindow().getDecorView(), R.id.title_tv));
        assertEquals(1, ((ViewPager) browser.findViewById(R.id.image_pager)).getCurrentItem());

        // long press: remove from the list only, the file stays
        DownloadItem first = grid.getDownloadedPicLists().get(0);
        longPress(cells, 0);
        tapDialogRow(R.string.delete);
        assertEquals(1, cells.getAdapter().getCount());
        assertNull(DownloadManager.getInstance().getDownloadById(first.getId()));
        assertTrue(new File(first.getFilePath()).exists());
        // The grid tells other screens about the change by broadcasting the list-refresh action as
        // its latest broadcast.
        assertEquals(DownloadListActivity.ACTION_REFRESH_DOWNLOAD_LIST, shadowOf(app).getBroadcastIntents()
                .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // delete mode: select all, confirm
        ((CheckBox) grid.findViewById(R.id.download_selecte_all)).setChecked(true);
        grid.findViewById(R.id.download_delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        // No looper idle is run after the confirm tap, so the grid must clear its adapter
        // synchronously within the click.
        assertEquals(0, cells.getAdapter().getCount());
    }

    @Test
    public void picturesGridEmptiesOnResumeOnceItsLastPictureIsRemovedElsewhere() throws Exception {
        long photo = download("/photo.png");
        // Keeping the controller lets the test pause and resume the same activity instance.
        ActivityController<DownloadedImageListActivity> controller = Robolectric.buildActivity(DownloadedImageListActivity.class).setup();
        AdapterView<?> cells = (AdapterView<?>) controller.get().findViewById(R.id.gridList);
        assertEquals(1, cells.getAdapter().getCount());

        // another screen removes the picture while the grid is in the background
        controller.pause();
        DownloadManager.getInstance().removeDownloadById(photo);
        // Only the resume can notice the removal, since nothing was broadcast; the grid must
        // reload its rows from the manager there.
        controller.resume();
        assertEquals(0, cells.getAdapter().getCount());
        // With no pictures left, the delete-mode button stops taking clicks.
        assertFalse(controller.get().findViewById(R.id.download_clear).isClickable());
    }

    @Test
    public void saveAsDialogNamesValidatesAndStarts() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Simulates the page's download start, passing a Content-Disposition that carries the file
        // name, a PDF mime type and a length of 0.
        shadowOf((WebView) browser.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(url("/get?id=3"),
                "Mozilla/5.0", "attachment; filename=\"report.pdf\"", "application/pdf", 0);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        DownloadDialogActivity dialog = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();
        EditText name = (EditText) dialog.findViewById(R.id.download_filename);
        // The name field shows the file name without its extension, and the folder shown is the
        // general download folder.
        assertEquals("report", name.getText().toString());
        assertEquals(StorageDirs.getDownloadDir(), text(dialog.getWindow().getDecorView(), R.id.download_addr));

        // A name made only of spaces counts as empty, so the dialog shows a toast and stays open.
        name.setText(" ");
        dialog.findViewById(R.id.ok_btn).performClick();
        assertEquals(app.getString(R.string.activity_download_window_filename_can_not_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        name.setText("q3");
        dialog.findViewById(R.id.ok_btn).performClick();
        assertTrue(dialog.isFinishing());
        DownloadItem row = DownloadManager.getInstance().getDownloadByUrl(url("/get?id=3"));
        // The extension from the original file name is appended to the typed name, so "q3" is
        // saved as "q3.pdf".
        assertEquals("q3.pdf", row.getFileName());

        // A second dialog built from the same intent checks that cancel closes the dialog.
        DownloadDialogActivity other = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();
        other.findViewById(R.id.cancel_btn).performClick();
        assertTrue(other.isFinishing());
    }
}
