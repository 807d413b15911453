/*
 * Builds and caches the identifiers the stats code sends: a mid from the telephony device id or a
 * stored time-based fallback; a 36-character uuid kept in preferences and in hidden files across
 * several directories; and channel values read from manifest metadata. It also holds helpers for
 * system properties, signatures, network type and device info. getMid builds cachedId through
 * initMid and rebuilds it whenever it is empty. getUuid searches the stores in loadUuid's order
 * before persistUuid generates and spreads a new one. getEncryptedDeviceId adds a channel-keyed
 * prefix and AES on top of getMid.
 */
package com.evrovan.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.components.JniBridge;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.FileUtils2;
import com.taltevel.common.util.Md5Util;
import com.taltevel.common.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceIds {
    /**
     * Guards initMid; getMid clears it before calling ensureInitialized, so an empty cachedId
     * always triggers a fresh attempt.
     */
    private static boolean initialized = false;
    /**
     * Prefixed mid built by initMid; stays empty until a mid has been computed.
     */
    private static String cachedId = "";

    /**
     * In-memory copy of the uuid; empty means not loaded, and resetUuid sets it back to empty.
     */
    private static String uuid = "";
    /**
     * Cached channel; null means not read yet, and once set, even to empty after a failure,
     * getChannel never reads the metadata again.
     */
    private static String channel = null;

    /**
     * Cached first-seen channel, backed by the source_channel preference.
     */
    private static String sourceChannel = "";


    /**
     * 获取mid，规则：
     *      md5(mid + "sogouapp").substring(0, 4) + mid
     */
    public static String getMid() {
        // The emptiness check runs outside the lock, so two threads may both enter; the second
        // recomputes the same id from the same device id and preferences.
        if (TextUtils.isEmpty(cachedId)) {
            synchronized (DeviceIds.class) {
                initialized = false;
                ensureInitialized();
            }
        }

        return cachedId;
    }


    /**
     * Synchronized on the class, the same monitor getMid locks, so uuid loading and mid building
     * never interleave.
     */
    public synchronized static String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            // loadUuid returns the first stored copy it finds, or null when none exists; in that
            // case persistUuid generates a new one and saves it into uuid.
            uuid = loadUuid();
            if (uuid == null) { // 此时代码未初始化UUID
                persistUuid();
            }
        }
        if (uuid != null) {
            // Copies read back from files may carry line breaks, which would fail the 36-character
            // check below.
            uuid = uuid.replace("\r\n", "");
            uuid = uuid.replace("\n", "");
        }

        // 长度不是36位的值要去掉
        if (uuid.length() != 36) {
            // A value of any other length is wiped from every store, and an empty string is
            // returned.
            resetUuid();
        }

        return uuid;
    }

    private static void ensureInitialized() {
        if (!initialized) {
            initMid();
            initialized = true;
        }
    }

    private static void initMid() {
        // 获取deviceid
        String deviceId = getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            // These values count as no device id, so they fall through to the stored or time-based
            // mid.
            if (deviceId.equals("0") || deviceId.equals("000000000000000")) {
                deviceId = null;
            }
        }
        SogouPreferences pref = SogouPreferences.getInstance();
        // 如果deviceid 为空 ， 则从 sharedpreference 中获取 mid

        String mid = deviceId;
        if (TextUtils.isEmpty(deviceId)) {
            // 获取mid
            mid = pref.getString("mid", "");
            if (TextUtils.isEmpty(mid)) {
                // 用时间当mid
                mid = System.currentTimeMillis() + "";

                pref.setString("mid", mid);
            }
        }

        String KEY_ANDROID_ID = "uid";
        if (!TextUtils.isEmpty(mid)) {
            // Only ids of 14 to 16 characters, the usual MEID and IMEI lengths, are used
            // unchanged. Others, including a 13-digit millisecond time, are cut to at most 13
            // characters and get "|" plus a stored 6-character random suffix, so 13 digits become
            // 20 characters.
            if (mid.length() > 16 || mid.length() < 14) {
                if (mid.length() > 13) {
                    mid = mid.substring(0, 13);
                }
                String android_id = pref.getString(KEY_ANDROID_ID, "");
                if (TextUtils.isEmpty(android_id)) {
                    // Six characters of a random UUID are made once and stored under uid, which
                    // keeps the suffix stable across launches.
                    android_id = UUID.randomUUID().toString();
                    if (android_id.length() > 6) {
                        android_id = android_id.substring(0, 6);
                    }

                    pref.setString(KEY_ANDROID_ID, android_id);
                }
                mid += "|" + android_id;
            }

            // The final form is four characters of the Md5Util digest of mid plus "sogouapp",
            // placed before the mid: a 15-digit IMEI yields 19 characters.
            cachedId = Md5Util.md5(mid + "sogouapp").substring(0, 4) + mid;
        }
    }

    /**
     * Returns "" when no TelephonyManager is available or the call throws. Throwable is caught,
     * which covers a SecurityException; the platform call itself may also return null.
     */
    public static String getDeviceId() {
        String deviceId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) SogouApplication.getInstance()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return deviceId;
    }

    /**
     * 该方法可获取IMSI， 非常用功能
     */
    public static String getSubscriberId() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) SogouApplication.getInstance()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String deviceId = telephonyManager.getSubscriberId();
                if (!TextUtils.isEmpty(deviceId)) {
                    return deviceId;
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the string "false", not null, when the platform or the property is absent.
     */
    public static String getCloudUuid() {
        if(isYunos()) {
            return getSystemProperty("ro.aliyun.clouduuid", "false");
        }
        return "false";
    }

    /**
     * Treats the platform as present when the VM name contains lemur or ro.yunos.version is set.
     */
    public static boolean isYunos() {
        final String vmName = System.getProperty("java.vm.name");
        final String bgservice = System.getProperty("ro.yunos.version");

        if (vmName != null) {
            if (vmName.toLowerCase().contains("lemur")) {
                return true;
            }
        }

        return bgservice != null;
    }

    /**
     * get system properties
     * @param propertiesName property name
     * @param defaultValue default value
     * @return value
     */
    public static String getSystemProperty(String propertiesName, String defaultValue) {
        String value = defaultValue;
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);

            value = (String) method.invoke(null, propertiesName, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Hashes the concatenated signature strings of the named package, which need not be the
     * caller's own, and returns null when that package is not installed.
     */
    public static String getAppSignatureHash(Context context) {
        PackageManager pm = context.getPackageManager();

        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.evrovan.ttnews", PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                sb.append(signature.toCharsString());
            }
            return Md5Util.md5(sb.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 对设备号进行加密
     */
    public static String getEncryptedDeviceId(Context context) {
        String encryptedId = null;
        try {
            String mid = getMid();
            // The mid already has its own 4-character prefix; a second one keyed on the channel is
            // added before the whole string is AES-encrypted with the key from JniBridge.
            encryptedId = Md5Util.md5(getChannel(context) + mid + "sogouapp").substring(0, 4) +
                    mid;

            encryptedId = AesCipher.getInstance().encrypt(encryptedId, JniBridge.getInstance().getAesKey());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in building or encrypting returns null rather than a partial value.
            encryptedId = null;
        }
        return encryptedId;
    }

    /**
     * Never returns null: after an exception it returns whatever fields were already put, possibly
     * none.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject rs = new JSONObject();

        try {
            rs.put("network", getNetworkType(context));
            rs.put("model", Build.MODEL);
            rs.put("screen_width", DensityUtil.getScreenWidth());
            rs.put("distribution", getChannel(context));

            return rs;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rs;
    }

    /**
     * Maps wifi to "1" and other to "0".
     */
    public static String getNetworkType(Context context) {
        String network = "1";

        String _network = NetworkUtil.getNetworkTypeName(context);
        if (_network.equals("wifi")) {
            network = "1";
        } else if (_network.equals("other")) {
            network = "0";
        } else if (_network.equals("")) {
            network = "3";
        } else if (_network.equals("")) {
            network = "4";
        } else if (_network.equals("")) {
            network = "5";
        }
        return network;
    }


    /**
     * 产生UUID的规则
     *      md5(md5(time + deviceId) + "sogou_xid")[0-4] + md5(time + deviceId)
     */
    private static String generateUuid() {
        String rs = null;

        try {
            // The time makes each call's input differ even when the device id is empty or null;
            // the 4-character salted prefix plus a 32-character hex digest gives 36 characters.
            String mid = Long.toString(System.currentTimeMillis());
            mid = mid + getDeviceId();
            mid = Md5Util.md5(mid);
            rs = Md5Util.md5(mid + "sogou_xid").substring(0, 4) + mid;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any other length returns null, which getUuid treats as no uuid.
        if (rs.length() == 36) {
            return rs;
        } else {
            return null;
        }
    }

    /**
     * Saves the new uuid to preferences, the app's files directory and three public directories.
     * Failed public writes are reported with codes 1 for DCIM, 3 for Downloads and 2 for Pictures;
     * the files-directory result is ignored.
     */
    private static void persistUuid() {
        uuid = generateUuid();
        if (uuid != null) {
            SogouPreferences pref = SogouPreferences.getInstance();

            pref.setString("", uuid);

            writeUuidFile(uuid, SogouApplication.getInstance().getFilesDir());

            if (!writeUuidFile(uuid, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))) {
                LogUploader.sendLog("9999", "1"); //获取DIRECTORY_DCIM失败
            }

            if (!writeUuidFile(uuid, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))) {
                LogUploader.sendLog("9999", "3"); // 获取DIRECTORY_DOWNLOADS失败
            }

            if (!writeUuidFile(uuid, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))) {
                LogUploader.sendLog("9999", "2"); // 获取DIRECTORY_PICTURES失败
            }
        }
    }

    /**
     * Checks preferences, then the files directory, then DCIM, Pictures and Downloads; the first
     * non-null value wins, so a later location is used only when every earlier one is missing or
     * empty.
     */
    private static String loadUuid() {
        String uuid = null;
        SogouPreferences pref = SogouPreferences.getInstance();
        uuid = pref.getString("", null);

        if (uuid == null) {
            uuid = readUuidFile(SogouApplication.getInstance().getFilesDir());

            if (uuid == null) {
                uuid = readUuidFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

                if (uuid == null) {
                    uuid = readUuidFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

                    if (uuid == null) {
                        uuid = readUuidFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    }
                }
            }
        }

        return uuid;
    }

    /**
     * Clears the uuid from memory, from preferences and from all four file locations, matching the
     * places persistUuid writes.
     */
    public static void resetUuid() {
        uuid = "";
        SogouPreferences pref = SogouPreferences.getInstance();
        pref.setString("", null);
        deleteUuidFile(SogouApplication.getInstance().getFilesDir());
        deleteUuidFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        deleteUuidFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        deleteUuidFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    private static void deleteUuidFile(File dir) {
        try {
            // A path that is not an existing directory is skipped; readUuidFile and writeUuidFile
            // make the same check.
            if (dir.isDirectory()) {
                File file = new File(dir, getUuidFileName());
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readUuidFile(File dir) {
        String uuid = null;

        try {
            if (dir.isDirectory()) {
                File file = new File(dir, getUuidFileName());

                String path = file.getPath();

                uuid = FileUtils2.readString(path);
                // An empty file counts as absent, so loadUuid moves on to the next location.
                if (TextUtils.isEmpty(uuid)) {
                    uuid = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uuid;
    }

    private static boolean writeUuidFile(String uuid, File dir) {
        try {
            if (dir.isDirectory()) {
                File file = new File(dir, getUuidFileName());
                if (!file.exists()) {
                    file.createNewFile();
                }

                String path = file.getPath();

                // The boolean result is what persistUuid reports on; only IOException is caught
                // here, so other exceptions reach the caller.
                return FileUtils2.writeString(path, uuid, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The name starts with a dot, which hides the file from ordinary listings. It is the same in
     * every directory, so one name serves all reads, writes and deletes.
     */
    private static String getUuidFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append('.').append(Md5Util.md5(""));
        return sb.toString();
    }


    public static String getChannel(Context context) {
        if (channel != null) {
            return channel;
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // UMENG_CHANNEL may be stored as an integer or a string; any other type leaves the
                // channel empty. Missing metadata throws, is caught below, and also caches an
                // empty channel.
                Object umengChannel = appInfo.metaData.get("UMENG_CHANNEL");
                String channelTemp = "";
                if (umengChannel != null) {
                    if (umengChannel instanceof Integer) {
                        channelTemp = "" + appInfo.metaData.getInt("UMENG_CHANNEL");
                    } else if (umengChannel instanceof String) {
                        channelTemp = "" + appInfo.metaData.getString("UMENG_CHANNEL");
                    }
                }
                channel = channelTemp;
            } catch (Throwable t) {
                t.printStackTrace();
                channel = "";
            }
            return channel;
        }
    }

    /**
     * Reads DOWNLOAD_ID the same way getChannel reads its key, but the result is not cached.
     */
    public static String getDownloadId(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object downloadId = appInfo.metaData.get("DOWNLOAD_ID");
            String channelTemp = "";
            if (downloadId != null) {
                if (downloadId instanceof Integer) {
                    channelTemp = "" + appInfo.metaData.getInt("DOWNLOAD_ID");
                } else if (downloadId instanceof String) {
                    channelTemp = "" + appInfo.metaData.getString("DOWNLOAD_ID");
                }
            }
            return channelTemp;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getSourceChannel(Context context) {
        if (!TextUtils.isEmpty(sourceChannel)) {
            return sourceChannel;
        } else {
            SogouPreferences pref = SogouPreferences.getInstance();

            String saved = pref.getString("source_channel", "");
            // The first non-empty channel is stored and returned from then on, even if getChannel
            // later differs; an empty channel is stored but read again next time, because the
            // check treats it as missing.
            if (TextUtils.isEmpty(saved)) {
                saved = getChannel(context);
                pref.setString("source_channel", saved);
            }

            sourceChannel = saved;
        }
        return sourceChannel;
    }

    /**
     * Returns "UNKNOWN" only if the lookup throws; otherwise it returns whatever Settings gives
     * back.
     */
    public static String getAndroidId(Context context) {
        String androidId = "UNKNOWN";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

}
