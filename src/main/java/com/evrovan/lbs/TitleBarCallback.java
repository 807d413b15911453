/*
 * Title bar events; CommonTitleBar calls each method from a click listener.
 */
package com.evrovan.lbs;

/**
 * 标题栏回调
 */
public interface TitleBarCallback {
	void onBack();
	void onClose();
	void onMenuItemClick(CommonTitleBarBean.MenuAction action);
	void onOpenMenu();
	void onSearch();
}
