package com.quarovel.adviqo.adviqo_android.ui.account;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager for the account tiles (AccountFragment sets the span sizes).
 */
public class AccountLayoutManager extends GridLayoutManager {

    /**
     * Plain GridLayoutManager; spanCount is the number of columns of the vertical grid.
     */
    public AccountLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
