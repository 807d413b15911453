// Stand-in for BaseShareObject of the passport SDK: what a share hands to the platform's app.
package com.evrovan.passportsdk.share.entity;

import android.app.Activity;
import android.graphics.Bitmap;

public class BaseShareObject {
    public Activity activity;
    public String text;
    public Bitmap imageBmp;
}
