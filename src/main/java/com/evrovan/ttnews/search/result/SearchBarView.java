/*
 * Title-bar component for the search page that inflates the bar layout and wires its back,
 * refresh, edit-field and clear controls to a SearchBarListener. It also mirrors visibility and
 * query text into the bound CommonTitleBarBean. Each tap only forwards to the listener, and only
 * when one was given.
 */
package com.evrovan.ttnews.search.result;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrovan.lbs.CommonTitleBarBean;
import com.evrovan.lbs.TitleBarComponent;
import com.evrovan.ttnews.R;

@SuppressLint("InflateParams")
public class SearchBarView extends TitleBarComponent<CommonTitleBarBean, Object> {
	private ViewGroup container;
	private SearchBarMode mode;
	private SearchBarListener listener;
	private ImageButton backButton;
	private TextView searchButton;
	private EditText editText;
	private ImageButton clearButton;  
	
	@Override
	protected void onInit() {
		// The casts assume params holds the mode, listener and container at indexes 0 to 2, the
		// same order passed to super in the constructor.
		mode = (SearchBarMode)params[0];
		listener = (SearchBarListener)params[1];
		container = (ViewGroup)params[2];
	}
	
	public SearchBarView(Context context, SearchBarMode mode, SearchBarListener listener, ViewGroup titleBarView) {
		super(context, mode, listener, titleBarView);
	}

	@Override
	public void hide() {
		// The bean's visible flag is set before the superclass hides the view; show() does the
		// same with true.
		if (data != null) {
			data.setVisible(false);
		}
		super.hide();
	}

	@Override
	public void show() {
		if (data != null) {
			data.setVisible(true);
		}
		super.show();
	}

	@Override
	protected View createView() {
		// Inflating with a non-null root attaches the layout to container and returns container,
		// so view and the lookups below refer to the container.
		view = LayoutInflater.from(context).inflate(R.layout.layout_sogousearch_searchbar, container);
		backButton = (ImageButton) view.findViewById(R.id.btn_search_titlebar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					listener.onBack();
				}
			}
		});
		searchButton = (TextView) view.findViewById(R.id.btn_search_titlebar_search);
		searchButton.setText(R.string.refresh);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					listener.onResearch();
				}
			}
		});
		
		editText = (EditText) view.findViewById(R.id.edit_search_titlebar);
		// A click on the edit field, not a change of its text, is what calls onTextChanged.
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					listener.onTextChanged();
				}
			}
		});

		clearButton = (ImageButton) view.findViewById(R.id.btn_search_titlebar_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					listener.onClearText();
				}
			}
		});
		
		return view;
	}

	@Override
	protected void bindData() {

	}
	
	/**
	 * editText is assigned in createView, so this must run after the view has been created.
	 */
	public void setQuery(String text){
		if (data != null) {
			data.setQuery(text);
		}
		editText.setText(text);
	}
	
	public enum SearchBarMode{
		search,
	}
	
}
