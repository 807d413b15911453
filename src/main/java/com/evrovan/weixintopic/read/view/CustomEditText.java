package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * <b>功能描述 : 可监听返回键的EditText  <br></b>
 */
public class CustomEditText extends EditText {

    private OnBackKeyPressedListener mOnBackKeyPressedListener;

    /**
     * 功能描述 : 创建CustomEditText的新实例 <br>
     * @param context Context
     */
    public CustomEditText(Context context) {
        super(context);
    }

    /**
     * 功能描述 : 创建CustomEditText的新实例 <br>
     * @param context Context
     * @param attrs AttributeSet
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 功能描述 : 创建CustomEditText的新实例 <br>
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 功能描述 : setOnBackKeyPressedListener <br>
     * @param listener OnBackKeyPressedListener
     */
    public void setOnBackKeyPressedListener(OnBackKeyPressedListener listener) {
        mOnBackKeyPressedListener = listener;
    }

    /**
     * 功能描述 : dispatchKeyEventPreIme <br>
     * @param event KeyEvent
     * @return boolean
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mOnBackKeyPressedListener != null && mOnBackKeyPressedListener.onBackKeyPressed()) {
                // Returning true consumes the key. Otherwise the default handling runs.
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * 回退按钮监听事件接口
     */
    public interface OnBackKeyPressedListener {

        /**
         * 功能描述 : onBackKeyPressed <br>
         * @return boolean
         */
        boolean onBackKeyPressed();
    }
}
