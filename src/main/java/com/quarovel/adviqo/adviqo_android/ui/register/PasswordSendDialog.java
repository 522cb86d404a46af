/*
 * A dialog fragment built on BasicDialog whose only action is its OK button. The button logs a
 * tracking event, asks the hosting activity through OnFragmentInteractionListener to go back, and
 * dismisses the dialog. The listener is taken from the activity in onAttach, so the host must
 * implement that interface.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicDialog;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

/**
 * Dialog shown after the password reset mail was requested; OK closes it and leaves the forgot
 * password screen (RegisterActivity.COMMAND_GO_BACK).
 */
public class PasswordSendDialog extends BasicDialog
{
    private BasicFragment.OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host without the interface fails here, as soon as the dialog is attached, with a
            // message naming the host, rather than later when OK is clicked.
            mListener = (BasicFragment.OnFragmentInteractionListener) activity;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_password_send, container);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.dialog_pw_send_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Track.sendEvent("open_dialog_answer", "PasswordSendDialog: ok");
                if (mListener != null)
                {
                    // The command is sent before dismiss(), while the listener reference is still
                    // set; null is passed as the command's second argument.
                    mListener.executeCommand(RegisterActivity.COMMAND_GO_BACK, null);
                }
                dismiss();
            }
        });

        ViewUtils.setFonts(view);
    }
}
