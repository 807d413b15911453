/*
 * Builds a title bar in one of several layouts chosen by BarStyle, inflated straight into a
 * caller-supplied container. Clicks on back, close, search and menu are forwarded to a
 * TitleBarCallback. bindData applies a CommonTitleBarBean in one pass, while the public setters
 * update the bean and the matching widget one at a time. The menu button opens a popup list built
 * by the nested MenuComponent, which is created lazily the first time there are menu items.
 */
package com.evrovan.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.base.view.SogouPopupWindow;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.util.List;

/**
 * 通用标题栏
 */
@SuppressLint("InflateParams")
public class CommonTitleBar extends TitleBarComponent<CommonTitleBarBean, Object> {
	public enum BarStyle {
		defaulted, lbshome, novelhome, noveldetail, download, skincenter
	}

    private ViewGroup container;
	private TitleBarCallback callback;
	private TextView titleText;
	private ImageView backButton;
	private ImageView closeButton;
	private ImageView searchButton;
	private ImageView searchLeftButton;
	private ImageView menuButton;
	private TextView novelReaderText;
	private MenuComponent menuComponent;
	private BarStyle style;
	
    /**
     * The style, callback and container arrive as params[0], params[1] and params[2], and onInit
     * reads them back in that order. Passing them in a different order breaks the casts there.
     */
    public CommonTitleBar(Context context, BarStyle style, TitleBarCallback callback, ViewGroup container) {
		super(context, style, callback, container);
	}
    
    public void setTitle(String title) {
    	if (data!=null){
    		data.setTitle(title);
    	}
    	titleText.setText(title);
    }
    
    public void setCloseVisible(boolean closeable) {
    	if (data!=null){
    		data.setShowClose(closeable);
    	}
    	this.closeButton.setVisibility(closeable ? View.VISIBLE : View.GONE);
    }
    
    /**
     * A null or empty list is handled the same way: the menu button is hidden and no popup is
     * built.
     */
    public void setMenuItems(List<CommonTitleBarBean.CommonTitleBarMenuBean> menuBeans) {
    	if (data!=null){
    		data.setMenuBeans(menuBeans);
    	}
    	if (menuBeans != null && menuBeans.size() > 0) {
    		if (menuComponent==null) {
    			menuComponent = new MenuComponent();
    		}
    		menuComponent.setData(menuBeans);
    		menuButton.setVisibility(View.VISIBLE);
    	}else {
    		hideMenuAndAlignSearch();
    	}
    }
    
	/**
	 * The search button is moved to the right edge only in the defaulted style, and only when its
	 * layout params are RelativeLayout params. Other styles just lose the menu button.
	 */
	private void hideMenuAndAlignSearch() {
		menuButton.setVisibility(View.GONE);
		// if no menu items, align search button to the right side
		if (style == BarStyle.defaulted) {
			ViewGroup.LayoutParams params = searchButton.getLayoutParams();
			if (params instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) params;
				rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}
	}


	@Override
	public void hide() {
		if (data!=null){
			data.setVisible(false);
		}
		super.hide();
	}
	
	@Override
	public void show() {
		if (data!=null){
			data.setVisible(true);
		}
		super.show();
	}

	@Override
	protected void onInit() {
		// This runs inside the super constructor, before createView, so style must be set here for
		// the switch in createView to work.
		this.style = (BarStyle)this.params[0];
		this.callback = (TitleBarCallback)this.params[1];
        this.container = (ViewGroup) this.params[2];
	}

	@Override
	protected View createView() {
		// inflate with a non-null root attaches the layout and returns the root. So view is the
		// container itself, the lookups below search the whole container, and hide and show toggle
		// the container. The default branch serves the defaulted style.
		switch (style) {
		case novelhome:
			view = LayoutInflater.from(context).inflate(R.layout.common_titlebar_novel_home, this.container);
			break;
		case lbshome:
			view = LayoutInflater.from(context).inflate(R.layout.common_titlebar_lbs_home, this.container);
			break;
		case download:
			view = LayoutInflater.from(context).inflate(R.layout.common_titlebar_appdownload, this.container);
			break;
		case noveldetail:
			view = LayoutInflater.from(context).inflate(R.layout.common_titlebar_novel_detail, this.container);
			novelReaderText = (TextView) view.findViewById(R.id.tv_goto_novel_reader);
			break;
		case skincenter:
			view = LayoutInflater.from(context).inflate(R.layout.common_titlebar_skincenter, this.container);
			break;
		default: // standard style
			view = LayoutInflater.from(context).inflate(R.layout.common_titlebar_default, this.container);
		}

		// Each layout must contain all of these view ids, because every lookup is used immediately
		// without a null check.
		backButton = (ImageView) view.findViewById(R.id.iv_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onBack();
				}
			}
		});

		closeButton = (ImageView) this.view.findViewById(R.id.iv_btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onClose();
				}
			}
		});
		titleText = (TextView) this.view.findViewById(R.id.tv_title);
		searchButton = (ImageView) view.findViewById(R.id.tv_btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onSearch();
				}
			}
		});
		searchLeftButton = (ImageView) view.findViewById(R.id.tv_btn_search_left);
		searchLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onSearch();
				}
			}
		});
		menuButton = (ImageView) view.findViewById(R.id.iv_btn_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is opened before the callback is notified, and only once menu items
				// have created menuComponent.
				if (menuComponent!=null) {
					menuComponent.show();
				}
				if (callback != null) {
					callback.onOpenMenu();
				}
			}
		});
		return view;
	}

	@Override
	protected void bindData() {
		titleText.setText(data.getTitle());
		backButton.setVisibility(data.isShowBack() ? View.VISIBLE : View.GONE);
		closeButton.setVisibility(data.isShowClose() ? View.VISIBLE : View.GONE);
		searchButton.setVisibility(data.isShowSearch() ? View.VISIBLE : View.GONE);
		searchLeftButton.setVisibility(data.isShowSearchLeft() ? View.VISIBLE : View.GONE);

		// This repeats the menu logic in setMenuItems so that a freshly bound bean and a later
		// setter call produce the same layout.
		if (data.getMenuBeans() != null && data.getMenuBeans().size() > 0) {
			if (menuComponent==null) {
				menuComponent = new MenuComponent();
			}
			menuComponent.setData(data.getMenuBeans());
            menuButton.setVisibility(View.VISIBLE);
        } else {
            hideMenuAndAlignSearch();
        }
	}
    /**
     * Created with no arguments, so it takes the application context through BaseComponent's
     * fallback and has no params. Its data is the list of menu beans.
     */
    public class MenuComponent extends TitleBarComponent.ComponentBase<List<CommonTitleBarBean.CommonTitleBarMenuBean>, Object> {
		private PopupWindow popupWindow;
        private LinearLayout menuContainer;
        private ImageView popImage;

		@Override
		protected View createView() {
			// The layout is inflated with a null root, so view is the popup's own content.
			// initPopup wraps it in the window.
			view = LayoutInflater.from(context).inflate(R.layout.popup_titlebar_menu, null);
			menuContainer = (LinearLayout) view.findViewById(R.id.ll_menu_container);
            popImage = (ImageView) view.findViewById(R.id.read_pop_raw);
			initPopup();
			return view;
		}

		@Override
		protected void bindData() {
			// Clearing first means each setData replaces the menu items instead of adding to them.
			menuContainer.removeAllViews();
			// index marks the first drawn item, which gets press feedback linked to the arrow
			// image and no divider. Every later item is preceded by a 0.6dp divider, so items A,
			// B, C become A, divider, B, divider, C.
			int index = 1;
			for (final CommonTitleBarBean.CommonTitleBarMenuBean menuBean : data) {
				// Null entries are skipped without resetting index, so they never produce a stray
				// divider.
				if (menuBean==null) {
					continue;
				}
				LinearLayout item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_titlebar_menu, null);
				TextView text = (TextView) item.findViewById(R.id.tv_menu);
				text.setText(menuBean.getName());
				
				RecyclingImageView icon = (RecyclingImageView) item.findViewById(R.id.iv_menu);
				// Icon choice: if the placeholder resource exists, load the URL with that
				// placeholder. If not, load the URL alone when it is non-empty. Otherwise use the
				// local icon if it exists, and leave the icon blank when nothing resolves.
				try {
					context.getResources().getDrawable(menuBean.getPlaceholderRes());//如果drawable不存在，这里会抛出异常
					ImageLoader.load(menuBean.getIconUrl()).placeholder(menuBean.getPlaceholderRes()).into(icon);
				} catch (Resources.NotFoundException e) {
					if (!TextUtils.isEmpty(menuBean.getIconUrl())) {
						ImageLoader.load(menuBean.getIconUrl()).into(icon);
					} else {
						try {
							context.getResources().getDrawable(menuBean.getLocalIconRes());
							icon.setImageResource(menuBean.getLocalIconRes());
						} catch (Resources.NotFoundException e1) {
						}
					}
				}
				
				// Every item gets the same fixed height from the dimension resource and the full
				// width of the container.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.titlebar_menu_item_height));
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback!=null) {
							callback.onMenuItemClick(menuBean.getAction());
						}
						// The popup is dismissed after the callback, whether or not a callback was
						// set.
						popupWindow.dismiss();
					}
				});
				//添加分割线
				if(index == 1){
					ViewUtils.setPressedOnTouch(item, new View[]{item, popImage});
					index = 0;
				}else{
                    View view = new View(context);
                    view.setBackgroundResource(R.drawable.home_menu_divider);
                    LinearLayout.LayoutParams viewparams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(0.6f));
                    view.setLayoutParams(viewparams);
                    menuContainer.addView(view, viewparams);
                }
				menuContainer.addView(item, params);
			}
		}
		
		/**
		 * The x offset lines up the popup's right edge with the bar's right edge. For a bar 1080
		 * wide and a popup measured at 400, the offset is 680.
		 */
		public void show() {
			popupWindow.showAsDropDown(CommonTitleBar.this.view, 
					CommonTitleBar.this.view.getWidth() - this.view.getMeasuredWidth(), 0);
	
		}

		private void initPopup() {
			if (popupWindow==null) {
				popupWindow = new SogouPopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				// The window is given a background drawable so that, with outside touches enabled,
				// tapping outside the popup can dismiss it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setTouchable(true);
				popupWindow.setFocusable(false);
				popupWindow.setOutsideTouchable(true);
			}
		}
    }
}
