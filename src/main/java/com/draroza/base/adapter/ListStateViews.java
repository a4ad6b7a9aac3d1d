/*
 * Maps the abstract screen states of ListStateController onto five views found by id in one
 * content view: the list, a loading layout, an empty layout, an error layout and a retry button.
 * Each show method sets the visibility of all five together, so no view keeps a setting from an
 * earlier state. The controller decides which method runs and when; this class only turns states
 * into visibility.
 */
package com.draroza.base.adapter;

import android.view.View;

import com.draroza.base.AppResources;
import com.draroza.base.common.ViewUtils;

public final class ListStateViews extends ListStateController {
    protected View listView;
    protected View loadingLayout;
    protected View emptyLayout;
    protected View errorLayout;
    protected View retryButton;

    public ListStateViews(View contentView) {
        listView = contentView.findViewById(AppResources.AttrIds.list_view);
        loadingLayout = contentView.findViewById(AppResources.AttrIds.loading_layout);
        emptyLayout = contentView.findViewById(AppResources.AttrIds.empty_layout);
        errorLayout = contentView.findViewById(AppResources.AttrIds.error_layout);
        retryButton = contentView.findViewById(AppResources.AttrIds.retry_button);
    }

    /**
     * Called from retry(): it hides the list and every other panel and leaves only the loading
     * layout visible while the reload runs.
     */
    @Override
    protected final void showContent() {
        ViewUtils.hide(listView);
        ViewUtils.show(loadingLayout);
        ViewUtils.hide(emptyLayout);
        ViewUtils.hide(errorLayout);
        ViewUtils.hide(retryButton);
    }

    @Override
    protected final void showContentOrEmpty(boolean isEmpty) {
        // isEmpty true shows the empty layout in place of the list, and false shows the list.
        // Loading, error and retry views are hidden in both cases.
        ViewUtils.setVisible(listView, !isEmpty);
        ViewUtils.hide(loadingLayout);
        ViewUtils.setVisible(emptyLayout, isEmpty);
        ViewUtils.hide(errorLayout);
        ViewUtils.hide(retryButton);
    }

    @Override
    protected final void showError() {
        ViewUtils.hide(listView);
        ViewUtils.hide(loadingLayout);
        ViewUtils.hide(emptyLayout);
        ViewUtils.show(errorLayout);
        // The retry button may be absent from the layout, so it is checked for null. Its click
        // calls the controller's retry(), which goes back to the loading view and notifies the
        // retry listener.
        if (retryButton != null) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry();
                }
            });
        }
    }
}
