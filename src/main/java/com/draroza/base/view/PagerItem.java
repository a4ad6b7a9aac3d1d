/*
 * One pager page: its fragment, an identifying key, and a title.
 */
package com.draroza.base.view;

import androidx.fragment.app.Fragment;

public interface PagerItem {

    Fragment getFragment();

    // this method is to identify a fragment during changing fragment instances
    String getKey();

    CharSequence getTitle();

}
