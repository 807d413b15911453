package com.evrovan.download;

import java.io.File;

/**
 * The file types the downloads know. Extensions carry their dot and are lower case (".jpg").
 */
public class MimeUtils {
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** {extension, mime}: the first row of an extension gives its mime, the first row of a mime its extension. */
    private static final String[][] TYPES = {
            {".apk", APK_MIME},
            {".jpg", "image/jpeg"},
            {".jpg", "image/jpg"},
            {".jpeg", "image/jpeg"},
            {".png", "image/png"},
            {".gif", "image/gif"},
            {".bmp", "image/bmp"},
            {".mp3", "audio/mpeg"},
            {".mp4", "video/mp4"},
            {".txt", "text/plain"},
            {".pdf", "application/pdf"},
            {".zip", "application/zip"},
    };

    public static boolean isSupportedExtension(String extension) {
        return getMimeFromExtension(extension).length() > 0;
    }

    /** "" when the extension is unknown. */
    public static String getMimeFromExtension(String extension) {
        for (String[] type : TYPES) {
            if (type[0].equalsIgnoreCase(extension)) {
                return type[1];
            }
        }
        return "";
    }

    /** "" when the mime type is unknown. */
    public static String getExtensionFromMime(String mimeType) {
        for (String[] type : TYPES) {
            if (type[1].equalsIgnoreCase(mimeType)) {
                return type[0];
            }
        }
        return "";
    }

    /** The type to open a file with; any type when its extension is unknown. */
    public static String getMimeType(File file) {
        String mimeType = getMimeFromExtension(extensionOf(file.getName()));
        return mimeType.length() > 0 ? mimeType : "*/*";
    }

    public static boolean isImage(String mimeType, String title) {
        return (mimeType != null && mimeType.startsWith("image/"))
                || getMimeFromExtension(extensionOf(title)).startsWith("image/");
    }

    public static boolean isApkFile(String title) {
        return isInstallableExtension(extensionOf(title));
    }

    /** Pictures, music and videos, which the media scanner should know of. */
    public static boolean isMediaFile(String directory, String fileName) {
        return getMimeFromExtension(extensionOf(fileName)).matches("(image|audio|video)/.*");
    }

    public static boolean isInstallableExtension(String extension) {
        return ".apk".equalsIgnoreCase(extension);
    }

    public static boolean isInstallableMimeType(String mimeType) {
        return APK_MIME.equalsIgnoreCase(mimeType);
    }

    private static String extensionOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase();
    }
}
