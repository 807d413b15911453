/*
 * Builds the row view for the clear entry of the suggestion list and passes clicks on it to the
 * item's listener. The row is inflated once and cached. Later calls return the same view, so its
 * click wiring is fixed at first creation.
 */
package com.evrovan.ttnews.search.suggestion.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrovan.ttnews.R;

public class ClearSuggestionItem extends SuggestionItem {

    private TextView title;
    private View view;
    private View contentView;
    private Context context;
    private boolean clickable;

    public ClearSuggestionItem(boolean clickable) {
        super(SuggestionItem.TYPE_CLEAR);
        this.clickable = clickable;
    }

    @Override
    @SuppressLint("InflateParams")
    public View createView(Context _context) {
        context = _context;
        // Only the first call inflates and wires the row. The context is still replaced on every
        // call, and applyClickable reads that field.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.suggestion_item_clear, null, false);
            title = (TextView) view.findViewById(R.id.suggestion_title);
            contentView = view.findViewById(R.id.suggestion_item_content);

            applyClickable(clickable);

            // The listener is attached only if the item was clickable at first creation. Enabling
            // it later through applyClickable changes clickability and color but adds no listener.
            if (clickable) {
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getListener() != null) {
                            // Resets the type before notifying, since setType may have changed it.
                            setType(SuggestionItem.TYPE_CLEAR);
                            getListener().onSuggestionItemClicked(ClearSuggestionItem.this);
                        }
                    }
                });
            }
        }
        return view;
    }

    /**
     * createView must have run first, because contentView, title and context are only set there.
     */
    public void applyClickable(boolean clickable) {
        contentView.setClickable(clickable);
        if (clickable) {
            title.setTextColor(context.getResources().getColorStateList(R.color.suggestion_title_font_color));
        } else {
            title.setTextColor(context.getResources().getColorStateList(R.color.suggestion_more_font_color));
        }
    }
}
