/*
 * Builds an error page with a refresh button from a layout. It shows or hides the page either by
 * attaching it to a given container or, without one, by toggling its visibility and leaving
 * placement to the caller through getErrorView. The refresh button forwards to the
 * OnRefreshListener when one was given.
 */
package com.evrovan.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrovan.ttnews.R;

public class ErrorPageView{
	
	private View errorView;
	private OnRefreshListener listener;
	private Context context;
	private ViewGroup container;
	
	public ErrorPageView(Context context, ViewGroup container, OnRefreshListener listener) {
		this.context = context;
		this.container= container;
		this.listener = listener;
		this.errorView = createErrorView();
	}

	protected View createErrorView(){
		errorView = LayoutInflater.from(context).inflate(R.layout.custom_error_page, null);
		final Button btn = (Button) errorView.findViewById(R.id.tv_btn_refresh);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onRefresh();
				}
			}
		});
		// Without a container the view starts GONE so the caller can place it hidden; with one it
		// appears only once show adds it.
		if(container != null){
			errorView.setVisibility(View.VISIBLE);
		}else{
			errorView.setVisibility(View.GONE);
		}
		return errorView;
	}
	
	public void hide(){
		if(container != null){
			container.removeView(errorView);
		}else{
			errorView.setVisibility(View.GONE);
		}
	}
	
	public View getErrorView() {
		return errorView;
	}
	
	public void show(){
		if(container != null){
			// A missing page is added as the last, topmost child; a page present but not last is
			// removed and re-added to bring it to the front, and a page already last is left
			// alone.
			int index = container.indexOfChild(errorView);
			if(index < 0){
				container.addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}else if(index >= 0 && index < container.getChildCount()-1){
				container.removeViewAt(index);
				container.addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}else{
			errorView.setVisibility(View.VISIBLE);
		}
	}

	public interface OnRefreshListener{
		void onRefresh();
	}
	
}
