package com.quarovel.adviqo.adviqo_android.views.sections_listview;

import android.view.View;
import android.view.ViewGroup;

import com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss.StableIdsBaseAdapter;

/**
 * Adapter that also supplies a section ID per item and a header view per section for
 * SectionsAdapter.
 */
public abstract class SectionsBaseAdapter<T> extends StableIdsBaseAdapter {

    public abstract View getSectionHeader(T section, View view, ViewGroup viewGroup);

    /**
     * get the section for the item at the given position.
     *
     * @param position adapter position
     * @return section object for all objects that share the same section.
     */
    public abstract T getSectionID(int position);

}
