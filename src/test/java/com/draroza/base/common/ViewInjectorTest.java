/*
 * Tests ViewInjector, which fills fields marked @ViewById with views found by id and wires methods
 * marked @Click or @LongClick as listeners on those views. The Holder case calls injectViews and
 * then bindClickEvents on a plain object with a hand-built layout. The activity case calls
 * injectActivity after setContentView. Both ways of giving the id (positional, or id / viewId) are
 * used, and click handlers with and without a View parameter.
 */
package com.draroza.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroza.base.BaseApplication;
import com.draroza.base.R;
import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.LongClick;
import com.draroza.base.annotation.ViewById;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ViewInjectorTest {
    /**
     * Builds three TextViews carrying the ids the annotations name, so no XML layout is needed.
     */
    private static LinearLayout layout(android.content.Context context) {
        LinearLayout root = new LinearLayout(context);
        for (int id : new int[]{R.id.title, R.id.text, R.id.editText}) {
            TextView view = new TextView(context);
            view.setId(id);
            root.addView(view);
        }
        return root;
    }

    static final class Holder {
        @ViewById(id = R.id.title) TextView titleView;
        /**
         * Declared as View, so injection must accept a field typed as a supertype of the found
         * view.
         */
        @ViewById(R.id.text) View textView;
        View clicked;
        int plainClicks;
        int longClicks;

        /**
         * A handler taking a View receives the clicked view itself.
         */
        @Click(R.id.title)
        public void onClickTitle(View view) {
            clicked = view;
        }

        /**
         * A handler with no parameters is accepted too.
         */
        @Click(viewId = R.id.text)
        public void onClickText() {
            plainClicks++;
        }

        @LongClick(R.id.editText)
        public void onLongClickEdit() {
            longClicks++;
        }
    }

    @Test
    public void injectViewsAndBindClickEventsReachFieldsAndMethods() {
        LinearLayout root = layout(RuntimeEnvironment.getApplication());
        Holder holder = new Holder();
        ViewInjector.injectViews(holder, root);
        ViewInjector.bindClickEvents(holder, root);

        assertSame(root.findViewById(R.id.title), holder.titleView);
        assertSame(root.findViewById(R.id.text), holder.textView);
        holder.titleView.performClick();
        assertSame(holder.titleView, holder.clicked);
        holder.textView.performClick();
        assertEquals(1, holder.plainClicks);
        // performLongClick returns true only when a listener consumed the long click, so this also
        // proves one was set.
        assertTrue(root.findViewById(R.id.editText).performLongClick());
        assertEquals(1, holder.longClicks);
    }

    public static class InjectedActivity extends Activity {
        @ViewById(R.id.text) TextView textView;
        int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(layout(this));
            // Called after setContentView because the views are looked up in the activity's
            // content.
            ViewInjector.injectActivity(this);
        }

        @Click(R.id.text)
        public void onClickText() {
            clicks++;
        }
    }

    @Test
    public void injectActivityBindsViewsAndClicks() {
        InjectedActivity activity = Robolectric.buildActivity(InjectedActivity.class).setup().get();
        assertSame(activity.findViewById(R.id.text), activity.textView);
        activity.textView.performClick();
        assertEquals(1, activity.clicks);
    }
}
