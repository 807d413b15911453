package com.taltevel.common.imagecache.resource;

import java.io.ByteArrayInputStream;

/**
 * A byte array stream whose whole array BitmapDecoder can decode directly.
 */
public class BytesInputStream extends ByteArrayInputStream {
    public BytesInputStream(byte[] bytes) {
        super(bytes);
    }

    public byte[] getBytes() {
        return buf;
    }
}
