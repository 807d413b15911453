/*
 * Drives VersionManager's upgrade flow with Robolectric against the local StandInServer: the
 * launch check, the manual check and its callback states, the versioncode comparison, XML parsing,
 * the "later" back-off kept in preferences, the apk MD5 check and the choice of dialog. setUp runs
 * before each test: it starts the server, resets DownloadFixture, clears the singleton's bean and
 * builds a fresh BaseActivity to host dialogs. The helpers find showing dialogs by view id and
 * text, build beans and compute MD5 hex. VersionManager is a singleton and preferences persist
 * within a test, so the order of calls matters: setVersionBean comes before shouldUpgrade or
 * handleUpgrade.
 */
package com.evrovan.upgrade;

import static com.evrovan.ttnews.AppRun.runServicesUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.BaseActivity;
import com.evrovan.download.DownloadFixture;
import com.evrovan.download.DownloadManager;
import com.evrovan.log.StorageDirs;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;
import standin.StandInServer;

/** The upgrade check against the stand-in (its document offers 1.1.0, versioncode 2) and the rules it rests on. */
@RunWith(StandInRunner.class)
public class UpgradeTest {

    /**
     * MIME type the installer intent must carry; both install tests compare getType against it.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same instance serves every test, so setUp clears its bean to keep one test's offer from
     * leaking into the next.
     */
    private final VersionManager vm = VersionManager.getInstance();
    private SogouPreferences prefs;
    private BaseActivity screen;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        DownloadFixture.setUp();
        prefs = SogouPreferences.getInstance();
        // With no bean, isNewVersionAvailable and shouldUpgrade start from no offer.
        vm.setVersionBean(null);
        // setup() takes the activity through create, start and resume, so dialogs shown on it
        // attach to a live window.
        screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** A dialog on screen that has this view and, if given, shows this text in it. */
    private static Dialog shown(int id, String text) {
        // getShownDialogs still lists dialogs dismissed since, so isShowing filters those out; the
        // first match in show order is returned, and null text accepts any dialog that has the
        // view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null && (text == null || text(d, id).contains(text))) {
                return d;
            }
        }
        return null;
    }

    /**
     * The view must be a TextView; any other view type throws ClassCastException.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * autoUpgrade is always true here; the tests vary only the code, name, force flag, url and
     * md5.
     */
    private static UpgradeVersionBean bean(int code, String version, boolean force, String url, String md5) {
        UpgradeVersionBean bean = new UpgradeVersionBean();
        bean.setVersionCode(code);
        bean.setAppVersion(version);
        bean.setForceUpgrade(force);
        bean.setAutoUpgrade(true);
        bean.setUpdateUrl(url);
        bean.setApkMd5(md5);
        return bean;
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 reads the digest as unsigned, and %032x pads with zeros, so a digest starting
        // with zero bytes still gives 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /**
     * As EntryActivity runs it at launch: the anti-tamper warning (this build's signature is not the official
     * one, whose hash the code leaves blank), the upgrade offer, then download and install.
     */
    @Test
    public void launchCheckOffersTheUpgradeThatDownloadsAndInstalls() throws Exception {
        // A three-byte signature replaces the package's own, so the tamper check sees a mismatch
        // and the warning text joins the offer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // Without locate the check reports failure, as the first call in
        // manualCheckReportsNewLatestOrFailed shows.
        AppRun.locate();
        // Same order as at launch: prefetch, then the background check; the wait ends only when
        // the offer and the warning are both showing.
        vm.prefetchUpdate(screen);
        vm.checkUpdateInBackground(screen);
        runServicesUntil(() -> shown(R.id.versionvalue, null) != null && shown(R.id.updatecontentvalue, "非蓝鲸官方正式版") != null);
        List<StandInServer.Request> asked = StandInServer.received("/update_platform/update.php");
        // The last request to update.php carries the installed version name in v.
        assertEquals("1.0.0", asked.get(asked.size() - 1).params.get("v"));
        Dialog offer = shown(R.id.versionvalue, null);
        assertEquals("1.1.0", text(offer, R.id.versionvalue));
        // updownload starts the download, and the install intent appears only after it completes,
        // hence the wait on started activities.
        offer.findViewById(R.id.updownload).performClick();
        runServicesUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        // The uri is the fileprovider authority, then download/, then the apk name ttnews_ plus
        // the version plus .apk.
        assertEquals("content://com.evrovan.ttnews.fileprovider/download/ttnews_1.1.0.apk", install.getData().toString());
    }

    /** The install button hands the installer the apk as a content uri it may read (a file:// one throws from 7.0 on). */
    @Test
    public void installButtonHandsTheInstallerAReadableContentUri() throws Exception {
        // The apk is written under the name the dialog derives from version 1.1.0, so the install
        // button finds it without a download.
        Files.write(new File(StorageDirs.getDownloadDir() + "ttnews_1.1.0.apk").toPath(), DownloadFixture.APK);
        UpgradeInstallDialog dialog = new UpgradeInstallDialog(screen);
        dialog.setVersionBean(bean(2, "1.1.0", false, "", ""));
        dialog.show();
        dialog.findViewById(R.id.upgrade_install).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.evrovan.ttnews.fileprovider/download/ttnews_1.1.0.apk", install.getData().toString());
        assertEquals(APK_MIME, install.getType());
        // Without the read grant the installer could not open the content uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the ContentResolver proves the uri resolves to the written file:
        // exactly APK.length bytes, then end of stream.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            byte[] read = new byte[DownloadFixture.APK.length];
            new DataInputStream(in).readFully(read);
            assertArrayEquals(DownloadFixture.APK, read);
            assertEquals(-1, in.read());
        }
    }

    /** By hand: 1 a newer version (and its dialog), 2 already the latest, 3 no answer (here: no location). */
    @Test
    public void manualCheckReportsNewLatestOrFailed() throws Exception {
        List<Integer> states = new ArrayList<>();
        // The callback gets one state per check, and the list keeps them in call order.
        vm.checkUpdateWithCallback(screen, states::add);
        // First call, before locate: the check fails, state 3.
        runServicesUntil(() -> states.size() == 1);
        AppRun.locate();
        vm.checkUpdateWithCallback(screen, states::add);
        // After locate the server offers 1.1.0: state 1, and the offer dialog shows that version.
        runServicesUntil(() -> states.size() == 2 && shown(R.id.versionvalue, "1.1.0") != null);
        String name = SogouApplication.VERSION_NAME;
        // Claiming the installed name is already 1.1.0 makes the next check report state 2; the
        // finally block restores the static for later tests.
        SogouApplication.VERSION_NAME = "1.1.0";
        try {
            vm.checkUpdateWithCallback(screen, states::add);
            runServicesUntil(() -> states.size() == 3);
        } finally {
            SogouApplication.VERSION_NAME = name;
        }
        assertEquals("[3, 1, 2]", states.toString());
    }

    /** Only a higher versioncode is new; a new one's apk name and md5 are kept for the install check. */
    @Test
    public void onlyAHigherVersionCodeIsNew() {
        // An equal versioncode is not new, and setVersionBean then drops the bean, so
        // getVersionBean returns null.
        vm.setVersionBean(bean(SogouApplication.VERSION_CODE, "1.0.0", false, "", ""));
        assertFalse(vm.isNewVersionAvailable());
        assertNull(vm.getVersionBean());
        // One higher is new: the bean is kept, and its apk name ttnews_<version>.apk and its md5
        // are stored in preferences for the install check.
        vm.setVersionBean(bean(SogouApplication.VERSION_CODE + 1, "1.1.0", false, "", "abc"));
        assertTrue(vm.isNewVersionAvailable());
        assertEquals("ttnews_1.1.0.apk", prefs.getString("upgrade_apk_name", ""));
        assertEquals("abc", prefs.getString("upgrade_apk_md5", ""));
    }

    /** A document laid out on lines with more than one version: every version is read, the first is the offer. */
    @Test
    public void readsEveryVersionOfALaidOutDocument() throws Exception {
        // The newlines and indentation between elements must not break parsing.
        String xml = "<versions>\n"
                + "  <version><versioncode>2</versioncode><appversion>1.1.0</appversion></version>\n"
                + "  <version><versioncode>3</versioncode><appversion>1.2.0</appversion></version>\n"
                + "</versions>\n";
        List<UpgradeVersionBean> versions = VersionManager.parseVersionList(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertNotNull(versions);
        assertEquals(2, versions.size());
        // getVersionName gives the appversion of the first listed version.
        assertEquals("1.1.0", versions.get(0).getVersionName());
    }

    /** "Later" once or twice: 3 days' rest; three times: until the month changes; a new versioncode starts over. */
    @Test
    public void cancelBackOff() {
        UpgradeVersionBean v2 = bean(2, "1.1.0", false, "", "");
        vm.setVersionBean(v2);
        // No "later" presses recorded yet, so the upgrade is due.
        assertTrue(vm.shouldUpgrade());
        UpgradeContentDialog dialog = new UpgradeContentDialog(screen);
        dialog.setVersionBean(v2);
        dialog.show();
        // upexit is the "later" button; one press records count 1 with today's date and blocks the
        // offer.
        dialog.findViewById(R.id.upexit).performClick();
        assertEquals(1, prefs.getInt("update_cancel_num", 0));
        assertFalse(vm.shouldUpgrade());

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -3);
        // The date is stored as year,month,day, with the month 1-based (Calendar.MONTH + 1) and no
        // padding; three days back ends the rest for count 1.
        prefs.setString("last_cancel_update_time", c.get(Calendar.YEAR) + "," + (c.get(Calendar.MONTH) + 1) + "," + c.get(Calendar.DATE));
        assertTrue(vm.shouldUpgrade());

        Calendar now = Calendar.getInstance();
        String today = now.get(Calendar.YEAR) + "," + (now.get(Calendar.MONTH) + 1) + "," + now.get(Calendar.DATE);
        // At count 3, today's date keeps the offer blocked, while December 31 of last year is
        // another month, so it is due again.
        prefs.setInt("update_cancel_num", 3);
        prefs.setString("last_cancel_update_time", today);
        assertFalse(vm.shouldUpgrade());
        prefs.setString("last_cancel_update_time", (now.get(Calendar.YEAR) - 1) + ",12,31");
        assertTrue(vm.shouldUpgrade());

        prefs.setString("last_cancel_update_time", today);
        // A higher versioncode resets the count to 0, and the offer is due even with today's date
        // stored.
        vm.setVersionBean(bean(3, "1.2.0", false, "", ""));
        assertTrue(vm.shouldUpgrade());
        assertEquals(0, prefs.getInt("update_cancel_num", -1));
    }

    /** A downloaded apk counts only when its md5 is the document's; a wrong one is deleted and reported. */
    @Test
    public void apkMd5Check() throws Exception {
        File apk = new File(StorageDirs.getDownloadDir() + "ttnews_1.1.0.apk");
        Files.write(apk.toPath(), DownloadFixture.APK);
        // The expected md5 is passed in upper case and still matches; the file stays.
        assertTrue(ApkFileChecker.checkApkMd5WithNotify(app, md5(DownloadFixture.APK).toUpperCase(), "ttnews_1.1.0", false));
        assertTrue(apk.exists());

        // A mismatch deletes the file, posts a toast through the main looper (hence idle) and
        // records name&count in same_apk_file_md5_error_num, here the first failure.
        assertFalse(ApkFileChecker.checkApkMd5(app, md5("other".getBytes()), "ttnews_1.1.0.apk"));
        assertFalse(apk.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ttnews_1.1.0.apk" + app.getString(R.string.apk_download_fail_please_retry), ShadowToast.getTextOfLatestToast());
        assertEquals("ttnews_1.1.0.apk&1", prefs.getString("same_apk_file_md5_error_num", ""));
    }

    /** Force: the dialog that can't be dismissed; optional: install when the apk is there and sound, else the offer. */
    @Test
    public void forceOrOptionalDialog() throws Exception {
        // The force flag selects UpgradeForceDialog; it is posted to the main looper, so the
        // looper is idled before the dialog is looked up.
        UpgradeVersionBean force = bean(2, "1.1.0", true, "", "");
        vm.setVersionBean(force);
        vm.handleUpgrade(screen, force);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof UpgradeForceDialog);
        // Not cancelable, so back or an outside touch can't close it; the test dismisses it
        // directly so that the next dialog becomes the latest.
        assertFalse(shadowOf(shown).isCancelable());
        shown.dismiss();

        UpgradeVersionBean ready = bean(2, "1.1.0", false, DownloadFixture.url("/app.apk"), md5(DownloadFixture.APK));
        vm.setVersionBean(ready);
        // finish completes the download in DownloadFixture, leaving an apk whose md5 matches
        // ready's, so handleUpgrade goes straight to install.
        vm.startApkDownload(app, ready);
        long id = DownloadManager.getInstance().getDownloadByUrl(ready.getUpdateUrl()).getId();
        DownloadFixture.finish(id);
        vm.handleUpgrade(screen, ready);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeInstallDialog);

        // Nothing was downloaded for app2.apk, so the offer with the download button appears
        // instead of the install dialog.
        UpgradeVersionBean missing = bean(3, "1.2.0", false, DownloadFixture.url("/app2.apk"), "");
        vm.setVersionBean(missing);
        vm.handleUpgrade(screen, missing);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.updownload));
    }
}
