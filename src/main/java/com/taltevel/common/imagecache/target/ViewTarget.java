/*
 * A target that can also expose the view it is bound to, which may be null.
 */
package com.taltevel.common.imagecache.target;

import android.support.annotation.Nullable;
import android.view.View;

public interface ViewTarget extends Target {

    @Nullable
    View getView();
}
