/*
 * Builds a popup menu of icon-and-title rows and shows it at the bottom-right of an anchor view,
 * with a pointer image centred over the anchor. The constructor inflates the layout and creates
 * the popup window once; setMenuItems can then rebuild the rows any number of times before or
 * between calls to showAt. One BottomMenuListener receives item clicks, key events from the row
 * container, and every dismissal. Each dismissal carries a flag telling whether an item click
 * caused it.
 */
package com.evrovan.weixintopic.read;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.base.view.SogouPopupWindow;
import com.evrovan.log.Logger;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;

public class BottomMenuPopup {
    private PopupWindow popupWindow;
    private BottomMenuListener listener;
    private MenuItem[] menuItems;
    private Context context;
    private View contentView;
    private LinearLayout menuContainer;
    private ImageView popRawImage;

    public void setListener(BottomMenuListener listener) {
        this.listener = listener;
    }

    /**
     * 设置要显示的菜单
     *
     */
    public void setMenuItems(MenuItem... menuItems) {
        this.menuItems = menuItems;
        buildMenu();
    }

    public BottomMenuPopup(Context context) {
        this.context = context;
        contentView = createView(this.context);
    }

    protected View createView(Context context) {
        // The layout is inflated with no parent, so the root's own layout attributes are not
        // applied; the popup window later sizes it as wrap-content.
        contentView = LayoutInflater.from(this.context).inflate(R.layout.popup_bottombar_menu, null);
        menuContainer = (LinearLayout) contentView.findViewById(R.id.ll_menu_container);
        popRawImage = (ImageView) contentView.findViewById(R.id.read_pop_raw);
        // Key events reaching the row container go to the listener; with no listener it returns
        // false, so default key handling still runs.
        menuContainer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return listener != null ? listener.onKey(v, keyCode, event) : false;
            }
        });
        // The popup wraps contentView, so it can only be created after the inflation above.
        ensurePopup();
        return contentView;
    }

    private void buildMenu() {
        // Clearing first makes repeated setMenuItems calls replace the rows instead of appending
        // to them.
        menuContainer.removeAllViews();
        int count = menuItems.length;
        for (int i = 0; i < count; i++) {
            final MenuItem item = menuItems[i];
            // Null entries are skipped, but i still counts them, so the first and last checks
            // below use raw array positions. For example, with [A, null], A is at i=0 and is never
            // treated as the last row.
            if (item == null) {
                continue;
            }
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(context)
                                                                 .inflate(R.layout.item_titlebar_menu, null);

            TextView tvMenu = (TextView) itemView.findViewById(R.id.tv_menu);
            ImageView ivMenu = (ImageView) itemView.findViewById(R.id.iv_menu);
            tvMenu.setText(item.getTitle());
            ivMenu.setImageResource(item.getIconRes());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuClicked(item);
                    }
                    // The dismiss listener set in showAt is cleared first, so it does not report
                    // onMenuDismiss(false); the click path reports true itself just below.
                    popupWindow.setOnDismissListener(null);
                    popupWindow.dismiss();
                    if (listener != null) {
                        listener.onMenuDismiss(true);
                    }
                }
            });

            // Only the last row is handed to setPressedOnTouch together with the pointer image.
            if (i == count - 1) {
                ViewUtils.setPressedOnTouch(itemView, new View[]{itemView, popRawImage});
            }
            // A divider goes before every row except the one at index 0. Its height comes from the
            // divider_width dimension.
            if (i != 0) {
                View view = new View(context);
                view.setBackgroundResource(R.drawable.home_menu_divider);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources()
                                                                          .getDimension(R.dimen.divider_width));
                view.setLayoutParams(dividerParams);
                menuContainer.addView(view, dividerParams);
            }
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                   (int) context.getResources()
                                                                                                .getDimension(
                                                                                                        R.dimen
                                                                                                                .titlebar_menu_item_height));
            menuContainer.addView(itemView, params);
        }
    }

    public void showAt(View anchor) {
        int parentWidth = anchor.getWidth();
        // measure(0, 0) passes UNSPECIFIED specs, so the pointer gets its natural width even
        // before the popup has been laid out.
        popRawImage.measure(0, 0);
        int popWidth = popRawImage.getMeasuredWidth();
        Logger.logInfo("douzi", "parentWidth : " + parentWidth);
        Logger.logInfo("douzi", "popWidth : " + popWidth);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) popRawImage.getLayoutParams();
        // The right margin centres the pointer within the anchor's width. For example, a 100px
        // anchor and a 20px pointer give (100 - 20) / 2 = 40px.
        params.setMargins(0, 0, (parentWidth - popWidth) / 2, 0);
        popRawImage.setLayoutParams(params);

        // This listener is set again on every show, because an item click sets it to null before
        // dismissing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onMenuDismiss(false);
                }
            }
        });
        // BOTTOM|RIGHT gravity with a y offset equal to the anchor's height places the popup's
        // bottom edge that far above the bottom of the window.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, 0, anchor.getHeight());
        // The container takes focus so that key events reach its OnKeyListener.
        menuContainer.requestFocus();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    private void ensurePopup() {
        if (popupWindow == null) {
            popupWindow = new SogouPopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A PopupWindow needs a background drawable for outside touches and the back key to
            // dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.update();

            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        }
    }

    /**
     * 菜单项的信息
     */
    public class MenuItem {
        /**
         * id is never read inside this class; listeners can use getId to tell items apart.
         */
        private int id;         // item id
        private int iconRes;    // item icon
        private String title;   // item title

        public MenuItem(int id, int iconRes, String title) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * 菜单的点击事件和菜单消失事件
     */
    public interface BottomMenuListener {

        void onMenuClicked(MenuItem item);

        /**
         * onMenuClick is true when an item click closed the menu. It is false for any other
         * dismissal that happens after showAt.
         */
        void onMenuDismiss(boolean onMenuClick);

        boolean onKey(View v, int keyCode, KeyEvent event);
    }
}
