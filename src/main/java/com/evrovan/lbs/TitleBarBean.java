/*
 * Abstract parcelable base for title bar data, holding a list of menu items whose type must extend
 * the nested parcelable menu bean; both classes report no special parcel contents.
 */
package com.evrovan.lbs;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * TitleBar 实体类
 */
public abstract class TitleBarBean<B extends TitleBarBean.TitleBarMenuBean> implements Parcelable {

    protected List<B> menuBeans = new ArrayList<>();

    public List<B> getMenuBeans() {
        return menuBeans;
    }

    public void setMenuBeans(List<B> menuBeans) {
        this.menuBeans = menuBeans;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static abstract class TitleBarMenuBean implements Parcelable {


        @Override
        public int describeContents() {
            return 0;
        }


    }

}
