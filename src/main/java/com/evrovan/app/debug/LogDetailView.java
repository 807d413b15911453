/*
 * Shows a block of log text and hands that text to a listener when its create-log button is
 * tapped. The constructor inflates the layout and wires its buttons before adding it as the only
 * child. setLogText stores the text that a later create-log tap passes on, and the back button
 * hides the panel without clearing anything.
 */
package com.evrovan.app.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.ttnews.R;

/**
 * 显示日志内容的view，可以选择生成日志
 */
public class LogDetailView extends RelativeLayout {

    private View layoutView;
    private TextView tvTitle;
    private TextView tvLogDetail;
    /*** 创建日志的按钮  */
    private TextView tvCreateLog;

    private CreateLogListener createLogListener;

    private String mLog;

    public interface CreateLogListener {
        void onCreateLog(String log);
    }


    public CreateLogListener getCreateLogListener() {
        return createLogListener;
    }

    public void setCreateLogListener(CreateLogListener createLogListener) {
        this.createLogListener = createLogListener;
    }

    public LogDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root layout parameters are dropped, and addView
        // then gives it default ones.
        layoutView = inflater.inflate(R.layout.fragment_log, null);
        initView();
        this.addView(layoutView);
    }

    private void initView() {
        tvTitle = (TextView) layoutView.findViewById(R.id.title_tv);
        tvTitle.setText(R.string.log_detail);
        tvLogDetail = (TextView) layoutView.findViewById(R.id.tv_full_screen);
        layoutView.findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogDetailView.this.setVisibility(View.GONE);
            }
        });
        tvCreateLog = (TextView) layoutView.findViewById(R.id.tv_create_log);
        tvCreateLog.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing. Before setLogText is called mLog is
                // null, and that null is what the listener receives.
                if (createLogListener != null) {
                    createLogListener.onCreateLog(mLog);
                }
            }
        });
    }

    public void setLogText(String log) {
        // log must not be null, because the String copy constructor dereferences it.
        mLog = new String(log);
        tvLogDetail.setText(mLog);
    }
}
