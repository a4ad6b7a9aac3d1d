/*
 * Holds one task's stored fields plus display and visibility state, and links tasks into a tree
 * through a children list. Visibility flows downward: updateChildren sets each child's shown flag,
 * and setShown then calls updateChildren on that child, so one call on a top-level node refreshes
 * its whole subtree. A node whose parentId is 0 is treated as top-level and always reports itself
 * shown. setHashtag trims non-empty input before storing it.
 */
package com.draroza.tasks.dto;

import android.text.TextUtils;

import com.draroza.base.db.Entity;

import java.util.ArrayList;
import java.util.List;

public final class TaskNode extends Entity {

    /**
     * Kept protected and reached through getProjectId and setProjectId.
     */
    protected long projectId;
    public long id;

    public String title;
    public int depth;
    public boolean checked;
    public int style;
    public int textSize;
    public int color;
    public boolean selected;
    public boolean expanded;
    public boolean hidden;
    public int order;

    /**
     * Stays null until the first addChild call, so getChildren can return null for a leaf.
     */
    public List<TaskNode> children;

    public boolean enabled = true;
    /**
     * Written only through setShown, which a parent's updateChildren calls; isShown ignores it
     * when parentId is 0.
     */
    private boolean shown;

    public CharSequence displayTitle;
    public CharSequence displaySubtitle;

    public boolean alarmOn;

    public long alarmTime;
    public int alarmFlags;

    public int bgColor;

    public String hashtag;
    public String note;

    public String tag;

    public long createdAt;
    public long parentId;

    public int repeatFlags;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        title = s;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int x) {
        style = x;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int x) {
        textSize = x;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int x) {
        color = x;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean b) {
        expanded = b;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int n) {
        order = n;
    }

    public List<TaskNode> getChildren() {
        return children;
    }

    /**
     * Creates the list on first use, so nodes without children never allocate one.
     */
    public void addChild(TaskNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Recursion happens here: storing the flag and then calling updateChildren carries the new
     * state down to every descendant.
     */
    private void setShown(boolean shown) {
        this.shown = shown;
        updateChildren();
    }

    /**
     * A child is shown only when this node is expanded and is either top-level or shown itself.
     * Example: top-level A is expanded, so its child B is shown; B is collapsed, so B's children
     * are hidden even though B is visible. Call this on top-level nodes after changing expanded so
     * the change reaches every level.
     */
    public void updateChildren() {
        if (children == null) {
            return;
        }
        for (TaskNode node : children) {
            node.setShown((parentId == 0 || shown) && expanded);
        }
    }

    public boolean isShown() {
        if (parentId == 0) {
            return true;
        }
        return shown;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void setAlarmOn(boolean x) {
        alarmOn = x;
    }

    public int getRepeatFlags() {
        return repeatFlags;
    }

    public void setRepeatFlags(int x) {
        repeatFlags = x;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long x) {
        alarmTime = x;
    }

    public int getAlarmFlags() {
        return alarmFlags;
    }

    public void setAlarmFlags(int x) {
        alarmFlags = x;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int x) {
        bgColor = x;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String x) {
        note = x;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String x) {
        tag = x;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long x) {
        createdAt = x;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String x) {
        // TextUtils.isEmpty guards the trim, so null is stored as null; whitespace-only input such
        // as "  " is not empty and is stored as "".
        if (!TextUtils.isEmpty(x)) {
            x = x.trim();
        }
        hashtag = x;
    }
}
