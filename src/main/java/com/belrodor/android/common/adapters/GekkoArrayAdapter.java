package com.belrodor.android.common.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter of a filter spinner. A spinner calls onItemSelected by itself when its adapter is
 * set; the skip flag starts set, so the listener can let that first call pass without changing the
 * filters and clear the flag.
 */
public class GekkoArrayAdapter<T> extends ArrayAdapter<T> {

    private boolean skipSelect = true;

    public GekkoArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public boolean getSkipSelect() {
        return skipSelect;
    }

    public void setSkipSelect(boolean skipSelect) {
        this.skipSelect = skipSelect;
    }
}
