package com.taltevel.common.imagecache;

import android.content.res.Resources;

import com.evrovan.app.SogouApplication;

public class ImageCacheManager {
    private static final ImageCacheManager instance = new ImageCacheManager();

    public static ImageCacheManager getInstance() {
        return instance;
    }

    /**
     * The app's resources, for placeholders and drawables made off any view.
     */
    public Resources getResources() {
        return SogouApplication.getInstance().getResources();
    }
}
