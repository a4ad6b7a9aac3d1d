/*
 * Holds labelled int values for a list dialog. The Builder appends items in order, getLabels gives
 * the rows in that same order, and ChoiceClickListener maps a chosen row back through getValue.
 * Labels from resources are resolved when they are added. build hands over the Builder's own list
 * without copying, so items added to the Builder afterwards also appear in the built ChoiceItems.
 */
package com.draroza.base.dialog;

import com.draroza.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels for a dialog list, each carrying an int value that the chosen row maps back to.
 */
public final class ChoiceItems {
    public interface OnChoiceListener {
        void onChoiceSelected(int value);
    }

    public static final class Item {
        public final String label;
        public final int value;

        Item(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }

    public final List<Item> items;

    ChoiceItems(List<Item> items) {
        this.items = items;
    }

    public String[] getLabels() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).label;
        }
        return labels;
    }

    public int getValue(int row) {
        // row is a position in add order; a row outside the list throws IndexOutOfBoundsException.
        return items.get(row).value;
    }

    public String getLabel(int value) {
        // This is a linear search. With duplicate values the first label added wins, and an
        // unknown value gives null.
        for (Item item : items) {
            if (item.value == value) {
                return item.label;
            }
        }
        return null;
    }

    public static final class Builder {
        private final List<Item> items = new ArrayList<>();

        public Builder addItem(String label, int value) {
            items.add(new Item(label, value));
            return this;
        }

        public Builder addResource(int labelId, int value) {
            return addItem(BaseApplication.getInstance().getString(labelId), value);
        }

        public Builder addItemIf(boolean condition, int labelId, int value) {
            // A false condition adds nothing, so later rows shift up, but each still keeps its own
            // value.
            return condition ? addResource(labelId, value) : this;
        }

        public ChoiceItems build() {
            return new ChoiceItems(items);
        }
    }
}
