/*
 * Carries an ImageLoadError out of the loading code. The message is the constant's name, for
 * example "DecodeFail".
 */
package com.taltevel.common.imagecache;

public class ImageLoadException extends Exception {
    private final ImageLoadError error;

    public ImageLoadException(ImageLoadError error) {
        super(error.name());
        this.error = error;
    }

    public ImageLoadError getError() {
        return error;
    }
}
