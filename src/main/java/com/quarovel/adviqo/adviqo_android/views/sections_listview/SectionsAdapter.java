/*
 * Wraps a SectionsBaseAdapter and shows one header row before the first item of each distinct
 * section id. Positions are mapped lazily: getCount builds sectionsMap (header position to
 * section) and offSet (list position to the number of headers before it). getItem,
 * getItemViewType, getItemId and getView read those maps directly, so getCount must have run since
 * the last data change. An observer on the wrapped adapter drops the maps on change, and header
 * ids come from a decreasing counter kept per section object.
 */
package com.quarovel.adviqo.adviqo_android.views.sections_listview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.TreeMap;

public final class SectionsAdapter<T> extends BaseAdapter {

    SectionsBaseAdapter<T> baseAdapter;

    TreeMap<Integer, T> sectionsMap;
    HashMap<Integer, Integer> offSet = new HashMap<>();

    long currentId = 0;

    private HashMap<Object, Long> idMap = new HashMap<>();

    public SectionsAdapter(SectionsBaseAdapter<T> baseAdapter) {
        this.baseAdapter = baseAdapter;


        // Dropping the maps makes the next getCount rebuild them from the wrapped adapter's
        // current data.
        baseAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                sectionsMap = null;
                offSet.clear();
                // The list's observers, also registered on the wrapped adapter, may have run before
                // this and read the old count; they are told again now that it is dropped.
                notifyDataSetChanged();
            }

        });

    }

    /**
     * Header ids start at -1 and count down.
     */
    private long generateNewId() {
        return --currentId;
    }

    /**
     * Observers are added to the wrapped adapter as well, so the list also hears its changes
     * directly.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        baseAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        baseAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        //first compute the section set
        if (sectionsMap == null) {
            sectionsMap = new TreeMap<>();
            int section_position = 0;
            int headerCount = 0;
            for (int i = 0; i < baseAdapter.getCount(); ++i) {
                final T sectionID = baseAdapter.getSectionID(i);
                // A section gets a header only the first time it appears; if it comes back later
                // in the list, no second header is added.
                if (!sectionsMap.containsValue(sectionID)) {
                    sectionsMap.put(section_position + headerCount, sectionID);
                    headerCount++;
                    section_position++;
                } else {
                    section_position++;
                }

                // Worked example with sections A, A, B: headers go to 0 and 3, offSet maps 1→1,
                // 2→1 and 4→2, and the count is 5, so position 4 reads base item 2.
                offSet.put(i + headerCount, headerCount);
            }
            for (int i = baseAdapter.getCount(); i < baseAdapter.getCount() + sectionsMap.keySet().size(); i++) {
                offSet.put(i + headerCount, sectionsMap.keySet().size());
            }
        }
        return sectionsMap.keySet().size() + baseAdapter.getCount();
    }

    @Override
    public Object getItem(int i) {
        if (sectionsMap.containsKey(i))
            return sectionsMap.get(i);
        final int offset = offSet.get(i);
        return baseAdapter.getItem(i - offset);
    }

    @Override
    public boolean hasStableIds() {
        return baseAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type is counted for the header rows.
        return baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int i) {
        // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list does not recycle header views.
        if (sectionsMap.containsKey(i))
            return -1;
        final int offset = offSet.get(i);
        return baseAdapter.getItemViewType(i - offset);
    }

    @Override
    public long getItemId(int i) {
        if (sectionsMap.containsKey(i)) {
            final T section = sectionsMap.get(i);
            // Ids are keyed by the section object, so a section keeps its id when the maps are
            // rebuilt.
            if (idMap.containsKey(section))
                return idMap.get(section);
            else {
                idMap.put(section, generateNewId());
                return idMap.get(section);
            }
        }
        final int offset = offSet.get(i);
        return baseAdapter.getItemId(i - offset);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (sectionsMap.containsKey(i)) {
            final T section = sectionsMap.get(i);
            // The wrapped adapter builds the header view and receives the convertView so it can
            // reuse it.
            return baseAdapter.getSectionHeader(section, view, viewGroup);
        }

        final int offset = offSet.get(i);
        return baseAdapter.getView(i - offset, view, viewGroup);
    }
}
