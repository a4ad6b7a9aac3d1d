/*
 * Builds and refreshes the footer row that ItemAdapter appends while its controller reports more
 * pages. Binding reads the controller's loadState and either starts the next page load or shows a
 * retry control. A click on retry switches back to the spinner and asks for the page again.
 */
package com.draroza.base.adapter;

import android.view.LayoutInflater;
import android.view.View;

import com.draroza.base.AppResources;
import com.draroza.base.common.ViewUtils;

public final class ReadMoreFooter implements ViewHolder {
	View loadingLayout;
	View retryLayout;
	final ListStateController controller;

	ReadMoreFooter(ListStateController controller) {
		this.controller = controller;
	}

	@Override
	public final View createView(LayoutInflater inflater) {
		View view = inflater.inflate(AppResources.LayoutIds.read_more_view,
				null);
		loadingLayout = view.findViewById(AppResources.AttrIds.loading_layout);
		retryLayout = view.findViewById(AppResources.AttrIds.retry_layout);
		view.findViewById(AppResources.AttrIds.retry).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The spinner is shown before the request, so a quick second failure can
						// switch back to retry.
						ViewUtils.show(loadingLayout);
						ViewUtils.hide(retryLayout);
						controller.loadNextPage();
					}
				});
		return view;
	}

	@Override
	public final void bind(Object data) {
		// In IDLE the footer starts the load itself. loadNextPage moves loadState to LOADING, so
		// later binds of this row leave the views as they are.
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
