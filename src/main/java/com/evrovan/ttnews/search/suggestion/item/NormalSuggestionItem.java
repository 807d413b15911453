/*
 * Turns a suggestion string into a list row that highlights the typed keyword and reports two
 * kinds of click to the listener. fromJson reads the suggestion text from JSON. createView then
 * builds a fresh row on every call, with no caching. A tap on the row content sends the item
 * itself, and a tap on the up button sends only its trimmed text. The emphasized flag picks the
 * title color and must be set before createView to take effect.
 */
package com.evrovan.ttnews.search.suggestion.item;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrovan.ttnews.R;

import org.json.JSONObject;

public class NormalSuggestionItem extends SuggestionItem {

    private boolean emphasized;

    public NormalSuggestionItem() {
        super(SuggestionItem.TYPE_NORMAL);
    }

    /**
     * Returns null for a null object. A missing "sugg" key gives org.json's optString default of
     * an empty string, so the item still exists with empty text.
     */
    public static NormalSuggestionItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        NormalSuggestionItem item = new NormalSuggestionItem();
        item.setText(json.optString("sugg"));

        return item;
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.suggestion_item_normal, null, false);

        TextView title = (TextView) view.findViewById(R.id.suggestion_title);

        ImageButton upButton = (ImageButton) view.findViewById(R.id.suggestion_up_button);

        View contentView = view.findViewById(R.id.suggestion_item_content);

        // Trims first, so the highlight index is computed on the same string that is shown.
        String text = getText().toString().trim();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        if (!TextUtils.isEmpty(getKeyword())) {
            // Only the first, case-sensitive match is colored. For example, text "  apple pie "
            // trims to "apple pie", and keyword "pie" is found at 6, so characters 6 to 9 are
            // colored.
            int index = text.indexOf(getKeyword());
            if (index > -1) {
                spannableStringBuilder.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#ee4035")),
                        index, index + getKeyword().length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                );
            }
        }
        title.setText(spannableStringBuilder);
        // A fixed dark color when emphasized, otherwise the theme's color state list. The keyword
        // span set above stays on top of either.
        if (isEmphasized()) {
            title.setTextColor(Color.parseColor("#333333"));
        } else {
            title.setTextColor(context.getResources().getColorStateList(R.color.generic_text_normal));
        }

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onSuggestionItemClicked(NormalSuggestionItem.this);
                }
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    // Passes the trimmed text rather than the item, so the receiver gets just the
                    // string to reuse.
                    getListener().onSuggestionUpArrowClicked(getText().toString().trim());
                }
            }
        });

        return view;
    }

    public boolean isEmphasized() {
        return emphasized;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }
}
