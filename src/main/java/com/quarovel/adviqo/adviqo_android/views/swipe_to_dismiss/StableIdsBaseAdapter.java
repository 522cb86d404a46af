package com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss;

import android.widget.BaseAdapter;

/**
 * BaseAdapter whose item ids follow the item objects rather than their positions, so
 * ListViewDataChangedAnimation can find a row again after the data changed. Ids are never negative.
 */
public abstract class StableIdsBaseAdapter extends BaseAdapter {

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // The mask keeps the 32 bits as an unsigned value, so a hashCode of -1 gives 4294967295. A
        // null item gets id 0.
        return item == null ? 0 : item.hashCode() & 0xFFFFFFFFL;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
