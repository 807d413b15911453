package com.taltevel.common.imagecache.resource;

import com.taltevel.common.imagecache.ByteArrayPool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream whose buffer is borrowed from pool and given back on close.
 */
public class PooledBufferedInputStream extends BufferedInputStream {
    private final ByteArrayPool pool;

    public PooledBufferedInputStream(InputStream in, int size, ByteArrayPool pool) {
        super(in, 1);
        buf = pool.get(size);
        this.pool = pool;
    }

    @Override
    public void close() throws IOException {
        byte[] buffer = buf;
        super.close();
        if (buffer != null) {
            pool.put(buffer);
        }
    }
}
