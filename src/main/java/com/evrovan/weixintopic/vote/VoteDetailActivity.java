/*
 * Shows the vote detail screen: after the parent's onCreate it sets activity_vote_detail as its
 * content view, with no further logic here.
 */
package com.evrovan.weixintopic.vote;

import android.os.Bundle;

import com.evrovan.base.view.swipeback.SwipeBackActivity;
import com.evrovan.ttnews.R;

/*
 * 投票详情页
 */
public class VoteDetailActivity extends SwipeBackActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_detail);
    }
}
