/*
 * A dialog with two choices that both end in a command sent to the host activity, which must
 * implement BasicFragment.OnFragmentInteractionListener and is captured in onAttach. Cancel sends
 * COMMAND_OPEN_REGISTER_LATER and "Try again" sends COMMAND_OPEN_REGISTER1. Each button records a
 * tracking event first and then dismisses the dialog.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicDialog;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class SMSDialog extends BasicDialog
{

    private static final String         TAG = SMSDialog.class.getSimpleName();

    public static final String ARG_KEY_RESOURCE_ID = "resource_id";

    private BasicFragment.OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        try
        {

            // A failing cast is rethrown with a message naming the activity, so attaching to a
            // host without the interface fails immediately.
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
        return inflater.inflate(R.layout.dialog_sms_verification_failed, container);
    }

    public void showFragment(final Class<? extends BasicFragment> clazz, final Bundle arg)
    {
        // mListener is set only in onAttach, so calls made before attachment are silently dropped.
        if (mListener != null)
        {
            mListener.showFragment(clazz, arg);
        }
    }

    public void executeCommand(final int command)
    {
        if (mListener != null)
        {
            // Commands from this dialog never carry arguments.
            mListener.executeCommand(command, null);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final TextView tv1 = ((TextView) getView().findViewById(R.id.dialog_sms_fail_cancel));
        tv1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The event is sent before the command and the dismissal, so it is recorded even
                // if the host navigates away.
                Track.sendEvent("open_dialog_answer", SMSDialog.class.getSimpleName() + ": cancel");
                executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER_LATER);
                dismiss();
            }
        });
        final TextView tvVerify = ((TextView) getView().findViewById(R.id.dialog_sms_fail_try_again));
        tvVerify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Track.sendEvent("open_dialog_answer",SMSDialog.class.getSimpleName() + ": Try again");
                executeCommand(RegisterActivity.COMMAND_OPEN_REGISTER1);
                dismiss();
            }
        });

        // Fonts are applied to the whole inflated view tree after the listeners are in place.
        ViewUtils.setFonts(view);
    }


}
