/*
 * Tests the download engine end to end against the local HTTP source in DownloadFixture. Downloads
 * are started through DownloadLauncher or added directly to DownloadManager, then run to an end
 * state by driving the app's services. The tests check where files land, the row's name, mime
 * type, status and failure reason, and the broadcast, notification and file-opening intents sent
 * when a download completes. The last test checks that pausing stops writing, resuming requests
 * the rest with a Range header, and restarting fetches the whole file again with no Range.
 */
package com.evrovan.download;

import static com.evrovan.download.DownloadFixture.finish;
import static com.evrovan.download.DownloadFixture.url;
import static com.evrovan.ttnews.AppRun.runServicesUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;

import com.evrovan.log.StorageDirs;
import com.evrovan.ttnews.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The download engine and saving a file from a page, from a local HTTP source. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity page;

    @Before
    public void setUp() throws Exception {
        DownloadFixture.setUp();
        // The activity is the context that DownloadLauncher needs for its toasts and for starting
        // work.
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DownloadItem row(String url) {
        // Rows are looked up by their exact URL, query string included.
        return DownloadManager.getInstance().getDownloadByUrl(url);
    }

    @Test
    public void pictureFromAPageIsSavedInTheImagesFolderAndAnnounced() throws Exception {
        List<DownloadStatus> done = new ArrayList<>();
        // Collects each completion broadcast; the loop below stops once the first one arrives.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(DownloadStatus.fromIntent(intent));
            }
        }, new IntentFilter("android.intent.action.DOWNLOADED_BROADCAST"));

        DownloadLauncher.downloadImage(url("/photo.png?w=40"), null, page);
        runServicesUntil(() -> !done.isEmpty());

        // The file is named from the URL path only, without "?w=40", and goes to the images folder
        // because the extension is .png.
        File file = new File(StorageDirs.getImageDownloadDir() + "photo.png");
        assertEquals(file.getPath(), done.get(0).filePathAndName);
        assertArrayEquals(DownloadFixture.PNG, Files.readAllBytes(file.toPath()));
        assertEquals(8, row(url("/photo.png?w=40")).getStatus());
    }

    @Test
    public void apkIsNotifiedAndOpensItselfAndFromItsNotification() throws Exception {
        new DownloadLauncher().startDownload(url("/app.apk"), null, page);
        // A finished apk opens itself, so the test waits until an activity start is recorded.
        runServicesUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        // A content URI from the app's FileProvider, under its "download" root, which is why setUp
        // clears FileProvider's cache.
        String uri = "content://com.evrovan.ttnews.fileprovider/download/app.apk";
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        assertEquals(uri, open.getData().toString());

        long id = row(url("/app.apk")).getId();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the tag "DownloadNotification" and the row id cast to
        // int.
        Notification n = shadowOf(nm).getNotification("DownloadNotification", (int) id);
        assertEquals(app.getString(R.string.download_notification_download_complete_install),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification sends the DOWNLOAD_OPEN broadcast; sending it by hand must open
        // the same file again.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("android.intent.action.DOWNLOAD_OPEN", tap.getAction());
        app.sendBroadcast(tap);
        runServicesUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(uri, shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void withoutAnSdCardNothingIsFetchedAndAToastSaysSo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the SD card removed, startDownload returns false before any row is made, so the
        // lookup below finds nothing.
        assertFalse(new DownloadLauncher().startDownload(url("/photo.png"), "image/png", page));
        assertEquals(app.getString(R.string.sdcard_can_not_be_used), ShadowToast.getTextOfLatestToast());
        assertNull(row(url("/photo.png")));
    }

    /** Name from Content-Disposition, else from the url; the extension decides the type and the folder. */
    @Test
    public void fileNamesTypesAndFolders() throws Exception {
        // The cases cover a percent-encoded name with an upper-case extension, which is decoded
        // and lowercased, and a Content-Disposition parameter after the file name, which is
        // ignored. They also cover "image/jpg" normalised to image/jpeg, an extension that
        // overrides the given mime type (.png beats image/jpg), and a name with no extension that
        // gets one from its mime type.
        String[][] cases = {
                // url, Content-Disposition, mime type -> title, mime type, folder
                {url("/get?id=1"), "attachment; filename=\"a%20b.APK\"", null, "a b.apk", "application/vnd.android.package-archive", StorageDirs.getDownloadDir()},
                {url("/get?id=2"), "attachment; filename=\"b.apk\"; size=12", null, "b.apk", "application/vnd.android.package-archive", StorageDirs.getDownloadDir()},
                {url("/x/Photo.JPG?w=1"), null, "image/jpg", "Photo.jpg", "image/jpeg", StorageDirs.getImageDownloadDir()},
                {url("/x/sheet.png"), null, "image/jpg", "sheet.png", "image/png", StorageDirs.getImageDownloadDir()},
                {url("/x/report"), null, "application/pdf", "report.pdf", "application/pdf", StorageDirs.getDownloadDir()},
        };
        for (String[] c : cases) {
            DownloadLauncher launcher = new DownloadLauncher();
            // buildBundle and parseBundle work as a pair, and submitTask creates the row that the
            // lookup below reads.
            launcher.parseBundle(DownloadLauncher.buildBundle(c[0], c[1], c[2]));
            launcher.submitTask();
            DownloadItem item = row(c[0]);
            assertEquals(c[3], item.getFileName());
            // The path is the chosen folder followed directly by the title, so each folder string
            // must end with a separator.
            assertEquals(c[5] + c[3], item.getFilePath());
            // The stored mime type is read straight from the provider's row for this id.
            try (Cursor raw = app.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[]{"mimetype"},
                    "_id = ?", new String[]{String.valueOf(item.getId())}, null)) {
                raw.moveToFirst();
                assertEquals(c[4], raw.getString(0));
            }
        }
    }

    @Test
    public void savingTheSameUrlAgainKeepsTheFirstCopy() throws Exception {
        DownloadManager dm = DownloadManager.getInstance();
        DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
        info.url = url("/photo2.png");
        info.fileName = "again";
        info.fileSuffix = ".png";
        long first = dm.addDownload(info);
        finish(first);
        // Adding the same info again, with the same URL and name, must leave the first row in
        // place.
        finish(dm.addDownload(info));
        assertNotNull(dm.getDownloadById(first));
    }

    /** A failed fetch keeps its HTTP code as the reason; a broken connection is a data error (495, reason 1004). */
    @Test
    public void failuresSetTheRowsErrorStatus() throws Exception {
        DownloadManager dm = DownloadManager.getInstance();
        DownloadManager.DownloadInfo missing = new DownloadManager.DownloadInfo();
        missing.url = url("/missing.bin");
        missing.fileName = "missing";
        DownloadManager.DownloadInfo refused = new DownloadManager.DownloadInfo();
        // Nothing listens on port 1, so the connection is refused and the row fails without an
        // HTTP response.
        refused.url = "http://127.0.0.1:1/refused.bin";
        refused.fileName = "refused";
        long a = dm.addDownload(missing);
        long b = dm.addDownload(refused);
        finish(a);
        finish(b);
        try (Cursor c = dm.queryAllDownloading()) {
            List<Long> reasons = new ArrayList<>();
            while (c.moveToNext()) {
                // The cursor must return exactly the two failed rows, both with status 16.
                assertEquals(16, c.getInt(c.getColumnIndex("status")));
                reasons.add(c.getLong(c.getColumnIndex("reason")));
            }
            assertEquals(2, reasons.size());
            // The 404 from the source is kept as the reason, and the refused connection gives
            // reason 1004.
            assertTrue(reasons.toString(), reasons.contains(404L) && reasons.contains(1004L));
        }
    }

    /** Paused mid-way it stops; resumed it asks for the rest only; restarted it fetches the whole file again. */
    @Test
    public void pauseResumeAndRestart() throws Exception {
        DownloadManager dm = DownloadManager.getInstance();
        DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
        info.url = url("/big.bin");
        info.fileName = "big";
        info.fileSuffix = ".bin";
        long id = dm.addDownload(info);
        File file = new File(StorageDirs.getDownloadDir() + "big.bin");
        // Waits until the row is running (status 2) and some bytes are on disk, so the pause lands
        // midway through a transfer.
        runServicesUntil(() -> dm.getStatusById(id) == 2 && file.length() > 0);

        dm.pauseDownloadById(id);
        // The pause updates the row's status at once, even though the transfer thread may still be
        // finishing a chunk.
        assertEquals(4, dm.getStatusById(id));
        // The first sleep lets any in-flight write settle; the second checks that the file then
        // stops growing.
        Thread.sleep(1000);
        long stopped = file.length();
        Thread.sleep(300);
        assertEquals(stopped, file.length());
        assertTrue(stopped < DownloadFixture.BIG.length);

        dm.resumeDownloadById(id);
        finish(id);
        assertEquals(8, dm.getStatusById(id));
        // The first recorded Range starts exactly at the size of the partial file, for example
        // "bytes=131072-" if 128 KiB were on disk.
        assertEquals("bytes=" + stopped + "-", DownloadFixture.ranges.get(0));
        // The rest is appended to the partial file, which then matches BIG byte for byte.
        assertArrayEquals(DownloadFixture.BIG, Files.readAllBytes(file.toPath()));

        dm.restartDownload(id);
        finish(id);
        // Still one recorded Range, so the restart sent no Range header at all and fetched from
        // offset 0.
        assertEquals(1, DownloadFixture.ranges.size());
        // The file still equals BIG, so the restart overwrote the old file instead of appending to
        // it.
        assertArrayEquals(DownloadFixture.BIG, Files.readAllBytes(file.toPath()));
    }
}
