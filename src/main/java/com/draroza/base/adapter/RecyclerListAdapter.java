/*
 * Adapts a list of ListItem objects to a RecyclerView. Each item's type code serves both as the
 * view type and as the layout resource to inflate. A trailing read-more row, keyed by the
 * read_more_view layout id, is counted when the controller reports more pages. Its holder
 * drives paging the same way ReadMoreFooter does for ItemAdapter, and item holders come from the
 * RecyclerViewHolderFactory passed in.
 */
package com.draroza.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draroza.base.AppResources;
import com.draroza.base.common.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class RecyclerListAdapter extends RecyclerView.Adapter {
    public final List<ListItem> items = new ArrayList<>();
    public boolean notifyEnabled = true;

    public final Object lock = new Object();
    private final ListStateController controller;
    private final RecyclerViewHolderFactory factory;

    public RecyclerListAdapter(RecyclerViewHolderFactory factory) {
        this(null, factory);
    }

    public RecyclerListAdapter(ListStateController controller, RecyclerViewHolderFactory factory) {
        this.controller = controller;
        this.factory = factory;
    }

    @Override
    public final int getItemCount() {
        // A controller whose hasMore is true adds one read-more row after the items.
        return items.size() + (controller != null && controller.hasMore ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        // Item positions return the item's own type, and the read_more_view id marks the footer,
        // so no item type may use that value.
        if (position < items.size()) {
            return items.get(position).getItemType();
        }

        return AppResources.LayoutIds.read_more_view;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AppResources.LayoutIds.read_more_view) {
            // Each request gets a holder of its own, since RecyclerView may hold more than one
            // of a type at a time.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    AppResources.LayoutIds.read_more_view, parent, false);

            return new ReadMoreViewHolder(controller, view);
        }

        // viewType is the item's type code. It is inflated with parent, which supplies the layout
        // params, but not attached, as RecyclerView requires.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType, parent, false);

        return factory.createViewHolder(viewType, view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder viewHolder = (BaseViewHolder) holder;

        // Positions past the items belong to the read-more row, which is bound with no data.
        if (position < items.size()) {
            ListItem item = items.get(position);
            viewHolder.bind(item);
        } else {
            viewHolder.bind(null);
        }
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    /*package*/ final class ReadMoreViewHolder extends BaseViewHolder {
        View loadingLayout;
        View retryLayout;
        final ListStateController controller;

        /**
         * Looks up the spinner and retry layouts once. A click on retry shows the spinner again
         * and asks the controller for the page.
         */
        ReadMoreViewHolder(ListStateController controller, View view) {
            super(view);

            this.controller = controller;
            loadingLayout = view.findViewById(AppResources.AttrIds.loading_layout);
            retryLayout = view.findViewById(AppResources.AttrIds.retry_layout);
            view.findViewById(AppResources.AttrIds.retry).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ViewUtils.show(loadingLayout);
                            ViewUtils.hide(retryLayout);
                            controller.loadNextPage();
                        }
                    });
        }

        @Override
        public void bind(ListItem item) {
            // Same rule as ReadMoreFooter.bind: IDLE starts the next page, FAILED shows retry, and
            // any other state leaves the views unchanged.
            if (controller.loadState == ListStateController.LoadState.IDLE) {
                ViewUtils.show(loadingLayout);
                ViewUtils.hide(retryLayout);
                controller.loadNextPage();
            } else if (controller.loadState == ListStateController.LoadState.FAILED) {
                ViewUtils.hide(loadingLayout);
                ViewUtils.show(retryLayout);
            }
        }
    }
}
