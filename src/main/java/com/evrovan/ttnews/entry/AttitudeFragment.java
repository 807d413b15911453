/*
 * Fragment that only inflates the attitude_fragment layout without a parent view and keeps the
 * root view in mainView, with no further logic or state.
 */
package com.evrovan.ttnews.entry;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.base.BaseFragment;
import com.evrovan.ttnews.R;

public class AttitudeFragment extends BaseFragment {

    private View mainView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.attitude_fragment, null);

        return mainView;
    }
}
