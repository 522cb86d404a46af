package com.quarovel.adviqo.adviqo_android.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.quarovel.adviqo.adviqo_android.administration.Track;

/**
 * A dialog object which must be used for all dialogs in this app, it ensures everything is styled right and
 * dismisses the dialog if its window can not be set up
 */
public abstract class BasicDialog extends DialogFragment {
    @Override
    public void onStart() {
        super.onStart();

        Track.sendEvent("open_dialog", getClass().getSimpleName());

        try {
            // getDialog() or its window can be null here; the catch turns that failure into a
            // dismiss instead of a crash.
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Dims the content behind the dialog to 70%; the flag below is what makes dimAmount
            // take effect.
            windowParams.dimAmount = 0.7f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
        } catch (Exception e) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme; only the frame is removed, so subclasses draw their own
        // background.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }
}
