/*
 * Sends one chat message, either to a partner or into a random chat request, and reports the
 * result on the main thread. The constructor builds the message and, for an image, a compressed
 * JPEG attachment whose upload starts at once; its callback links the attachment and sets
 * mAttachmentSaved. sendMessage runs a worker thread that waits for that flag, saves the message,
 * the attachment and any random request, asks for payment, then polls messagePaid. The result code
 * reaches an onMessageSendResult through a main-looper Handler: 0 sent, 1 not enough credits, -1
 * retryable error, -2 final failure.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.administration.Track;
import com.quarovel.adviqo.adviqo_android.app.RestServiceHelper;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQAttachment;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

import retrofit.RetrofitError;

public class SendMessageManager {
    private static final String TAG = SendMessageManager.class.getSimpleName();
    /**
     * Counts down once per sendMessage call, starting at 3, and is set to 0 if the image cannot be
     * compressed.
     */
    private int mTriesLeft = MAX_TRIES_FOR_SENDING;
    private static final int MAX_TRIES_FOR_SENDING = 3;
    Context mContext;
    RandomChatRequest mRandomChatRequest;
    private boolean mSaveInParseComplete = false;
    /**
     * Set by the attachment save callback, or at once when there is no image, and polled by the
     * worker thread.
     */
    private boolean mAttachmentSaved = false;
    User mPartner;
    AQChatMessage mMessage;
    private final AQAttachment mAttachment;

    public SendMessageManager(Context context, @Nullable RandomChatRequest randomChatRequest, User partner, String contentText, Uri imageAttachment, String imageName) {
        mContext = context;
        mRandomChatRequest = randomChatRequest;
        // The partner and the request must be assigned before the message is built, because
        // isInRandomMode and createACL read them, and mContext is needed for compressing the
        // image.
        mPartner = partner;
        mMessage = createAQChatMessage(contentText);
        mAttachment = createAQAttachement(imageAttachment, imageName, mMessage);
    }

    public AQChatMessage getMessage() {
        return mMessage;
    }

    private AQChatMessage createAQChatMessage(String contentText) {
        // A null text is sent as an empty message, with only a warning logged.
        if (contentText == null) {
            contentText = "";
            Logg.w(TAG, "Could not send message");
        }

        // Building a message also turns off the profile's try-for-free flag.
        AQContext.getProfile().setShowTryForFree(false);

        // create the actual message object
        AQChatMessage message = new AQChatMessage();
        message.setMessage(contentText);
        message.setSender(User.getCurrentUser());

        // A random-mode message gets no receiver; sendMessage adds it to the random request
        // instead.
        if (!isInRandomMode()) {
            message.setReceiver(mPartner);
        }

        message.setACL(createACL());
        return message;
    }

    private AQAttachment createAQAttachement(Uri imageAttachment, String imageName, final AQChatMessage forMessage) {
        AQAttachment attachment = null;

        // create attachment if one sent
        if (imageAttachment == null) {
            // With no image there is nothing to wait for, so the flag is set right away.
            mAttachmentSaved = true;
        } else if (imageAttachment != null) {
            attachment = new AQAttachment();

            attachment.setACL(createACL());

            attachment.setTmpUlr(imageAttachment.toString());
            try {
                String name = "android_1.4.0.804_" + imageName + ".jpg";
                ParseFile parseFile = new ParseFile(name,
                        Utils.getCompressedImageFromUri(mContext, imageAttachment, 30));

                AQAttachment.Type type = AQAttachment.Type.IMAGE_JPEG;
                attachment.setFileAndType(parseFile, type);

                // associate the attachment with its sender
                attachment.setSender(User.getCurrentUser());
                attachment.setTmpUlr(imageAttachment.toString());

                final AQAttachment savedAttachment = attachment;

                // The callback runs whether or not the save failed, and either way it links the
                // attachment to the message and sets mAttachmentSaved.
                attachment.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        forMessage.setAttachment(savedAttachment); // associate message with attachment
                        mAttachmentSaved = true;
                    }
                });
            } catch (IOException e) {
                // If compression fails, the attachment has no file, so no try is left and
                // sendMessage reports a final failure (-2) instead of sending it without the image.
                e.printStackTrace();
                mTriesLeft = 0;
            }
        } else {
            mAttachmentSaved = true;
        }
        return attachment;
    }

    private ParseACL createACL() {
        // In a dedicated chat, only the user and the partner may read and write; in random mode,
        // anyone may read but only the user may write.
        ParseACL acl = new ParseACL();

        // me
        acl.setReadAccess(User.getCurrentUser(), true);
        acl.setWriteAccess(User.getCurrentUser(), true);
        if (!isInRandomMode()) {
            // my partner
            acl.setReadAccess(mPartner, true);
            acl.setWriteAccess(mPartner, true);
            acl.setPublicWriteAccess(false);
            acl.setPublicReadAccess(false);

        } else {
            // others in a random match
            acl.setPublicWriteAccess(false);
            acl.setPublicReadAccess(true);
        }
        return acl;
    }

    /**
     * Every callback runs on the main thread, and finished follows each of the other four.
     */
    public interface onMessageSendResult {
        public void finished(SendMessageManager sender);

        public void onMessageSend(SendMessageManager sender, AQChatMessage message);

        public void onNotEnoughCredits(SendMessageManager sender);

        public void onUnknownError(SendMessageManager sender);

        public void finallyFailedSending(SendMessageManager sender);
    }

    public void sendMessage(final onMessageSendResult messageResult) {
        // msg.what carries the result code, and any code other than 0, 1 and -1 ends in
        // finallyFailedSending.
        final Handler hand = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    Track.sendEvent("chat_send", "Send failed, not enough credits");
                    messageResult.onNotEnoughCredits(SendMessageManager.this);
                } else if (msg.what == 0) {
                    Track.sendEvent("chat_send", "Send Successful");
                    if (isInRandomMode()) {
                        Track.sendEvent("action", "ask random question");
                    } else {
                        Track.sendEvent("action", "ask question");
                    }
                    messageResult.onMessageSend(SendMessageManager.this, mMessage);
                } else if (msg.what == -1) {
                    Track.sendEvent("chat_send", "Send NOT Successful, maybe retry.");
                    messageResult.onUnknownError(SendMessageManager.this);
                } else {
                    messageResult.finallyFailedSending(SendMessageManager.this);
                }
                messageResult.finished(SendMessageManager.this);
                return false;
            }
        });

        new Thread(new Runnable() {

            @Override
            public void run() {

                Track.sendEvent("chat_send", "Start Sending message");

                // With the starting 3 tries, calls one to three go ahead and a fourth reports -2
                // at once.
                if (mTriesLeft < 1) {
                    hand.sendEmptyMessage(-2);
                    return;
                } else {
                    mTriesLeft--;
                }

                // wait for attachment to save and assign
                int counter = 20;
                while (!mAttachmentSaved && counter > 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    counter--;
                }

                //at this point we could be not finished, do we really want to send without attachment?
                if (!mAttachmentSaved) {
                    // mAttachment is non-null here: with no image the flag was set in the
                    // constructor, and a failed compression left no tries, so the run stopped
                    // above. The save is started again and -1 lets the caller retry, and the next
                    // run waits for the flag once more.
                    mAttachment.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            mMessage.setAttachment(mAttachment); // associate message with attachment
                            mAttachmentSaved = true;
                        }
                    });
                    hand.sendEmptyMessage(-1);
                    return;
                }

                // save the message
                try {
                    // A blocking save on the worker thread; a failure reports -1 after the try has
                    // already been used.
                    mMessage.save();
                } catch (ParseException e) {
                    e.printStackTrace();
                    hand.sendEmptyMessage(-1);
                    return;
                }

                // save the attachment again
                if (mAttachment != null) {
                    try {
                        // A failure here reports -1 even though the message itself is already
                        // saved.
                        mAttachment.save();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        hand.sendEmptyMessage(-1);
                        return;
                    }
                }

                // create chat request for the message
                if (isInRandomMode()) {
                    // The request is tied to the current user and given this message before it is
                    // saved.
                    mRandomChatRequest.setUser(User.getCurrentUser());
                    mRandomChatRequest.addChatMessage(mMessage);

                    try {
                        mRandomChatRequest.save();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        hand.sendEmptyMessage(-1);
                        return;
                    }

                }

                // process payment in background
                HashMap<String, String> params = new HashMap<String, String>(); // params for payment server call
                params.put("messageID", mMessage.getObjectId());

                try {
                    // The payment call's result and errors are ignored, and whether the message
                    // was paid is decided only by polling messagePaid below.
                    RestServiceHelper.getRestService().payForMessage(mMessage.getObjectId(), "{}");
                } catch (Exception e2) {
                    e2.printStackTrace();

                    if (e2 instanceof RetrofitError) {
                    }
                }
                // check if message is paid: max of 10 retries
                int tries = 0;
                int maxTries = 10;
                // One immediate check, then up to 10 more 1.5 s apart, so about 15 seconds at
                // most.
                boolean paid = checkMessagePayment(mMessage);
                if (!paid) {

                    while (tries < maxTries) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        tries++;
                        paid = checkMessagePayment(mMessage);
                        if (paid) {
                            break;
                        }
                    }
                }

                if (paid) {
                    hand.sendEmptyMessage(0);
                } else {
                    int newCredits = AQContext.getProfile().refreshLocalCredits(4);
                    int costs;
                    if (isInRandomMode()) {
                        costs = BackendCalls.getCostsFor1ChatRandom();
                    } else {
                        costs = BackendCalls.getCostsFor1ChatDedicated();
                    }
                    // An unpaid message with negative credits, or with credits below the cost,
                    // reports 1, and any other case reports -2. For example, with a cost of 5, 3
                    // credits gives 1, -1 gives 1 and 7 gives -2.
                    if (newCredits >= 0 && newCredits < costs) {
                        hand.sendEmptyMessage(1);
                    } else {
                        if (newCredits < 0) {
                            hand.sendEmptyMessage(1);
                        } else {
                            hand.sendEmptyMessage(-2);
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Reloads the object from the backend; if that fails, the error is printed and the locally
     * held messagePaid value is returned.
     */
    private boolean checkMessagePayment(ParseObject msg) {
        try {
            msg.fetch();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return msg.getBoolean("messagePaid");

    }


    public boolean isInRandomMode() {
        // Random mode needs both no partner and a request; with neither set, the message counts as
        // dedicated and its receiver is set to null.
        return mPartner == null && mRandomChatRequest != null;
    }
}
