package com.belrodor.android.ui.dynamicgrid;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter of a grid whose cells can be dragged to new places. Each item gets a stable id when it is
 * added, so a cell keeps its id while it moves.
 */
public abstract class AbstractDynamicGridAdapter extends BaseAdapter {

    public static final int INVALID_ID = -1;

    private int nextStableId = 0;
    private HashMap<Object, Integer> mIdMap = new HashMap<>();

    protected void addStableId(Object item) {
        mIdMap.put(item, nextStableId++);
    }

    protected void addAllStableId(List<?> items) {
        for (Object item : items) {
            addStableId(item);
        }
    }

    protected void clearStableIdMap() {
        mIdMap.clear();
    }

    protected void removeStableID(Object item) {
        mIdMap.remove(item);
    }

    /**
     * The stable id of the item at the position, INVALID_ID for an item that has none.
     */
    @Override
    public final long getItemId(int position) {
        Integer id = mIdMap.get(getItem(position));
        return id == null ? INVALID_ID : id;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    /**
     * Moves the item at originalPosition to newPosition.
     */
    public abstract void reorderItems(int originalPosition, int newPosition);

    public abstract int getColumnCount();
}
