package com.taltevel.common.imagecache.transform;

/**
 * How a loaded image is shown; the default adds no fade, ratio, background color or corner radius.
 */
public class ImageOptions extends DrawableTransformer {
    private static final ImageOptions DEFAULT = new ImageOptions();

    private ImageOptions() {
        super(false, 0f, 0, 0f);
    }

    public static ImageOptions create() {
        return new ImageOptions();
    }

    public static ImageOptions getDefault() {
        return DEFAULT;
    }
}
