package com.draroza.tasks.dto;

import android.text.TextUtils;

import com.draroza.base.db.Entity;

import java.util.ArrayList;
import java.util.List;

public final class TaskNode extends Entity {

    protected long rowId;
    public long remoteId;

    public String title;
    public int order;
    public boolean checked;
    public int indent;
    public int depth;
    public int status;
    public boolean selected;
    public boolean expanded;
    public boolean hidden;
    public int color;

    public List<TaskNode> children;

    public boolean enabled = true;
    private boolean enabledFlag;

    public CharSequence displayTitle;
    public CharSequence displaySubtitle;

    public boolean pinned;

    public long nextTime;
    public int retryCount;

    public int rank;

    public String name;
    public String note;

    public String tag;

    public long createdAt;
    public long doneTime;

    public int repeatInterval;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        title = s;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int x) {
        indent = x;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int x) {
        depth = x;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int x) {
        status = x;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean b) {
        expanded = b;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int n) {
        color = n;
    }

    public List<TaskNode> getChildren() {
        return children;
    }

    public void addChild(TaskNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    private void setEnabledInternal(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
        updateChildren();
    }

    public void updateChildren() {
        if (children == null) {
            return;
        }
        for (TaskNode node : children) {
            node.setEnabledInternal((doneTime == 0 || enabledFlag) && expanded);
        }
    }

    public boolean isEnabled() {
        if (doneTime == 0) {
            return true;
        }
        return enabledFlag;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean x) {
        pinned = x;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int x) {
        repeatInterval = x;
    }

    public long getNextTime() {
        return nextTime;
    }

    public void setNextTime(long x) {
        nextTime = x;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int x) {
        retryCount = x;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int x) {
        rank = x;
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

    public String getName() {
        return name;
    }

    public void setName(String x) {
        if (!TextUtils.isEmpty(x)) {
            x = x.trim();
        }
        name = x;
    }
}
