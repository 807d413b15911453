/*
 * Download requests enter through startDownload or downloadImage. These pack the url, an optional
 * Content-Disposition and a mime type into a Bundle, unpack it with parseBundle into the instance
 * fields, and then let submitTask hand those fields to the shared DownloadManager. The instance
 * carries state between these calls, so parseBundle must run before submitTask. File naming
 * prefers the Content-Disposition name, then the last url path segment, then the current time in
 * milliseconds. The extension then settles the mime type and whether the image directory is used.
 */
package com.evrovan.download;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.app.SogouApplication;
import com.evrovan.log.StorageDirs;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.FileUtils2;

import java.net.URLDecoder;

/**
 * Works out a file name, an extension and a directory from the url, Content-Disposition and mime
 * type, then submits the download. directory holds the target directory and is passed as
 * info.directory.
 */
public class DownloadLauncher {
    protected String url = "";
    private String contentDisposition = "";
    private String mimeType = "";
    /**
     * Evaluated at construction; parseBundle switches it to the image directory for image
     * extensions.
     */
    protected String directory = StorageDirs.getDownloadDir();
    protected String fileName = "";
    private String fileExtension = "";
    /**
     * Caller tag read from the bundle; it is -1 when the three-argument buildBundle overload built
     * it.
     */
    protected int from;
    protected boolean needShowLookDownToast;

    /**
     * An empty url, disposition or mime type is left out of the bundle, so parseBundle reads null
     * for it; present values are trimmed.
     */
    protected static Bundle buildBundle(String url, String contentDisposition, String mimeType,
                                        boolean isNeedShowlookDownToast, int from) {
        Bundle ret = new Bundle();
        if (!TextUtils.isEmpty(url)) {
            ret.putString("key.download.url", url.trim());
        }
        if (!TextUtils.isEmpty(contentDisposition)) {
            ret.putString("key.download.contentDisposition", contentDisposition.trim());
        }
        if (!TextUtils.isEmpty(mimeType)) {
            ret.putString("key.download.mimetype", mimeType.trim());
        }
        ret.putInt("from", from);
        ret.putBoolean("isNeedShowlookDownToast", isNeedShowlookDownToast);
        return ret;
    }

    protected static Bundle buildBundle(String url, String contentDisposition, String mimeType) {
        return buildBundle(url, contentDisposition, mimeType, false, -1);
    }

    /**
     * Returns false and shows a toast when the SD card is unavailable; otherwise it parses and
     * submits, returning true. No Content-Disposition is passed, so the name comes from the url or
     * the timestamp.
     */
    public boolean startDownload(String url, String mimeType, Activity activity) {
        boolean ret = false;
        if (FileUtils2.isSdCardAvailable()) {
            parseBundle(buildBundle(url, null, mimeType));
            submitTask();
            ret = true;
        } else {
            Toast.makeText(activity, R.string.sdcard_can_not_be_used, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    /**
     * An empty url does nothing; the fixed image/jpg mime type supplies an extension when the url
     * gives no usable one.
     */
    public static void downloadImage(String url, String filename, Activity activity) {
        if (!TextUtils.isEmpty(url)) {
            DownloadLauncher launcher = new DownloadLauncher();
            launcher.startDownload(url,"image/jpg", activity);
        }
    }

    protected void parseBundle(Bundle bundle) {
        try {
            // A null bundle leaves the fields as they are but still runs the naming steps below.
            if (bundle != null) {
                this.url = bundle.getString("key.download.url");
                this.contentDisposition = bundle.getString("key.download.contentDisposition");
                this.mimeType = bundle.getString("key.download.mimetype");
                this.from = bundle.getInt("from");
                this.needShowLookDownToast = bundle.getBoolean("isNeedShowlookDownToast", false);
            }
            if (!TextUtils.isEmpty(contentDisposition)) {
                if (contentDisposition.contains("filename=")) {
                    int pos = contentDisposition.indexOf("filename=");
                    // Takes the value after "filename=", up to its closing quote or the next
                    // ';'. For example, filename="a%20b.apk" becomes a b.apk after decoding.
                    fileName = contentDisposition.substring(pos + "filename=".length());
                    // For a quoted value, keep the text up to the closing quote, or just drop the
                    // opening quote when no quote closes it.
                    if (fileName.startsWith("\"")) {
                        int end = fileName.indexOf('"', 1);
                        fileName = end > 0 ? fileName.substring(1, end) : fileName.substring(1);
                    } else if (fileName.indexOf(';') >= 0) {
                        fileName = fileName.substring(0, fileName.indexOf(';')).trim();
                    }
                    // Drops a stray trailing quote left on an unquoted value.
                    if (fileName.endsWith("\"")) {
                        fileName = fileName.substring(0, fileName.length() - 1);
                    }
                }
                // baseName strips any directory part the decoded name carries, so x%2Fa.apk
                // decodes to x/a.apk and ends as a.apk.
                fileName = baseName(decodeString(fileName));
            }

            // Falls back to the url's last path segment without its query, so .../p/a%20b.apk?x=1
            // gives a b.apk. A null url throws here and is caught below.
            if (TextUtils.isEmpty(fileName)
                    && url.lastIndexOf("/") >= 0) {
                fileName = url.substring(url.lastIndexOf("/") + 1);
                if (fileName.indexOf("?") >= 0) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
                fileName = baseName(decodeString(fileName));
            }

            // The last-resort name is the current time in milliseconds, with no extension.
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(System.currentTimeMillis());
            } else {
                // pos > 0 keeps a name like .hidden whole with no extension; Photo.JPG becomes
                // Photo with the extension .jpg, dot included and lowercased.
                int pos = fileName.lastIndexOf(".");
                if (pos > 0) {
                    fileExtension = fileName.substring(pos, fileName.length())
                            .toLowerCase();
                    fileName = fileName.substring(0, pos);
                }
                // Limits the base name, already without its extension, to 100 characters.
                if (fileName.length() > 100)
                    fileName = fileName.substring(0, 100);
            }

            // The mime type supplies the extension only when the name gave none or an unsupported
            // one.
            boolean forceExtFromMimeType = false;
            if (TextUtils.isEmpty(fileExtension)) {
                forceExtFromMimeType = true;
            } else if (!MimeUtils.isSupportedExtension(fileExtension)) {
                forceExtFromMimeType = true;
            }

            String extensionFromMimeType = "";
            if (!TextUtils.isEmpty(mimeType)) {
                extensionFromMimeType = MimeUtils.getExtensionFromMime(mimeType);
            }

            // A mime-derived extension is taken only if supported, otherwise fileExtension stays
            // as it was. When the name's extension is kept, mimeType is replaced to match it, so
            // the extension wins over the given mime type.
            if (forceExtFromMimeType) {
                if (MimeUtils.isSupportedExtension(extensionFromMimeType)) {
                    fileExtension = extensionFromMimeType;
                }
            } else {
                String correctMimeType = MimeUtils.getMimeFromExtension(fileExtension);
                if (!correctMimeType.equals(mimeType)) {
                    mimeType = correctMimeType;
                }
            }

            //设置默认下载路径
            if (!TextUtils.isEmpty(fileExtension)
                    && (fileExtension.equals(".jpg")
                    || fileExtension.equals(".gif")
                    || fileExtension.equals(".bmp")
                    || fileExtension.equals(".png")
                    || fileExtension.equals(".jpeg"))) {
                // Only these five image extensions switch the directory; everything else keeps the
                // general download directory.
                directory = StorageDirs.getImageDownloadDir();
            }
        } catch (Exception e) {
            // Any exception is printed and leaves the fields as they were set up to that point;
            // startDownload still calls submitTask afterwards.
            e.printStackTrace();
        }
    }

    /**
     * Keeps the text after the last / or \, and turns null, . or .. into an empty name so the
     * later fallbacks apply.
     */
    private String baseName(String name) {
        if (name == null) {
            return "";
        }
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (sep >= 0) {
            name = name.substring(sep + 1);
        }
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    /**
     * Tries UTF-8 first and GBK second; if both throw, as for a malformed escape like 100%.apk,
     * the input comes back unchanged.
     */
    private String decodeString(String str) {
        try {
            str = URLDecoder.decode(str, "UTF-8");
        } catch (Exception e1) {
            try {
                str = URLDecoder.decode(str, "GBK");
            } catch (Exception e2) {
                e2.printStackTrace();
                e1.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Copies the parsed fields into a DownloadInfo with broadcasts always requested; installable
     * files also get a notification and auto-open. Any exception is caught and dropped.
     */
    protected void submitTask() {
        try {
            DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
            info.url = url;
            info.directory = directory;
            info.fileName = fileName;
            info.fileSuffix = fileExtension;
            info.mimeType = mimeType;
            info.sendBroadcast = true;

            if (MimeUtils.isInstallableExtension(fileExtension)
                    || MimeUtils.isInstallableMimeType(mimeType)) {
                info.showNotification = true;
                info.autoOpen = true;
            }


            // The manager is obtained with the application instance rather than an Activity.
            DownloadManager downloadManager = DownloadManager.getInstance(SogouApplication.getInstance());

            downloadManager.addDownload(info);


        } catch (Exception ignored) {
        }
    }
}
