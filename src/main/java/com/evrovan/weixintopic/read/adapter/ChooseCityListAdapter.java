/*
 * Feeds a ListView of cities grouped by the first letter of each city's pinyin. A letter heading
 * appears above the first city of each group, and a divider above the others. A section is
 * identified by the char code of the uppercased first pinyin letter, and getSectionForPosition and
 * getPositionForSection together decide where headings go. Cities sharing a letter must be
 * adjacent for each group to get exactly one heading.
 */
package com.evrovan.weixintopic.read.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.entity.CityEntity;

import java.util.ArrayList;

/**
 * 选择城市界面的Adapter
 */
@SuppressLint("DefaultLocale")
public class ChooseCityListAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext;
    private ArrayList<CityEntity> mCityLists;

    public ChooseCityListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 设置城市数据
     *
     * @param datas ArrayList&ltCityEntity&gt
     */
    public void setCityData(ArrayList<CityEntity> datas) {
        // Keeps the caller's list itself, not a copy, and redraws the whole list.
        this.mCityLists = datas;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mCityLists != null ? mCityLists.size() : 0;
    }

    @Override
    public CityEntity getItem(int position) {
        if (mCityLists != null) {
            // Out-of-range positions and a null list return null rather than throwing.
            if (position >= 0 && position < mCityLists.size())
                return mCityLists.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityItemHolder holder;
        // A new row is inflated and its views looked up once, then cached in the view's tag for
        // reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_read_choose_city_list_item,
                    null);
            holder = new CityItemHolder();
            holder.groupTitle = (TextView) convertView.findViewById(R.id.tv_read_city_item_group_title);
            holder.columnTitle = (TextView) convertView
                    .findViewById(R.id.tv_read_city_item_column_title);
            holder.divider = convertView.findViewById(R.id.view_read_city_item_middle_divider);
            convertView.setTag(holder);
        } else {
            holder = (CityItemHolder) convertView.getTag();
        }
        CityEntity city = mCityLists.get(position);
        String cityName = city.getCity();
        holder.columnTitle.setText(cityName);
        int section = getSectionForPosition(position);
        // A row starts a group when it is the first position with its letter. For example, with
        // pinyin Baoding, Beijing, Chengdu, positions 0 and 2 get headings B and C, while position
        // 1 shows the divider.
        if (position == getPositionForSection(section)) {
            holder.groupTitle.setVisibility(View.VISIBLE);
            holder.groupTitle.setText(city.getPinyin().toUpperCase().charAt(0) + "");
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.groupTitle.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the uppercased first pinyin character as an int; for example 'B' gives 66, the
        // value getPositionForSection compares against.
        return mCityLists.get(position).getPinyin().toUpperCase().charAt(0);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first city whose uppercased pinyin starts with that character;
        // returns -1 when none does.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mCityLists.get(i).getPinyin().toUpperCase();
            char firstChar = sortStr.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    class CityItemHolder {
        TextView groupTitle;
        TextView columnTitle;
        View divider;
    }
}
