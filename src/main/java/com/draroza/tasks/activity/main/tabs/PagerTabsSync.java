/*
 * Holds the TabLayout, ViewPager and tab provider that AdapterChangeListener reads, plus the one
 * observer registered on the current adapter. On every data change or invalidation,
 * AdapterDataObserver rebuilds all tabs from the provider by page position. It then selects the
 * tab of the pager's current page if that tab exists and is not already selected.
 */
package com.draroza.tasks.activity.main.tabs;

import android.database.DataSetObserver;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class PagerTabsSync {
    public final TabLayout tabLayout;
    public final ViewPager viewPager;
    final TabTitleProvider provider;

    // Adapter observer instance for change notification
    AdapterDataObserver observer;

    public PagerTabsSync(TabLayout tabLayout,
                         TabTitleProvider tabProvider,
                         ViewPager viewPager) {
        this.tabLayout = tabLayout;
        this.provider = tabProvider;
        this.viewPager = viewPager;
    }

    final class AdapterDataObserver extends DataSetObserver {
        /**
         * Fixed at creation; AdapterChangeListener replaces the whole observer when the adapter
         * changes.
         */
        private final PagerAdapter adapter;

        AdapterDataObserver(PagerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final void onChanged() {
            populateTabs();
        }

        @Override
        public final void onInvalidated() {
            populateTabs();
        }

        private void populateTabs() {
            tabLayout.removeAllTabs();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                TabLayout.Tab tab = provider.createTab(i);
                // Added unselected, so right after a rebuild nothing is selected and the check
                // below selects the current page's tab.
                tabLayout.addTab(tab, false);
            }

            // Ensure we reflect the current state of the VP
            if (adapter.getCount() > 0) {
                final int curItem = viewPager.getCurrentItem();
                if (curItem != tabLayout.getSelectedTabPosition() && curItem < tabLayout.getTabCount()) {
                    tabLayout.getTabAt(curItem).select();
                }
            }
        }

    }

    public interface TabTitleProvider {
        TabLayout.Tab createTab(int position);
    }
}
