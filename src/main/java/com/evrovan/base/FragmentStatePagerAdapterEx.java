/*
 * Pager adapter that creates, removes and restores page fragments like a state-saving fragment
 * pager. It also keeps each destroyed page's SavedState under a subclass-supplied key, so state
 * follows an item even when its position changes. Adds and removes are batched in one transaction
 * that finishUpdate commits and executes at once. notifyDataSetChanged drops states for keys the
 * subclass reports invalid. saveState and restoreState persist the position-indexed states and
 * live fragments in a Bundle, while the key map is kept only in memory.
 */
package com.evrovan.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.Fragment.SavedState;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// 在FragmentStatePagerAdapter的基础上，增加了自定义Fragment Key的能力。
public abstract class FragmentStatePagerAdapterEx extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * One transaction collects every add and remove between startUpdate and finishUpdate.
     */
    private FragmentTransaction curTransaction = null;

    /**
     * State of destroyed pages by position, padded with nulls.
     */
    private ArrayList<SavedState> savedStates = new ArrayList<>();
    /**
     * Live fragments by position; a null slot means the page must be created again.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * State of destroyed pages by item key; instantiateItem reads only this map when creating a
     * page.
     */
    private Map<Object, SavedState> itemStates = new HashMap<>();
    private Fragment currentPrimary = null;

    public FragmentStatePagerAdapterEx(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);
    // 子类根据数据集进行实现，返回唯一key
    public abstract Object getKeyAt(int position);
    public abstract boolean isItemValid(Object key);

    public abstract Object getFragmentKey(Fragment fragment);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f; // 注意这个地方，如果f为null的话，还需要继续往下走，新建一个Fragment。
            }
        }

        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        // Reached only when no live fragment sits at this position.
        Fragment fragment = getItem(position);

        Object key = getKeyAt(position);
        // 从自定义的map中取SavedState
        SavedState fss = itemStates.get(key);

        if (fss != null) {
            fragment.setInitialSavedState(fss);
        }

        // Pads with nulls so set works; for example, size 2 and position 4 grows the list to 5.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // Every new page starts hidden; setPrimaryItem shows the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        curTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // State is captured before the remove is queued, while the fragment is still attached.
        SavedState state = fragmentManager.saveFragmentInstanceState(fragment);
        savedStates.set(position, state);
        // 每次销毁fragment的时候，额外使用我们自己的map存一份。
        itemStates.put(getFragmentKey(fragment), state);
        // Clearing the slot makes the next instantiateItem for this position build a new fragment.
        fragments.set(position, null);
        curTransaction.remove(fragment);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // 已失效的key对应的SavedState置为null
        Set<Object> keys = itemStates.keySet();
        for (Object key : keys) {
            if (!isItemValid(key)) {
                itemStates.put(key, null);
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Repeated calls for the same page change nothing; a null object only hides the previous
        // primary.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // commitAllowingStateLoss does not throw after the host saved its state, and
            // executePendingTransactions runs the batch now instead of later.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // The "states" entry is written only when the list is non-empty, and null is returned when
        // there are neither states nor live fragments.
        if (savedStates.size() > 0) {
            state = new Bundle();
            SavedState[] savedStateArray = new SavedState[savedStates.size()];
            savedStates.toArray(savedStateArray);
            state.putParcelableArray("states", savedStateArray);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // Each live fragment is stored under "f" plus its position, which restoreState
                // parses back.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] savedStateArray = bundle.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (savedStateArray != null) {
                for (int i = 0; i < savedStateArray.length; i++) {
                    savedStates.add((SavedState) savedStateArray[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // For example, "f3" restores into slot 3; "states" does not start with "f" and is
                // skipped.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored fragments start with the menu hidden until setPrimaryItem picks
                        // one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

}
