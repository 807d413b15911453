/*
 * Base fragment that reports page start and end on resume and pause, tracks whether it is in
 * front, and offers host-activity proxies that do nothing when detached. Its
 * startActivityForResult writes an index path locating this fragment through nested fragment
 * managers into the intent, which BaseActivity later follows to deliver the result back here.
 */
package com.evrovan.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.log.UiThreadRunner;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    /**
     * Shared intent key read and written by BaseActivity for the index path.
     */
    public static final String KEY_INDEX_ARRAY = "fragment_index_array";
    /**
     * Log控制
     */
    public static final boolean SHOW_LIFE_CYCLE = true;
    public static final String TAG = "pageTag";

    /**
     * True between onResume and onPause.
     */
    private boolean mIsInFront;

    public boolean isInFront() {
        return mIsInFront;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView");
        // Returns no view; subclasses override to supply one, and findViewById returns null until
        // a view exists.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log("onDetach");
    }

    private void log(String message) {
    }


    @Override
    public void onResume() {
        super.onResume();
        // The start-side stats are wrapped in a Runnable for UiThreadRunner, while onPause sends
        // the end-side stats directly.
        UiThreadRunner.runOnFragmentUi(this, new Runnable() {
            @Override
            public void run() {
                if (isOpenSogouMTA()) {
                    UmengStats.onPageStart(getFragName());
                }

                LogUploader.sendLog("1000", "0#" + getFragName());
            }
        });
        mIsInFront = true;
        log("onResume");
    }

    private String getFragName(){
        return this.getClass().getName();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isOpenSogouMTA()) {
            UmengStats.onPageEnd(getFragName());
        }

        LogUploader.sendLog("1000", "1#" + getFragName());
        mIsInFront = false;
        log("onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    /**
     * Subclasses return false to skip the page start and end calls.
     */
    public boolean isOpenSogouMTA() {
        return true;
    }

    /**
     * 调用此接口，请确认BaseFragment的parent都是BaseFragment。
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() instanceof BaseActivity) {
            // getIndexArray runs before the launch, so a non-BaseFragment ancestor throws and
            // nothing is started.
            int[] indexArray = getIndexArray();
            intent.putExtra(KEY_INDEX_ARRAY, indexArray);
            super.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
            return;
        }
    }

    // 当前Fragment在数组的最后一位，依次向上。
    private int[] getIndexArray(){
        // For example, if this is child 2 of B, B is child 0 of A and A is fragment 1 in the
        // activity, the loop collects [2,0] and the result is [1,0,2].
        List<Integer> indexArray = new ArrayList<>();
        Fragment child = BaseFragment.this;
        for (Fragment parent = child.getParentFragment(); parent != null;) {
            if (parent instanceof BaseFragment) {
                // indexOf gives -1 when the child is not found, which BaseActivity's lookup treats
                // as a miss.
                int index = parent.getChildFragmentManager().getFragments().indexOf(child);
                indexArray.add(index);
                child = parent;
                parent = parent.getParentFragment();
            } else {
                throw new IllegalStateException("BaseFragment的parent不是BaseFragment，不能使用startActivityForResult");
            }
        }
        int[] result = new int[indexArray.size() + 1];
        for (int i = 0, length = indexArray.size(); i < length; i++) {
            result[i + 1] = indexArray.get(length - i - 1);
        }
        // The outermost ancestor's position in the activity's own manager goes first.
        result[0] = getActivity().getSupportFragmentManager().getFragments().indexOf(child);
        return result;
    }

    public Intent getIntent(){
        return getActivity() != null ? getActivity().getIntent() : null;
    }

    public View findViewById(int id){
        return getView() != null ? getView().findViewById(id) : null;
    }

    public void sendBroadcast(Intent intent){
        if(getActivity() != null){
            getActivity().sendBroadcast(intent);
        }
    }

    protected void saveFragmentIndexToIntent(Intent intent){
        if(getActivity() != null){
            FragmentActivity activity = getActivity();
            if(activity instanceof BaseActivity){
                ((BaseActivity)activity).saveFragmentIndexToIntent(intent);
            }
        }
    }

    /**
     * Final, and a no-op when detached; the other proxies below also return null or do nothing
     * without an activity.
     */
    public final void setResult(int resultCode, Intent data) {
        if(getActivity() != null){
            getActivity().setResult(resultCode, data);
        }
    }

    public void finish(){
        if(getActivity() != null){
            getActivity().finish();
        }
    }

}
