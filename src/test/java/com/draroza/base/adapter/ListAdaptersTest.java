/*
 * Checks ItemAdapter and RecyclerListAdapter against ListStateViews and ListStateController, which
 * track whether a list shows content, loading, empty or error. The first test gives ListStateViews
 * a FrameLayout with one plain View per state id and watches their visibility as items are added.
 * The second counts rows while the controller reports more to load.
 */
package com.draroza.base.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.draroza.base.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list adapters against the load state their controller keeps. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void itemsAddedAfterARetryShowTheList() {
        FrameLayout content = new FrameLayout(context);
        View list = view(content, AppResources.AttrIds.list_view);
        View loading = view(content, AppResources.AttrIds.loading_layout);
        view(content, AppResources.AttrIds.empty_layout);
        view(content, AppResources.AttrIds.error_layout);
        ListStateViews state = new ListStateViews(content);
        ItemAdapter<String> adapter = new ItemAdapter<>(context, state, type -> null);

        adapter.add("a");
        assertEquals(View.VISIBLE, list.getVisibility());
        // After an error and a retry the list is hidden; the next item added must show it again
        // and hide the loading view.
        state.setError();
        state.retry();
        assertEquals(View.GONE, list.getVisibility());
        adapter.add("b");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void recyclerAdapterAddsTheReadMoreRowWhileTheControllerHasMore() {
        // The three show callbacks do nothing, since only hasMore affects the row count.
        ListStateController controller = new ListStateController() {
            @Override
            protected void showContent() {
            }

            @Override
            protected void showContentOrEmpty(boolean isEmpty) {
            }

            @Override
            protected void showError() {
            }
        };
        RecyclerListAdapter adapter = new RecyclerListAdapter(controller, (type, view) -> null);
        adapter.items.add(() -> 1);
        assertEquals(1, adapter.getItemCount());
        // With hasMore set, getItemCount adds one row after the items, of the read-more layout
        // type, so index 1 follows the single item at 0.
        controller.hasMore = true;
        assertEquals(2, adapter.getItemCount());
        assertEquals(AppResources.LayoutIds.read_more_view, adapter.getItemViewType(1));
    }

    /**
     * Adds a bare View with the given id so ListStateViews can find it by id.
     */
    static View view(FrameLayout parent, int id) {
        View view = new View(parent.getContext());
        view.setId(id);
        parent.addView(view);
        return view;
    }
}
