package com.evrovan.ttnews.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.evrovan.weixintopic.read.NewsFragment;
import com.evrovan.weixintopic.read.cache.NewsDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class HomeFeedTest {

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    @Test
    public void feed() throws Exception {
        EntryActivity entry = (EntryActivity) AppRun.launch();
        AppRun.runUntil(() -> page(entry) != null && list(entry).getAdapter().getItemCount() > 3);
        System.out.println("homepage: " + StandInServer.received("/user/homepage"));
        System.out.println("feed: " + StandInServer.received("/user/feed/channel"));
        System.out.println("channels stored: " + ChannelTable.queryAll().size());
        System.out.println("news stored: " + NewsDao.loadNews(ChannelEntity.createRecommend(), "").size());
        System.out.println("items: " + list(entry).getAdapter().getItemCount());
        View decor = entry.getWindow().getDecorView();
        System.out.println("科技 " + AppRun.text(decor, "科技"));
        StandInServer.publish("{\"title\":\"新发布的文章\",\"type\":0,\"link\":\"http://m.portal.example/a/new1.html\",\"pub_source\":\"科技前沿\",\"pub_time\":\"1767200000\",\"read_num\":1,\"comment_num\":0,\"channels\":[1]}");
        entry.findViewById(R.id.tab_home).performClick();
        AppRun.runUntil(() -> AppRun.text(decor, "为您推荐了1条新内容") != null);
        System.out.println("feed: " + StandInServer.received("/user/feed/channel"));
    }

    static NewsFragment page(EntryActivity entry) {
        for (Fragment f : entry.getEntryFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof NewsFragment && ((NewsFragment) f).getChannel().isRecommend() && f.getView() != null) {
                return (NewsFragment) f;
            }
        }
        return null;
    }

    static RecyclerView list(EntryActivity entry) {
        return (RecyclerView) page(entry).getView().findViewById(R.id.lv_news);
    }
}
