/*
 * Turns an input stream into a Resource, which is the raw stream, a Bitmap or a parsed frame list.
 * decode picks the path: a requested class goes to decodeResource; otherwise it may try the frame
 * parser first and then falls back to a BitmapFactory decode chosen by SDK level. Each
 * BitmapFactory path first decodes only the bounds, then computes a power-of-two sample size from
 * the requested size and decodes again. Byte arrays are borrowed from ImageLoader.bytePool, and on
 * API 21+ bitmaps can come from the given BitmapPool for reuse.
 */
package com.taltevel.common.imagecache.resource;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.taltevel.common.util.DeviceUtil;
import com.taltevel.common.imagecache.BitmapPool;
import com.taltevel.common.imagecache.BitmapTracker;
import com.taltevel.common.imagecache.ImageLoadError;
import com.taltevel.common.imagecache.ImageLoadException;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.animation.FrameList;
import com.taltevel.common.imagecache.animation.FrameParser;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 解码工具
 */
public class BitmapDecoder {
    /**
     * Gives each thread its own 16 KB scratch array, used as inTempStorage in decodeMarkedStream,
     * so decoding threads never share one buffer.
     */
    private static ThreadLocal<byte[]> decodeBuffer = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return createBuffer();
        }

        protected byte[] createBuffer() {
            return new byte[16 * 1024];
        }
    };


    /**
     * When decodeGifOrWebp is set but gifOrWebp is false, the data must be readable again after
     * the frame parser. A FileInputStream is read fully into a BytesInputStream, and any other
     * stream that is not already a BytesInputStream fails with DecodeFail. Returns null when no
     * path produces a result.
     */
    @Nullable
    public static Resource decode(InputStream stream, int requestWidth, int requestHeight, BitmapPool bitmapPool, @Nullable Class resourceClass, boolean decodeGifOrWebp, boolean gifOrWebp) throws ImageLoadException {
        Resource resource = null;
        if (resourceClass != null) {
            resource = decodeResource(stream, resourceClass, requestWidth, requestHeight, bitmapPool);
        } else {
            if (decodeGifOrWebp) {
                if (!gifOrWebp) {
                    if (stream instanceof FileInputStream) {
                        try {
                            // From here on the stream is in memory, so BoundsReader takes its
                            // byte-array branch in the fallback decode.
                            stream = new BytesInputStream(readFileBytes((FileInputStream) stream));
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new ImageLoadException(ImageLoadError.DecodeFail);
                        }
                    } else if (!(stream instanceof BytesInputStream)) {
                        throw new ImageLoadException(ImageLoadError.DecodeFail);
                    }
                }
                // With gifOrWebp true, a failed parse throws DecodeFail inside decodeGif instead
                // of falling back.
                Resource gifResource = decodeGif(stream, gifOrWebp);
                if (gifResource != null) {
                    resource = gifResource;
                }
            }

            // Reached when frame decoding was skipped or returned null.
            if (resource == null) {
                resource = decodeByApi(stream, requestWidth, requestHeight, bitmapPool);
            }
        }
        return resource;
    }

    /**
     * An InputStream class gets the stream unchanged and a Bitmap class gets a sampled decode. Any
     * other class throws IllegalArgumentException. A failed bitmap decode yields null.
     */
    @SuppressWarnings("unchecked")
    private static Resource decodeResource(InputStream stream, Class resourceClass, int requestWidth, int requestHeight, BitmapPool bitmapPool) {
        Resource resource = null;
        if (InputStream.class.isAssignableFrom(resourceClass)) {
            resource = new StreamResource(stream);
        } else if (Bitmap.class.isAssignableFrom(resourceClass)) {
            Bitmap bitmap = decodeMarkedStream(stream, requestWidth, requestHeight, bitmapPool);
            if (bitmap != null) {
                resource = new BitmapResource(bitmap);
            }
        } else {
            throw new IllegalArgumentException("cannot support decode" + resourceClass);
        }
        return resource;
    }

    /**
     * needHeader means the caller says the data is animated, so a null parse is an error.
     * Otherwise the stream is rewound when it supports marks, and a failed reset is only logged.
     */
    private static Resource decodeGif(InputStream stream, boolean needHeader) throws ImageLoadException {
        Resource resource = null;
        FrameParser gifParser = new FrameParser();
        FrameList gifResult = gifParser.parse(stream, false);
        if (gifResult != null) {
            resource = new FrameListResource(gifResult);
        } else {
            if (needHeader) {
                throw new ImageLoadException(ImageLoadError.DecodeFail);
            } else if (stream.markSupported()) {
                try {
                    stream.reset();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resource;
    }

    /**
     * Any exception from the decode paths, including the IllegalArgumentException for unsupported
     * stream types, is swallowed and becomes null.
     */
    @Nullable
    private static Resource decodeByApi(InputStream stream, int requestWidth, int requestHeight, BitmapPool bitmapPool) {
        Resource resource = null;
        try {
            // API 21+ reuses pooled bitmaps. API 19-20 decodes from bytes with pinning. Older
            // versions decode from the source directly with pinning.
            if (DeviceUtil.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                resource = decodeApi21(stream, requestWidth, requestHeight, bitmapPool);
            } else if (DeviceUtil.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
                resource = decodeApi19(stream, requestWidth, requestHeight, bitmapPool);
            } else {
                resource = decodeDefault(stream, requestWidth, requestHeight, bitmapPool);
            }
        } catch (Exception e) {
            // 解码失败返回null
        }
        return resource;
    }

    private static Resource decodeApi21(InputStream stream, int requestWidth, int requestHeight, BitmapPool bitmapPool) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass fills outWidth and outHeight. The reader exposes either a file
        // descriptor or a byte array, never both.
        BoundsReader reader = new BoundsReader(stream, options).readBounds();
        FileDescriptor fileDescriptor = reader.getFileDescriptor();
        byte[] bytes = reader.getBytes();

        options.inJustDecodeBounds = false;
        // Must follow the bounds pass, because it needs outWidth and outHeight, and must precede
        // reuseBitmap, which divides by inSampleSize.
        options.inSampleSize = computeSampleSize(options, requestWidth, requestHeight);
        options.inPreferredConfig = ImageLoader.getBitmapConfig();


        // Runs after inSampleSize and inPreferredConfig are set, because it uses both to look up a
        // matching pooled bitmap.
        reuseBitmap(options, bitmapPool);


        Bitmap result = null;
        if (fileDescriptor != null) {
            result = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } else {
            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        return result != null ? new BitmapResource(result) : null;
    }


    private static Resource decodeApi19(InputStream stream, int requestWidth, int requestHeight, BitmapPool bitmapPool) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BoundsReader reader = new BoundsReader(stream, options).readBounds();
        FileDescriptor fileDescriptor = reader.getFileDescriptor();
        byte[] bytes = reader.getBytes();

        boolean isFile = fileDescriptor != null;
        // For files, the whole file is read into a pooled array so the decode below always works
        // from bytes.
        if (isFile) {
            bytes = readFileBytes((FileInputStream) stream);
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options, requestWidth, requestHeight);
        options.inPreferredConfig = ImageLoader.getBitmapConfig();
        setDecodeFlags(options);

        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // finishBitmap may turn the result into null if pinning fails.
        result = finishBitmap(result);


        if (isFile) {
            // Only the array taken from the pool is returned to it. Bytes from a BytesInputStream
            // belong to that stream.
            ImageLoader.bytePool.put(bytes);
        }

        return result != null ? new BitmapResource(result) : null;
    }

    /**
     * Sizes the array from the file channel size and fills it with one read call. The array comes
     * from the byte pool, so the caller is responsible for putting it back.
     */
    private static byte[] readFileBytes(FileInputStream stream) throws IOException {
        long count = stream.getChannel().size();
        byte[] result = ImageLoader.bytePool.get((int) count);
        stream.read(result);
        return result;
    }


    private static Resource decodeDefault(InputStream stream, int requestWidth, int requestHeight, BitmapPool bitmapPool) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BoundsReader reader = new BoundsReader(stream, options).readBounds();
        FileDescriptor fileDescriptor = reader.getFileDescriptor();
        byte[] bytes = reader.getBytes();

        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options, requestWidth, requestHeight);
        options.inPreferredConfig = ImageLoader.getBitmapConfig();
        setDecodeFlags(options);


        Bitmap result = null;
        if (fileDescriptor != null) {
            result = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } else {
            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        result = finishBitmap(result);

        return result != null ? new BitmapResource(result) : null;
    }


    /**
     * Works with any stream type. A stream without mark support is wrapped in an 8 KB pooled
     * buffered stream, marked with an 8 MB limit, bounds-decoded, reset, and then decoded again
     * with the sample size. If the reset fails, it returns null.
     */
    private static Bitmap decodeMarkedStream(InputStream stream, int requestWidth, int requestHeight, BitmapPool bitmapPool) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTempStorage = decodeBuffer.get();

        if (!stream.markSupported()) {
            stream = new PooledBufferedInputStream(stream, 8 * 1024, ImageLoader.bytePool);
        }
        // The mark must be set before the bounds pass so reset can rewind to the image start for
        // the full decode.
        stream.mark(8 * 1024 * 1024);
        BitmapFactory.decodeStream(stream, null, options);

        try {
            stream.reset();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        options.inSampleSize = computeSampleSize(options, requestWidth, requestHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = ImageLoader.getBitmapConfig();

        return BitmapFactory.decodeStream(stream, null, options);
    }

    /**
     * Applied only on the pre-21 paths. inMutable is set only on Honeycomb and newer.
     */
    private static void setDecodeFlags(BitmapFactory.Options options) {
        options.inDither = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
    }

    /**
     * Unless the device is flagged to skip it, pins the bitmap and registers it with
     * BitmapTracker. Any exception recycles the bitmap and returns null.
     */
    private static Bitmap finishBitmap(Bitmap result) {
        if (!DeviceUtil.skipBitmapPin()) {
            try {
                Bitmaps.pin(result);
                BitmapTracker.getInstance().add(result);
            } catch (Exception ex) {
                result.recycle();
                result = null;
            }
        }
        return result;
    }


    /**
     * Asks the pool for a bitmap of the sampled size in the preferred config. For example, a
     * 1000x800 source at sample 2 asks for 500x400. A hit becomes inBitmap; on a miss
     * BitmapFactory allocates a new one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void reuseBitmap(BitmapFactory.Options options, BitmapPool bitmapPool) {
        options.inMutable = true;
        if (bitmapPool != null) {
            Bitmap reusable = bitmapPool.get(options.outWidth / options.inSampleSize, options.outHeight / options.inSampleSize, options.inPreferredConfig);
            if (reusable != null) {
                options.inBitmap = reusable;
                Log.d("ImageCache", "Bitmap image reuse!");
            } else {
                Log.d("ImageCache", "Bitmap image new!");
            }
        }
    }

    /**
     * A requested width or height of 0 turns sampling off. Otherwise the sample doubles while half
     * of each source dimension, divided by it, still exceeds the request. Example: a 1000x800
     * source with a 200x200 request gives halves of 500x400. At 1, 500>200 and 400>200, so it
     * becomes 2; at 2, 400/2=200 is not above 200, so 2 is returned and the decode is 500x400.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int hopeWidth, int hopeHeight) {
        if (hopeWidth == 0 || hopeHeight == 0) return 1;
        //原始
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;

        int sampleSize = 1;

        // Images that already fit within the request keep sample 1.
        if (outHeight > hopeHeight || outWidth > hopeWidth) {
            final int halfHeight = outHeight / 2;
            final int halfWidth = outWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) > hopeHeight
                    && (halfWidth / sampleSize) > hopeWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Runs the bounds-only decode for the two supported stream types and records which source it
     * used, so the full decode can reuse the same descriptor or bytes.
     */
    private static class BoundsReader {
        private InputStream stream;
        private BitmapFactory.Options options;
        private FileDescriptor descriptor;
        private byte[] bytes;

        public BoundsReader(InputStream stream, BitmapFactory.Options options) {
            this.stream = stream;
            this.options = options;
        }

        public FileDescriptor getFileDescriptor() {
            return descriptor;
        }

        public byte[] getBytes() {
            return bytes;
        }

        //本地图片为FileInputStream,所以根据每个转换
        public BoundsReader readBounds() throws IOException {
            // Clears both fields so a repeated call reports only the current source.
            descriptor = null;
            bytes = null;
            if (stream instanceof FileInputStream) {
                descriptor = ((FileInputStream) stream).getFD();
                if (descriptor == null) throw new IOException("getFD return null");
                BitmapFactory.decodeFileDescriptor(descriptor, null, options);
            } else if (stream instanceof BytesInputStream) {
                bytes = ((BytesInputStream) stream).getBytes();
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } else {
                // Streams of any other type are rejected, and decodeByApi turns that rejection
                // into null.
                throw new IllegalArgumentException("cannot support " + stream.getClass () + " now");
            }
            return this;
        }
    }
}
