/*
 * Routes taps on a task's text view. A confirmed single tap on a link span fires that span, and
 * any other confirmed single tap reports the view's TaskNode tag to the listener. onTouchEvent
 * stores the latest widget and buffer in fields that the gesture callback reads later, and it
 * builds one GestureDetector lazily on the first touch.
 */
package com.draroza.tasks.activity.main;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.draroza.tasks.dto.TaskNode;

/**
 * Sends single taps on a link to its span and any other single tap to the task click listener.
 */
public final class ClickableLinkMovementMethod extends LinkMovementMethod {

	private TextView widget;
	private Spannable buffer;
	private GestureDetector gestureDetector;
	private final TaskItemBinder.TaskClickListener listener;

	public ClickableLinkMovementMethod(TaskItemBinder.TaskClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		this.widget = widget;
		this.buffer = buffer;
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(widget.getContext(), new LinkTapListener());
		}
		gestureDetector.onTouchEvent(event);
		// Returning false leaves the event unclaimed by this method; link clicks are dispatched
		// only through the detector's callback.
		return false;
	}

	final class LinkTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public final boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			// Converts the touch point from view coordinates to layout coordinates by removing
			// padding and adding scroll. For example, a tap at x=50 with 16 left padding and no
			// scroll becomes x=34.
			int x = (int) e.getX();
			int y = (int) e.getY();
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			// Asking for spans on the empty range at the offset finds any link that covers that
			// character; only the first match is clicked.
			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			if (link.length != 0) {
				link[0].onClick(widget);
				return true;
			}
			if (listener != null) {
				// The widget's tag is cast to TaskNode, so a tag of another type would throw here,
				// while a missing tag passes null.
				listener.onClick((TaskNode) widget.getTag());
			}
			return false;
		}
	}
}
