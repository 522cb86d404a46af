/*
 * Keeps a private list of items behind a list-view adapter, and each method that changes that list
 * calls notifyDataSetChanged afterwards so attached views refresh. setItems and getItems copy the
 * list on the way in and out, so the adapter and its callers never share one list instance.
 * getItem maps a position through a replaceable Projection before the bounds check, while getCount
 * reports the raw size. The filter returns every item unchanged and publishes nothing.
 */
package com.quarovel.adviqo.adviqo_android.views.generic;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class GenericAdapter<T> extends BaseAdapter implements Filterable {

    protected LayoutInflater mInflater;
    protected Context mContext;

    private List<T> items;

    private Filter filter;
    private Projection projection = new Projection();

    private void init(Context context, List<T> initList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        // A null starting list becomes an empty one here, so items is never null after
        // construction.
        setItems(initList == null ? new ArrayList<T>() : initList);
    }

    public GenericAdapter(Context context, List<T> initList) {
        super();
        init(context, initList);
    }

    public GenericAdapter(Context context) {
        super();
        init(context, new ArrayList<T>());
    }

    public void add(T obj) {
        items.add(obj);
        notifyDataSetChanged();
    }

    public void add(int position, T obj){
        items.add(position, obj);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeItem(T obj) {
        items.remove(obj);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Elements are copied into a fresh ArrayList, so later changes to the caller's list do not
     * reach the adapter; null leaves it empty.
     */
    public void setItems(List<T> list) {
        if (list != null) {
            items = new ArrayList<T>();
            for (T obj : list)
                items.add(obj);
        }
        else {
            items = new ArrayList<T>();
        }

        notifyDataSetChanged();
    }

    /**
     * A copy is returned so callers cannot change the items without going through a method that
     * notifies observers.
     */
    public List<T> getItems() {
        ArrayList<T> copy = new ArrayList<T>();
        copy.addAll(items);

        return copy;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The projection runs before the bounds check; a resolved index outside the list yields null
     * instead of an exception.
     */
    public T getItem(int position) {
        position = projection.resolve(position);

        if (position >= 0 && position < items.size())
            return items.get(position);
        else
            return null;
    }

    /**
     * The id is the position as passed, not the projected index.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (filter == null) {
            filter = new NoFilter();
        }
        return filter;
    }

    /**
     * The projection only affects getItem; getCount and getItemId keep using raw positions.
     */
    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    /*
    A Projection changes the way the items of the internal list are accessed,
    for example to show the list in reversed order without reordering the items.

    By default Projection maps each position to itself:

    resolve(position) = position

     */
    public static class Projection {
        public int resolve(int position) {
            return position;
        }
    }

    /*
    With this Projection you can reverse the order of items from a GenericAdapter
     */

    public class ReversedProjection extends Projection {
        @Override
        public int resolve(int position) {
            // getCount() is read on every call, so the mapping follows the current size and any
            // subclass override of it; with a count of 5, position 0 gives 4 and 4 gives 0.
            return getCount() - 1 - position;
        }
    }


    private class NoFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // The live list and its size are handed back, and publishResults does nothing, so
            // filtering never changes what is shown.
            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }

}
