/*
 * Fills one task row's views from a TaskNode. It sets the title style, color and size from task
 * fields and TaskPrefs, builds a subtitle from the hashtags and the note, shows controls by
 * read-only and drag mode, and sets the indentation and the expand and alarm icons. The subtitle
 * text is built once and cached in task.displayTitle, and EllipsizeRunnable later caches its
 * two-line form in task.displaySubtitle. HashtagSpan turns each hashtag into a link to a hashtag
 * search and sends the trailing segment's clicks to the TaskClickListener.
 */
package com.draroza.tasks.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.draroza.base.common.DensityUtil;
import com.draroza.base.common.ViewUtils;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.SearchActivity;
import com.draroza.tasks.dto.TaskNode;

public final class TaskItemBinder {
    /**
     * Indent width per depth level; depth 2 gives twice this many pixels.
     */
    private static final int indentUnit = DensityUtil.dpToPx(20.0F);
    /**
     * Vertical title padding when addTaskNamePadding is on; the larger value applies above 18sp.
     */
    private static final int paddingSmall = DensityUtil.dpToPx(6.0F);
    private static final int paddingLarge = DensityUtil.dpToPx(9.0F);

    public interface TaskClickListener {
        void onClick(TaskNode taskNode);
    }

    /**
     * A non-empty hashtag runs a hashtag search on click. A null or empty hashtag marks the
     * trailing segment and passes the row's task to the listener.
     */
    static final class HashtagSpan extends ClickableSpan {
        final Context context;
        final int color;
        final TaskClickListener listener;
        final String hashtag;

        HashtagSpan(Context context, String hashtag, int color, TaskClickListener listener) {
            this.context = context;
            this.hashtag = hashtag;
            this.color = color;
            this.listener = listener;
        }

        @Override
        public final void onClick(View view) {
            if (TextUtils.isEmpty(hashtag)) {
                if (listener != null) {
                    // bind tags subTextView with its task, so the clicked text view yields this
                    // row's task.
                    listener.onClick((TaskNode) view.getTag());
                }
                return;
            }

            if (context instanceof SearchActivity) {
                SearchActivity activity = (SearchActivity) context;
                // Switch the search to this hashtag unless it is already shown
                if (!activity.isHashtag() || !TextUtils.equals(hashtag, activity.getKeyword())) {
                    activity.setHashtag(true);
                    activity.setKeyword(hashtag);
                    ActionBar actionBar = activity.getDelegate().getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle("#" + activity.getKeyword());
                    }
                    // Called after the flag, keyword and title are set, so retry sees the new
                    // values.
                    activity.controller.retry();
                }
            } else {
                // Outside SearchActivity a new search is opened; an Activity starts it for result
                // with request code 5, while other contexts use startActivity.
                final Intent intent = SearchActivity.Companion.createIntent(context, hashtag, true);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 5);
                } else {
                    context.startActivity(intent);
                }
            }

        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            // Only the color is set, so the default link underline of ClickableSpan is not
            // applied.
            ds.setColor(color);
        }
    }

    public static void bind(
            final Context context,
            final TaskNode task,
            final View rowView,
            final View viewIndent,
            final View checkboxLayout,
            final View checkBox,
            final TextView textView,
            final TextView subTextView,
            final View delView,
            final View addView,
            final ImageView expandIcon,
            final View dragIcon,
            final View alarmIcon,
            boolean readOnly,
            boolean dragMode,
            final TaskClickListener listener
    ) {
        // Controls carry the task in their tags; HashtagSpan and EllipsizeRunnable read it back
        // from subTextView.
        checkboxLayout.setTag(task);
        delView.setTag(task);
        addView.setTag(task);
        expandIcon.setTag(task);
        subTextView.setTag(task);

        checkboxLayout.setSelected(task.checked);
        // Strike-through is also keyed to completedTaskItalic. The flag is set or cleared on every
        // bind, because a reused view keeps earlier paint flags.
        if (task.checked && TaskPrefs.completedTaskItalic.get()) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        textView.setText(task.title);
        if (task.checked) {
            textView.setTextColor(context.getResources().getColor(R.color.taskDoneColor));
        } else if (task.color == 0) {
            textView.setTextColor(context.getResources().getColor(R.color.taskColor));
        } else {
            textView.setTextColor(task.color);
        }

        // Bit 0x1 means bold and bit 0x2 means italic, so style 3 gives BOLD_ITALIC; a checked
        // task is also italic when completedTaskItalic is on.
        boolean bold = (task.style & 0x1) == 0x1;
        boolean italic = task.checked && TaskPrefs.completedTaskItalic.get() || (task.style & 0x2) == 0x2;

        if (bold && italic)
            textView.setTypeface(null, Typeface.BOLD_ITALIC);
        else if (bold)
            textView.setTypeface(null, Typeface.BOLD);
        else if (italic)
            textView.setTypeface(null, Typeface.ITALIC);
        else
            textView.setTypeface(null, Typeface.NORMAL);

        // task.textSize is an offset on the global size; for example 14 + (-16) = -2 is clamped to
        // 1sp.
        int textSizeSp = TaskPrefs.textSize.get() + task.textSize;
        if (textSizeSp <= 0) {
            textSizeSp = 1;
        }
        textView.setTextSize(textSizeSp);

        int maxLines = TaskPrefs.taskNameMaxLines.get();
        // A stored 0 means no line limit.
        if (maxLines == 0) {
            maxLines = Integer.MAX_VALUE;
        }
        textView.setMaxLines(maxLines);

        CharSequence text = task.displayTitle;
        // Built only on the first bind; later changes to hashtag or note stay hidden while
        // displayTitle is non-null.
        if (text == null) {
            text = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(task.hashtag)) { // hashtags
                // Hashtags are split on spaces. Each becomes an orange clickable span, with a
                // single space before every tag after the first, so "a b" gets spans over 0-1 and
                // 2-3.
                String[] split = TextUtils.split(task.hashtag, " ");
                if (split != null && split.length > 0) {
                    for (String s : split) {
                        int spanOffset = text.length();
                        if (spanOffset != 0) {
                            ((SpannableStringBuilder) text).append(" ");
                        }
                        String hashtag = s;
                        ((SpannableStringBuilder) text).append(hashtag);
                        ((SpannableStringBuilder) text).setSpan(
                                new HashtagSpan(context, hashtag, 0xFFFF9933, listener),
                                spanOffset,
                                text.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                }
            }

            // The listener span always covers only the final space. For hashtag "a" and note "n"
            // the text is "a n " and the span runs from 3 to 4; with no note it sits on the space
            // after the hashtags.
            int offset = text.length();
            if (text.length() > 0) {
                ((SpannableStringBuilder) text).append(" ");
            }
            if (!TextUtils.isEmpty(task.note)) {
                ((SpannableStringBuilder) text).append(task.note);
                Linkify.addLinks(((SpannableStringBuilder) text), Linkify.ALL);
                offset = text.length();
                ((SpannableStringBuilder) text).append(" ");
            }
            if (text.length() > 0) {
                ((SpannableStringBuilder) text).setSpan(
                        new HashtagSpan(context, null, subTextView.getCurrentTextColor(), listener),
                        offset,
                        text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            task.displayTitle = text;
        }

        boolean haveDesc = false;
        // Empty text means no hashtags and no note, so the subtitle is hidden.
        if (text.length() > 0) {
            haveDesc = true;
            CharSequence subTitle = task.displaySubtitle;
            subTextView.setVisibility(View.VISIBLE);
            // Shows the cached ellipsized form if there is one, otherwise the full text until
            // EllipsizeRunnable shortens it.
            subTextView.setText(subTitle != null ? subTitle : text, TextView.BufferType.SPANNABLE);
            subTextView.setMaxLines(2);

            // Ellipsize
            if (subTitle == null) {
                // The runnable tag lets a later bind on this view supersede this post.
                Runnable ellipsizeRunnable = new EllipsizeRunnable(subTextView);
                subTextView.setTag(R.id.data_runnable, ellipsizeRunnable);
                subTextView.setTag(R.id.data_text, text);
                subTextView.post(ellipsizeRunnable);
            } else {
                // data_text keeps the full text only when the cached subtitle differs from it,
                // that is, when it was cut; EllipsizeRunnable caches text itself when no cut was
                // needed.
                subTextView.setTag(R.id.data_text, subTitle != text ? text : null);
            }
        } else {
            subTextView.setVisibility(View.GONE);
        }

        if (haveDesc) {
            // The subtitle is 10sp smaller than the title but at least 11sp: 24sp gives 14, and
            // 18sp gives 11.
            subTextView.setTextSize(Math.max(textSizeSp - 10, 11));
        }

        // Padding
        if (!readOnly) {
            // Read-only rows skip this block, so their padding is left as it was.
            if (TaskPrefs.addTaskNamePadding.get()) {
                int pp;
                if (textSizeSp > 18) {
                    pp = paddingLarge;
                } else {
                    pp = paddingSmall;
                }
                textView.setPadding(0, pp, 0, pp);
            } else {
                textView.setPadding(0, 0, 0, 0);
            }
        }

        // visibility
        dragIcon.setVisibility(!dragMode && !readOnly ? View.GONE : View.VISIBLE);
        // Drag mode shows the drag and delete controls and hides add. Read-only shows the drag
        // icon but hides add and the checkbox.
        delView.setVisibility(dragMode ? View.VISIBLE : View.GONE);
        addView.setVisibility(!dragMode && !readOnly ? View.VISIBLE : View.GONE);
        checkBox.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        if (task.depth > 0 && !readOnly) {
            viewIndent.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = viewIndent.getLayoutParams();
            params.width = task.depth * indentUnit;
            viewIndent.setLayoutParams(params);
        } else {
            viewIndent.setVisibility(View.GONE);
        }

        boolean haveChild = task.children != null && !task.children.isEmpty();
        if (!readOnly && haveChild) {
            expandIcon.setVisibility(View.VISIBLE);
            if (task.expanded) {
                expandIcon.setImageResource(R.drawable.ic_minus_box_grey600_18dp);
            } else {
                expandIcon.setImageResource(R.drawable.ic_plus_box_grey600_18dp);
            }
        } else {
            expandIcon.setVisibility(View.GONE);
        }

        ViewUtils.setVisible(alarmIcon, task.alarmOn);

        // A checked task drops its custom background, as it drops its custom text color above.
        if (task.bgColor != 0 && !task.checked) {
            rowView.setBackgroundColor(task.bgColor);
        } else {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.taskBgColor));
        }
    }

}
