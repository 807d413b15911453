/*
 * Loads images by URL. load only builds a request. TaskDispatcher workers later call loadResource,
 * which fetches the URL into its disk file if absent, then either opens the file as a stream or
 * decodes it, optionally makes it circular, and caches it. Memory entries are keyed by
 * ImageLoadParams.key(), and disk files by a hash of the URL. onSessionEnd empties the bitmap pool
 * and trims the disk directory by recency.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.evrovan.log.StorageDirs;
import com.taltevel.common.imagecache.processor.CircleImageProcessor;
import com.taltevel.common.imagecache.resource.BitmapDecoder;
import com.taltevel.common.imagecache.resource.BitmapResource;
import com.taltevel.common.imagecache.resource.Resource;
import com.taltevel.common.imagecache.resource.StreamResource;
import com.taltevel.common.imagecache.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.UUID;

/**
 * Loads images by URL through a memory cache of decoded bitmaps and a disk cache of fetched files
 * (StorageDirs.getImgCacheDir()).
 */
public class ImageLoader {
    private static final long DISK_CACHE_BYTES = 50 * 1024 * 1024;
    private static final int TIMEOUT_MS = 15000;

    /**
     * Reusable bitmaps are capped at a sixteenth of the max heap, and the memory cache at an
     * eighth.
     */
    public static final BitmapPool bitmapPool = new BitmapPool((int) (Runtime.getRuntime().maxMemory() / 16));
    public static final ByteArrayPool bytePool = new ByteArrayPool(2 * 1024 * 1024);
    /**
     * sizeOf weighs each entry by Resource.getSize, so the maxMemory/8 budget is in that same
     * unit.
     */
    static final LruCache<String, Resource> memoryCache = new LruCache<String, Resource>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Resource value) {
            return value.getSize();
        }
    };

    public static ImageLoadParams load(String url) {
        return new ImageLoadParams(url);
    }

    /**
     * Whether url is in the memory cache, or with checkDisk also in the disk cache.
     */
    public static boolean isCached(String url, boolean checkDisk) {
        if (TextUtils.isEmpty(url)) return false;
        // The memory lookup uses the bare URL, so an entry cached only under the circle-processed
        // key does not count here.
        return memoryCache.get(url) != null || (checkDisk && diskFile(url).exists());
    }

    /** Where the disk cache keeps (or will keep) url. */
    public static String getCachePath(String url) {
        return diskFile(url).getPath();
    }

    /** Cancels the target's load and forgets its request. */
    public static void clear(Target target) {
        TaskDispatcher.Task task = target.getTask();
        if (task != null) {
            task.cancel();
        }
        target.setRequestInfo(null);
    }

    public static void cancelPending() {
        TaskDispatcher.cancelPending();
    }

    /** Drops the reusable bitmaps and trims the disk cache to its size. */
    public static void onSessionEnd() {
        bitmapPool.clear();
        // Trimming runs on the image pool's threads, not the caller's.
        TaskDispatcher.execute(ImageLoader::trimDisk);
    }

    public static Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    private static File diskFile(String url) {
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same URL always maps to the same
        // file name. String.valueOf turns a null URL into "null".
        return new File(StorageDirs.getImgCacheDir(), UUID.nameUUIDFromBytes(String.valueOf(url).getBytes()).toString());
    }

    /**
     * Runs off the main thread: fetches to disk unless there, then either opens the file or decodes
     * (and processes) it into the memory cache.
     */
    static Resource loadResource(ImageLoadParams params, boolean decode, int width, int height) throws ImageLoadException {
        File file = diskFile(params.url);
        try {
            if (file.exists()) {
                // Touching the file marks it recently used, so trimDisk's newest-first order keeps
                // it.
                file.setLastModified(System.currentTimeMillis());
            } else {
                download(params.url, file);
            }
            // Streams skip the memory cache entirely. The receiver owns the open file, and an
            // undelivered stream is released by TaskDispatcher.
            if (!decode) {
                return new StreamResource(new FileInputStream(file));
            }
            // The memory cache is checked again here because another task for the same key may
            // have decoded it since into() looked.
            Resource resource = memoryCache.get(params.key());
            if (resource != null) {
                return resource;
            }
            try (InputStream in = new FileInputStream(file)) {
                resource = BitmapDecoder.decode(in, width, height, bitmapPool, null, false, false);
            }
            if (resource == null) {
                // Not an image: drop it so a later load fetches again.
                file.delete();
                throw new ImageLoadException(ImageLoadError.DecodeFail);
            }
            CircleImageProcessor processor = params.processor;
            if (processor != null) {
                Resource source = resource;
                // Only the processed bitmap is cached, under the "#circle" key, so the unprocessed
                // source is released at once.
                resource = new BitmapResource(processor.process(((BitmapResource) source).getBitmap()));
                source.release();
            }
            memoryCache.put(params.key(), resource);
            return resource;
        } catch (IOException e) {
            // Any IOException is reported as NetworkFail, whether it comes from the connection,
            // opening or decoding the file, or the rename.
            throw new ImageLoadException(ImageLoadError.NetworkFail);
        }
    }

    /** Writes to a temporary file first, so the cache never holds a partial download. */
    private static void download(String url, File file) throws IOException, ImageLoadException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The temp file sits in the cache directory itself, so renameTo moves it within one
        // directory.
        File temp = File.createTempFile("img", ".tmp", file.getParentFile());
        try {
            if (connection instanceof HttpURLConnection) {
                // Only HTTP connections are status-checked. 404 and other non-200 codes end the
                // fetch before any body is read.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ImageLoadException(ImageLoadError.HttpFileNotFound);
                } else if (code != HttpURLConnection.HTTP_OK) {
                    throw new ImageLoadException(ImageLoadError.NetworkFail);
                }
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Until this rename succeeds, the cache file does not exist, so a failed copy leaves
            // nothing at the final path.
            if (!temp.renameTo(file)) {
                throw new IOException("cannot move " + temp + " to " + file);
            }
        } finally {
            // After a successful rename this delete finds nothing. After a failure it removes the
            // partial data.
            temp.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Keeps the most recently used files up to DISK_CACHE_BYTES. */
    private static void trimDisk() {
        File[] files = new File(StorageDirs.getImgCacheDir()).listFiles();
        if (files == null) return;
        // Sorts newest lastModified first, so the running total counts the most recently used
        // files first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File file : files) {
            total += file.length();
            // Once the total passes DISK_CACHE_BYTES, that file and every later one are deleted.
            // Example: files of 30, 15, 10 and 2 MB give totals 30, 45, 55, 57, so the last two
            // go.
            if (total > DISK_CACHE_BYTES) {
                file.delete();
            }
        }
    }
}
