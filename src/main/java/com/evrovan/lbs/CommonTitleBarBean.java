/*
 * Holds the title bar's state (five show flags, the title, the query and the menu rows) and
 * carries it across a Parcel. writeToParcel and CREATOR must keep the same order: the flags as one
 * five-entry array in constructor order, then the title, the query and the menu list. The rows are
 * written and read the same way by their own CREATOR. The query and a row's nickname have no
 * constructor parameter, so each creator sets them after building the object.
 */
package com.evrovan.lbs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

/**
 * What a CommonTitleBar (or the search bar) shows: the buttons, the title, the query, the menu.
 */
public class CommonTitleBarBean extends TitleBarBean<CommonTitleBarBean.CommonTitleBarMenuBean> {

    /**
     * Actions are parceled by constant name and restored with valueOf, so renaming a constant
     * makes reading a parcel written under the old name throw.
     */
    public enum MenuAction {
        me, homepage, refresh, share
    }

    private boolean showBack;
    private boolean visible;
    private boolean showClose;
    private boolean showSearch;
    private boolean showSearchLeft;
    private String title;
    private String query;

    /**
     * The menu list is stored as passed, so later changes to it show in this bean.
     */
    public CommonTitleBarBean(boolean showBack, boolean visible, boolean showClose, boolean showSearch,
                              boolean showSearchLeft, String title, List<CommonTitleBarMenuBean> menuBeans) {
        this.showBack = showBack;
        this.visible = visible;
        this.showClose = showClose;
        this.showSearch = showSearch;
        this.showSearchLeft = showSearchLeft;
        this.title = title;
        this.menuBeans = menuBeans;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isShowBack() {
        return showBack;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public boolean isShowSearch() {
        return showSearch;
    }

    public boolean isShowSearchLeft() {
        return showSearchLeft;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the constructor's parameters, because createFromParcel passes the
        // array entries to it by index.
        dest.writeBooleanArray(new boolean[]{showBack, visible, showClose, showSearch, showSearchLeft});
        dest.writeString(title);
        dest.writeString(query);
        dest.writeTypedList(menuBeans);
    }

    public static final Parcelable.Creator<CommonTitleBarBean> CREATOR = new Parcelable.Creator<CommonTitleBarBean>() {
        @Override
        public CommonTitleBarBean createFromParcel(Parcel in) {
            // The array has five entries to match the written one, because readBooleanArray needs
            // the lengths to agree.
            boolean[] b = new boolean[5];
            in.readBooleanArray(b);
            String title = in.readString();
            String query = in.readString();
            CommonTitleBarBean bean = new CommonTitleBarBean(b[0], b[1], b[2], b[3], b[4], title,
                    in.createTypedArrayList(CommonTitleBarMenuBean.CREATOR));
            // Set directly because the constructor has no query parameter.
            bean.query = query;
            return bean;
        }

        @Override
        public CommonTitleBarBean[] newArray(int size) {
            return new CommonTitleBarBean[size];
        }
    };

    /**
     * One menu row. With an icon URL, the resource is the placeholder while it loads; without,
     * it is the local icon. Once a nickname is set, the row shows it instead of its name.
     */
    public static class CommonTitleBarMenuBean extends TitleBarBean.TitleBarMenuBean {
        private final String name;
        private final String iconUrl;
        private final int placeholderRes;
        private final int localIconRes;
        private final MenuAction action;
        private String nickname;

        /**
         * In both constructors 0 marks the unused resource. A network row gets localIconRes 0, and
         * a local row gets placeholderRes 0 and a null iconUrl.
         */
        public CommonTitleBarMenuBean(String name, int placeholderRes, String iconUrl, MenuAction action) {
            this(name, placeholderRes, 0, iconUrl, action);
        }

        public CommonTitleBarMenuBean(String name, int localIconRes, MenuAction action) {
            this(name, 0, localIconRes, null, action);
        }

        private CommonTitleBarMenuBean(String name, int placeholderRes, int localIconRes, String iconUrl,
                                       MenuAction action) {
            this.name = name;
            this.placeholderRes = placeholderRes;
            this.localIconRes = localIconRes;
            this.iconUrl = iconUrl;
            this.action = action;
        }

        public String getName() {
            // A null or empty nickname falls back to the name: name "Me" with nickname "" gives
            // "Me", and with "Guest" gives "Guest".
            return TextUtils.isEmpty(nickname) ? name : nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public int getPlaceholderRes() {
            return placeholderRes;
        }

        public int getLocalIconRes() {
            return localIconRes;
        }

        public MenuAction getAction() {
            return action;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(placeholderRes);
            dest.writeInt(localIconRes);
            dest.writeString(iconUrl);
            // action must not be null here, since name() is called on it.
            dest.writeString(action.name());
            dest.writeString(nickname);
        }

        public static final Parcelable.Creator<CommonTitleBarMenuBean> CREATOR = new Parcelable.Creator<CommonTitleBarMenuBean>() {
            @Override
            public CommonTitleBarMenuBean createFromParcel(Parcel in) {
                // The arguments follow the private constructor's order (placeholder, then local
                // icon, then URL), which matches the write order.
                CommonTitleBarMenuBean bean = new CommonTitleBarMenuBean(in.readString(), in.readInt(),
                        in.readInt(), in.readString(), MenuAction.valueOf(in.readString()));
                // The nickname was written last, so it is read last and set after construction.
                bean.nickname = in.readString();
                return bean;
            }

            @Override
            public CommonTitleBarMenuBean[] newArray(int size) {
                return new CommonTitleBarMenuBean[size];
            }
        };
    }
}
