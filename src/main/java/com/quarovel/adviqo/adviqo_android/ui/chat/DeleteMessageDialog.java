/*
 * Asks the user to confirm deleting one chat message. Before showing it, the caller sets the
 * message and its chat fragment through setMessageToDelete and registers a ResultListener. The OK
 * and cancel buttons send a tracking event, pass the result to that listener and dismiss the
 * dialog. If the dialog starts while the chat fragment has pending operations, it dismisses itself
 * at once. The hosting activity must implement OnFragmentInteractionListener, which showFragment
 * and executeCommand forward to.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicDialog;
import com.quarovel.adviqo.adviqo_android.ui.fragments.BasicFragment;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class DeleteMessageDialog extends BasicDialog {

    private static final String TAG = DeleteMessageDialog.class.getSimpleName();

    /**
     * onOk receives the message stored by setMessageToDelete, and onCancel receives nothing.
     */
    public interface ResultListener{
        public void onOk(AQChatMessage messageToDelete);
        public void onCancel();
    }


    private BasicFragment.OnFragmentInteractionListener mListener;
    private ResultListener mResultListener = null;
    private ChatMessageFragment mParentFragment;
    private AQChatMessage mMessageToDelete;


    public void setParentFragment(ChatMessageFragment parent){
        mParentFragment = parent;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a descriptive ClassCastException if the activity does not implement
            // the interface.
            mListener = (BasicFragment.OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aq_dialog_delete_message, container);
    }

    /**
     * mListener is null before onAttach, so until then the call does nothing.
     */
    public void showFragment(Class<? extends BasicFragment> clazz, Bundle arguments) {
        if (mListener != null) {
            mListener.showFragment(clazz, arguments);
        }
    }

    public void executeCommand(int command) {
        // Passes null as the extra argument, and does nothing while the dialog is detached.
        if (mListener != null) {
            mListener.executeCommand(command, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView ok = (TextView) getView().findViewById(R.id.dialog_delete_msg_ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Track.sendEvent("open_dialog_answer", getClass().getSimpleName() + ": OK");
                if(mResultListener != null){
                    // The listener gets whatever message was last set, which is null if
                    // setMessageToDelete was never called.
                    mResultListener.onOk(mMessageToDelete);
                }
                // The dialog is dismissed even when no listener is registered.
                dismiss();
            }
        });

        TextView cancel = (TextView) getView().findViewById(R.id.dialog_delete_msg_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Track.sendEvent("open_dialog_answer", getClass().getSimpleName() + ": cancel");
                if(mResultListener != null){
                    mResultListener.onCancel();
                }

                dismiss();
            }
        });

        ViewUtils.setFonts(view);
    }

    public void registerResultListener(ResultListener lis){
        mResultListener = lis;
    }

    @Override
    public void onStart(){
        super.onStart();
        // The check runs each time the dialog starts, so a dialog shown during pending operations
        // closes before the user can confirm, and the event records the refusal.
        if(mParentFragment != null && mParentFragment.hasPendingOperations()){
            Track.sendEvent("open_dialog", getClass().getSimpleName() + " - NOT ALLOWED: Pending ops");
            dismiss();
            return;
        }
    }

    /**
     * The adapter reuses one instance, so each call replaces the message and the parent from the
     * previous show.
     */
    public void setMessageToDelete(AQChatMessage message, ChatMessageFragment parent) {
        mMessageToDelete = message;
        setParentFragment(parent);
    }
}
