/*
 * Shows account menu entries as a grid of labelled icon tiles with optional count badges, backed
 * by a list of AccoutElemInfomation. Callers add entries through addElem. The layout manager
 * creates holders from the tile layout and binds each position's label, icon and badge. A tap on a
 * tile goes to the listener of whichever entry was last bound to that holder.
 */
package com.quarovel.adviqo.adviqo_android.ui.account;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;
import com.quarovel.adviqo.adviqo_android.views.LetterSpacingTextView;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder>
{
    /**
     * Entries appear in insertion order. addElem changes this list without notifying the adapter,
     * so rows already on screen change only after the owner calls a notify method.
     */
    List<AccoutElemInfomation> mData = new ArrayList<>();


    @Override
    public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_grid_element, parent, false);

        ViewHolder vh = new ViewHolder(v);
        // Fonts are applied once per inflated tile rather than on every bind, because recycled
        // holders keep their views.
        ViewUtils.setFonts(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {

        AccoutElemInfomation curElem = mData.get(position);

        // A count of zero or below hides the badge. GONE means it takes no space.
        if(curElem.badgeCount < 1)
        {
            holder.mBadgeElem.setVisibility(View.GONE);
        }
        else
        {
            // This branch must set VISIBLE again, because a recycled holder may still be hidden
            // from an earlier entry with no count.
            holder.mBadgeElem.setText(String.valueOf(curElem.badgeCount));
            holder.mBadgeElem.setVisibility(View.VISIBLE);
        }

        holder.mImageElem.setText(curElem.text);
        // Puts the icon above the label. A 0 on the other sides means no drawable there.
        holder.mImageElem.setCompoundDrawablesWithIntrinsicBounds(0,curElem.imageResourceID,0,0);
        // The click handler reads this field at tap time, so re-binding a recycled holder sends
        // its clicks to the new entry.
        holder.mListener = curElem.mlistener;
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void addElem(AccoutElemInfomation elem)
    {
        // Duplicates are judged by equals, which compares only the label text, so a second entry
        // with the same label is dropped.
        if(mData.contains(elem) == false) {
            mData.add(elem);
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder
    {
        LetterSpacingTextView mImageElem = null;
        TextView mBadgeElem = null;
        AccoutElemInfomation.ElementClickedListner mListener;
        public ViewHolder(View itemView)
        {
            super(itemView);
            mImageElem = (LetterSpacingTextView)itemView.findViewById(R.id.btn_acc_elem_image);
            mBadgeElem = (TextView)itemView.findViewById(R.id.btn_acc_elem_badge);
            mImageElem.setCustomLetterSpacing(7);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field stays null until the holder is first bound, and also when an entry
                    // has no listener.
                    if(mListener != null)
                    {
                        mListener.onElementClick();
                    }
                }
            });
        }
    }

}
