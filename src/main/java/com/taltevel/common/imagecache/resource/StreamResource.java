/*
 * Holds a raw input stream as a resource that always reports size 0. Release closes the stream and
 * only logs a failure to close.
 */
package com.taltevel.common.imagecache.resource;

import java.io.IOException;
import java.io.InputStream;

public class StreamResource implements Resource<InputStream> {
    InputStream stream;

    public StreamResource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public int getSize() {
        return 0;
    }

    public InputStream getStream() {
        return stream;
    }


    @Override
    public void release() {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
