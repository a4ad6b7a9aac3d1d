/*
 * Backs a ListView with a list of items and, while the controller has more pages, one extra footer
 * row that loads the next page. Rows are built by a ViewHolderFactory, and the holder is kept as
 * the row view's tag so recycled views are rebound rather than inflated again. Every change is
 * made under a lock and then goes through notifyDataSetChanged, which also tells the controller
 * whether the list is empty.
 */
package com.draroza.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemAdapter<T> extends BaseAdapter {
	protected final List<T> items = new ArrayList<>();
	/**
	 * Set this to false to batch several changes without a refresh; the next notifyDataSetChanged
	 * call sets it back to true.
	 */
	public boolean notifyEnabled = true;

	private final Object lock = new Object();
	final Context context;
	final LayoutInflater inflater;
	final ViewHolderFactory<T> itemFactory;
	final ListStateController controller;
	ViewHolder footer;

	public ItemAdapter(Context context,
					   ListStateController controller,
					   ViewHolderFactory<T> itemFactory) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemFactory = itemFactory;
		this.controller = controller;
	}

	@Override
	public int getCount() {
		// The footer takes the slot after the last item, so 10 items with more pages give 11 rows.
		return items.size() + (hasLoadMore() ? 1 : 0);
	}

	public final boolean hasLoadMore() {
		return controller != null && controller.hasMore;
	}

	public int getDataCount() {
		return items.size();
	}

	public final List<T> getItems() {
		return items;
	}

	@Override
	public T getItem(int position) {
		// Returns null for the footer position and for any index out of range.
		return position < 0 || position >= items.size() ? null : items
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is an item row and type 1 is the footer, which matches the two types reported
		// above.
		return position < items.size() ? 0 : 1;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// getViewTypeCount() - 1 is 1, so only type 0 takes the item branch.
		if (viewType < getViewTypeCount() - 1) {
			T item = getItem(position);
			if (convertView == null) {
				ViewHolder<T> holder = itemFactory.create(viewType);
				convertView = holder.createView(inflater);
				convertView.setTag(holder);
			}
			ViewHolder<T> holder = (ViewHolder) convertView.getTag();
			holder.bind(item);
		} else {
			// One footer holder is created lazily and reused. Its layout fields point at the view
			// it created most recently.
			if (footer == null) {
				footer = new ReadMoreFooter(controller);
			}
			if (convertView == null) {
				convertView = footer.createView(inflater);
				convertView.setTag(footer);
			}
			footer.bind(null);
		}
		return convertView;
	}

	public final void add(T item) {
		synchronized (lock) {
			items.add(item);
		}
		if (notifyEnabled) {
			notifyDataSetChanged();
		}
	}

	public final void addAll(Collection<? extends T> all) {
		synchronized (lock) {
			items.addAll(all);
		}
		if (notifyEnabled) {
			notifyDataSetChanged();
		}
	}

	public final void insert(T item, int index) {
		synchronized (lock) {
			items.add(index, item);
		}
		if (notifyEnabled) {
			notifyDataSetChanged();
		}
	}

	public final void remove(T item) {
		synchronized (lock) {
			items.remove(item);
		}
		if (notifyEnabled) {
			notifyDataSetChanged();
		}
	}

	public final void clear() {
		synchronized (lock) {
			items.clear();
		}
		if (notifyEnabled) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		notifyEnabled = true;
		if (controller != null) {
			// loading holds the value last passed to setLoadingMore, so these branches call it
			// only when emptiness changes or while retry or setError hides the list. With items it
			// shows the list; with none it shows the empty layout. For example, clear() on 5 items
			// calls setLoadingMore(true) once, and a later add calls setLoadingMore(false).
			if (getDataCount() > 0 && (controller.loading || controller.state != ListStateController.LoadState.DONE)) {
				controller.setLoadingMore(false);
			} else if (getDataCount() == 0 && !controller.loading) {
				controller.setLoadingMore(true);
			}
		}
	}
}
