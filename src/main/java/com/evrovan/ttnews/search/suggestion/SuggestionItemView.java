/*
 * Suggestion item that builds its own row view, showing everything after the first match of the
 * keyword in bold. A tap on the row reports the item and its 1-based position, and the arrow
 * button passes the trimmed text to the listener. The view is built once and cached, so later
 * changes to text or keyword do not reach a row that already exists.
 */
package com.evrovan.ttnews.search.suggestion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.search.suggestion.item.NormalSuggestionItem;

public class SuggestionItemView extends NormalSuggestionItem {
	
	/**
	 * Stays -1 until the row is clicked. After that it holds the row's 1-based index in its
	 * parent, or 0 when the row is detached.
	 */
	public int position = -1; 
	private long timestamp;

	private View rootView;

	private View contentView; 
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View createView(final Context context) {
		if (rootView == null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.suggestion_item_normal, null, false);
			TextView title = (TextView) rootView.findViewById(R.id.suggestion_title);
			ImageButton upButton = (ImageButton) rootView.findViewById(R.id.suggestion_up_button);
			contentView = rootView.findViewById(R.id.suggestion_item_content);
			String fullText = getText().toString().trim();
			SpannableStringBuilder styledText = new SpannableStringBuilder(fullText);
			if (!TextUtils.isEmpty(getKeyword())){
				// Example: text "weather today" with keyword "weather" gives start 0, which moves
				// to 7, so " today" (7 to 13) is bold; with no match the text stays plain.
				int start = fullText.indexOf(getKeyword());
				if (start > -1){
					// 关键词之后的部分加粗显示
					start = start + getKeyword().length();
					int end = fullText.length();
					styledText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			title.setText(styledText);
			title.setTextColor(context.getResources().getColorStateList(R.color.text_333333));

			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is recomputed on each click so it reflects the row's current
					// place in its parent.
					position = getIndexInParent();
					if (getListener() != null) {
						getListener().onSuggestionItemClicked(SuggestionItemView.this);
					}
					LogUploader.sendLog("7", "2");
					PingBackProviders.getPingBackSender().send(rootView.getContext(), getText().trim(), position);
				}
			});
			
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getListener() != null) {
						getListener().onSuggestionUpArrowClicked(getText().toString().trim());
					}
				}
			}); 
		}
		return rootView;
	}
	
    /**
     * Adds 1 to indexOfChild: a row at child index 2 reports 3, and a row with no ViewGroup parent
     * reports 0.
     */
    private int getIndexInParent() {
        int index = 0;
        View view = rootView;
        if (view != null) {
            ViewParent parent = view.getParent();
            ViewGroup parentGroup = null;
            if (parent != null) {
                if (parent instanceof ViewGroup) {
                    parentGroup = (ViewGroup) parent;
                    index = parentGroup.indexOfChild(view) + 1;
                }
            }
        }
        return index;
    }

}
