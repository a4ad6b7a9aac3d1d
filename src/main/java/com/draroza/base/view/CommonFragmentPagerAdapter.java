/*
 * A ViewPager adapter that identifies pages by string key rather than by position, so pages can be
 * added or removed while their fragments and saved states stay matched. instantiateItem reuses or
 * builds a fragment per key, stamps the key into its arguments as fragment_key and hands it with
 * the container id to the pending transaction. destroyItem saves the fragment's state under that key
 * and drops it from the live map, and finishUpdate commits the pending transaction before clearing it.
 * saveState and restoreState carry both maps across recreation under the same keys.
 */
package com.draroza.base.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonFragmentPagerAdapter<T extends PagerItem> extends androidx.viewpager.widget.PagerAdapter {

    private final androidx.fragment.app.FragmentManager mFragmentManager;
    /**
     * Created only when null by instantiateItem or destroyItem, then shared by all later calls until
     * finishUpdate clears it.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * Saved fragment states keyed by page key; a value is null when the fragment was not added at
     * the time it was removed.
     */
    private HashMap<String, Fragment.SavedState> mSavedState = new HashMap<>();
    public final List<T> items = new ArrayList<>();

    /**
     * Live fragments keyed by page key, the same value written into each fragment's fragment_key
     * argument.
     */
    private HashMap<String, Fragment> mFragments = new HashMap<>();
    /**
     * Tracked by setPrimaryItem so that only one fragment at a time has menu visibility and the
     * user-visible hint turned on.
     */
    public Fragment mCurrentPrimaryItem = null;

    public CommonFragmentPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    // Required
    @Override
    public final int getCount() {
        return items.size();
    }

    public final T getItem(int pos) {
        return items.get(pos);
    }

    public final List<T> getItems() {
        return items;
    }

    public final void addItem(T item) {
        items.add(item);
    }

    /**
     * Removes only the first item with a matching key and returns true; the adapter does not
     * notify the pager itself.
     */
    public final boolean removeItemByKey(String key) {
        int count = items.size();
        for (int i=0; i < count; i++) {
            if (TextUtils.equals(key, items.get(i).getKey())) {
                items.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first matching position or -1; a null key matches an item whose getKey() is
     * null, since TextUtils.equals treats two nulls as equal.
     */
    public final int indexOfKey(String key) {
        int count = items.size();
        for (int i=0; i < count; i++) {
            if (TextUtils.equals(key, items.get(i).getKey())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Out-of-range positions give an empty string; a null item key falls back to the position, so
     * position 2 becomes "2" and that key changes if the item moves.
     */
    public final String getKey(int pos) {
        if (pos < 0 || pos >= items.size()) {
            return "";
        }
        String key = items.get(pos).getKey();
        if (key == null) {
            key = String.valueOf(pos);
        }
        return key;
    }

    /**
     * Returns the fragment_key argument written by instantiateItem, or an empty string when the
     * fragment has no arguments or no such entry.
     */
    private static String getFragmentKey(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            return "";
        }
        String key = args.getString("fragment_key");
        if (key != null) {
            return key;
        }
        return "";
    }

    /**
     * Finds the fragment's stored key among the current items, so a page keeps its fragment after
     * reordering; a key no longer present gives POSITION_NONE, telling the pager the page is gone.
     */
    @Override
    public final int getItemPosition(Object object) {
        final Fragment fragment = (Fragment) object;
        final String key = getFragmentKey(fragment);

        final int count = getCount();

        for (int i = 0; i < count; i++) {
            if (TextUtils.equals(key, getKey(i))) {
                return i;
            }
        }

        return POSITION_NONE;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return items.get(position).getTitle();
    }

    public final T getItemByKey(String key) {
        int pos = indexOfKey(key);
        return pos < 0 ? null : items.get(pos);
    }

    public final Fragment getFragmentByKey(String key) {
        return mFragments.get(key);
    }

    /**
     * Rejects a container without an id, because fragments are later attached by
     * container.getId().
     */
    @Override
    public final void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.

        final String key = getKey(position);
        // A fragment already held for this key, such as one put back by restoreState, is returned
        // as is and no transaction is opened.
        if (mFragments.containsKey(key)) {
            Fragment fragment = mFragments.get(key);
            if (fragment != null) {
                return fragment;
            }
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // A fresh fragment is taken from the item; its argument bundle is created if missing so
        // fragment_key can be stored for getItemPosition and destroyItem to read back.
        PagerItem placeholder = items.get(position);
        Fragment fragment = placeholder.getFragment();
        final String fragmentKey = getKey(position);
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putString("fragment_key", fragmentKey);

        // State saved when this key's page was last removed is handed to the new fragment.
        if (mSavedState.containsKey(key)) {
            Fragment.SavedState savedState = mSavedState.get(key);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }

        // New fragments start with menu and hint off; setPrimaryItem turns them on only for the primary
        // page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        mFragments.put(key, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    /**
     * Keys the saved state by the fragment's own fragment_key argument, so the state follows the
     * page key even if positions changed since creation.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String fragmentKey = getFragmentKey(fragment);

        mSavedState.put(fragmentKey, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        mFragments.remove(fragmentKey);

        mCurTransaction.remove(fragment);
    }

    /**
     * Moves menu visibility and the user-visible hint from the old primary fragment to the new
     * one; repeated calls with the same fragment change nothing.
     */
    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    /**
     * Every fragment added or removed since the last call shares this one transaction; clearing
     * the field makes the next call start a new one.
     */
    @Override
    public final void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Packs saved states as parallel keys and states arrays, then stores each added live fragment
     * under its key prefixed with "f", so key settings becomes fsettings; returns null when there
     * is nothing to store.
     */
    @Override
    public final Parcelable saveState() {
        Bundle state = null;
        if (mSavedState.size() > 0) {
            state = new Bundle();
            String[] keys = new String[mSavedState.size()];
            mSavedState.keySet().toArray(keys);
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
            int size = mSavedState.size();
            for (int i = 0; i < size; i++) {
                fss[i] = mSavedState.get(keys[i]);
            }
            state.putStringArray("keys", keys);
            state.putParcelableArray("states", fss);
        }

        int position;
        final int size = getCount();
        for (position = 0; position < size; position++) {
            String key = getKey(position);
            Fragment f = mFragments.get(key);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }

                String keyDebug = "f" + key;
                mFragmentManager.putFragment(state, keyDebug, f);
            }
        }

        return state;
    }

    /**
     * Clears both maps, rebuilds saved states from the parallel arrays and treats every bundle
     * entry starting with "f" as a fragment, dropping the prefix to get its page key; fragments
     * that cannot be found are logged and skipped.
     */
    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] states = bundle.getParcelableArray("states");
            String[] keys = bundle.getStringArray("keys");
            mSavedState.clear();
            mFragments.clear();
            if (states != null && keys != null) {
                int size = states.length;
                for (int i = 0; i < size; i++) {
                    mSavedState.put(keys[i], (Fragment.SavedState) states[i]);
                }
            }

            for (String key : bundle.keySet()) {
                if (key.startsWith("f")) {
                    String funcKey = key.substring(1);
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        f.setMenuVisibility(false);
                        mFragments.put(funcKey, f);
                    } else {
                        Log.w("CommonFragmentPagerAdap", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

}
