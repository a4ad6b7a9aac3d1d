/*
 * Keeps the TabLayout of a PagerTabsSync matched to the adapter the ViewPager holds. On each
 * adapter swap it moves the shared observer from the old adapter to the new one, rebuilds one tab
 * per page through the provider, and selects the tab of the pager's current page. Tabs are added
 * unselected, so the explicit select sets the selection.
 */
package com.draroza.tasks.activity.main.tabs;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class AdapterChangeListener implements ViewPager.OnAdapterChangeListener {
    final PagerTabsSync sync;

    public AdapterChangeListener(PagerTabsSync pagerTabsSync) {
        sync = pagerTabsSync;
    }

    @Override
    public final void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter adapter) {
        if (oldAdapter != null && sync.observer != null) {
            oldAdapter.unregisterDataSetObserver(sync.observer);
            sync.observer = null;
        }
        if (adapter != null) {
            sync.observer = sync.new AdapterDataObserver(adapter);
            adapter.registerDataSetObserver(sync.observer);
            sync.tabLayout.removeAllTabs();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                TabLayout.Tab tab = sync.provider.createTab(i);
                sync.tabLayout.addTab(tab, false);
            }
            // Ensure we reflect the current state of the VP
            if (adapter.getCount() > 0) {
                final int curItem = sync.viewPager.getCurrentItem();
                // The bound check skips selection when the current item has no tab.
                if (curItem != sync.tabLayout.getSelectedTabPosition() && curItem < sync.tabLayout.getTabCount()) {
                    sync.tabLayout.getTabAt(curItem).select();
                }
            }
        }
    }
}
