/*
 * Describes one account menu tile: a label resolved once from a string resource, a badge count, an
 * icon resource and a click listener. Two entries are equal when their labels match.
 */
package com.quarovel.adviqo.adviqo_android.ui.account;

import com.quarovel.adviqo.adviqo_android.administration.AQContext;

public class AccoutElemInfomation
{
    public interface ElementClickedListner
    {
        public void onElementClick();
    }

    String text;
    /**
     * The fragment changes this value later and then redraws the adapter.
     */
    int badgeCount;
    int imageResourceID;
    ElementClickedListner mlistener;

    public AccoutElemInfomation(int stringID, int badgeCount, int imageResourceID, ElementClickedListner listener)
    {
        this.text = AQContext.getResString(stringID);
        this.badgeCount = badgeCount;
        this.imageResourceID = imageResourceID;
        mlistener = listener;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccoutElemInfomation that = (AccoutElemInfomation) o;

        // Only the label is compared, so a changing badgeCount does not alter equality or the hash
        // code.
        return !(text != null ? !text.equals(that.text) : that.text != null);

    }

    @Override
    public int hashCode()
    {
        return text != null ? text.hashCode() : 0;
    }
}
