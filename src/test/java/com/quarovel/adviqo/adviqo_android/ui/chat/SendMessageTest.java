/*
 * Covers sending from the conversation screen: plain text, rejected input, payment failures,
 * gallery and camera pictures, and a random chat handed over to a reader. Each test signs in with
 * a set credit balance and opens ChatMessageFragment through MainActivity's showChat action. It
 * types into the message field and presses send through the private send helper. It then checks
 * the backend through mine and find, the cached credit count, toasts and dialogs.
 * assertSentWithJpeg downloads the stored attachment to check its JPEG size and file name.
 * moreChatsDialog detects the get-more-chats AQDialog by its layout id.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ProfileTest;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.AQDialog;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class SendMessageTest extends ChatTestBase {

    @Test
    public void sendTextIsSavedPaidAndShown() throws Exception {
        // The second argument is the starting credit balance; the later check of 75 follows from
        // 100 minus the 25 charged for this message.
        User me = signedInUser(true, 100);
        String rd = reader("Mia");
        ChatMessageFragment chat = openChat(openMain("showChat", ChatMessageFragment.createNewArguments(rd, "Mia", 1)));
        send(chat, "Will I find love?");
        // The toast text fills "%s" with the price charged, 25 here and 20 in the random chat
        // test.
        waitFor("sent toast", () -> toasted(AQContext.getResString(R.string.E2_0_toast_message_send_wc).replace("%s", "25")), 20000);
        JSONArray sent = mine(me);
        assertEquals(1, sent.length());
        assertEquals("Will I find love?", sent.getJSONObject(0).getString("message"));
        assertEquals(rd, sent.getJSONObject(0).getJSONObject("receiver").getString("objectId"));
        assertTrue(sent.getJSONObject(0).getBoolean("messagePaid"));
        assertEquals(75, AQContext.getProfile().getCredits_cached());
        // Exactly one chat transaction of 25 units must exist for this user.
        assertEquals(1, find("CreditTransaction", new JSONObject().put("userId", me.getObjectId())
                .put("type", "CHAT_TRANSACTION").put("currencyUnits", 25)).length());
        assertEquals("Will I find love?", chat.mAdapter.getItem(chat.mAdapter.getCount() - 1).getMessage());
        // The input field is emptied once the message is sent.
        assertEquals("", ((EditText) chat.getView().findViewById(R.id.chat_message_text)).getText().toString());
        String readerId = find("Reader", new JSONObject().put("user", ptr("_User", rd))).getJSONObject(0).getString("objectId");
        // lastReader points at the Reader row, not the reader's _User, so its id is looked up in
        // the Reader class first.
        waitFor("Mia is the last reader", () -> { // a Reader, as the random chooser reads it
            JSONObject last = aqUser(me).optJSONObject("lastReader");
            return last != null && readerId.equals(last.optString("objectId"));
        }, 10000);
    }

    @Test
    public void emptyTooLongUnpaidAndTooFewCredits() throws Exception {
        User me = signedInUser(true, 30);
        String rd = reader("Kim");
        MainActivity main = openMain("showChat", ChatMessageFragment.createNewArguments(rd, "Kim", 1));
        ChatMessageFragment chat = openChat(main);
        // Waits until the cached balance is the signed-in 30, so the later drop to 10 can only
        // come from the server refusing payment.
        waitFor("credits", () -> AQContext.getProfile().getCredits_cached() == 30, 10000);

        // A text of spaces only adds nothing to the adapter and stores nothing.
        send(chat, "   ");
        idleFor(1000);
        assertEquals(0, chat.mAdapter.getCount());
        assertEquals(0, mine(me).length());

        EditText text = (EditText) chat.getView().findViewById(R.id.chat_message_text);
        // new char[600] is 600 '\0' characters, which the replace turns into 600 'x'; the field
        // keeps 500 of them.
        text.setText(new String(new char[600]).replace('\0', 'x'));
        assertEquals(500, text.length()); // BackendCalls' chat character limit
        // Replacing the last character with two would make 501; the length stays 500 and the
        // size-limit toast is shown.
        text.getText().replace(499, 500, "yz"); // typing on at the limit, as a keyboard replaces its word
        assertEquals(500, text.length());
        assertTrue(toasted(AQContext.getResString(R.string.E2_0_chat_max_text_size)));

        // the server has only 10 credits left, the app still counts 30: payForMessage refuses it
        master("POST", "classes/CreditTransaction", new JSONObject().put("userId", me.getObjectId())
                .put("type", "REMOVED_TRANSACTION").put("currencyUnits", 20));
        // The server now holds 30 - 20 = 10 credits while the app still caches 30. The message is
        // stored unpaid and the cached count is corrected to 10.
        send(chat, "pay me");
        waitFor("payment failed dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Payment failed, not enought credits".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 40000);
        // This is the only message stored so far, so index 0 is "pay me".
        assertFalse(mine(me).getJSONObject(0).optBoolean("messagePaid"));
        assertEquals(10, AQContext.getProfile().getCredits_cached());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With 10 credits cached, sending opens the get-more-chats dialog and stores nothing,
        // leaving the count at 1.
        send(chat, "once more"); // too few credits now: "get more chats", nothing sent
        waitFor("get more chats", () -> moreChatsDialog(main), 5000);
        idleFor(1000);
        assertEquals(1, mine(me).length());
    }

    @Test
    public void galleryAndCameraPicturesAreSentAsJpeg() throws Exception {
        User me = signedInUser(true, 100);
        String rd = reader("Pia");
        ActivityController<MainActivity> ctl = open("showChat", ChatMessageFragment.createNewArguments(rd, "Pia", 1));
        ChatMessageFragment chat = openChat(ctl.get());
        ShadowActivity screen = shadowOf(ctl.get());

        chat.getView().findViewById(R.id.attachment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // gallery
        idleFor(100);
        // getNextStartedActivityForResult removes the intent from the queue, so a later call
        // returns the next start.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(ctl.get().getCacheDir(), "picked.jpg");
        write(picked);
        // The picked image comes back as a file Uri in the result data, as a gallery would return
        // it.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.attachment_preview).getVisibility());
        // An empty text is accepted here because a picture is attached.
        send(chat, "");
        // jpeg() draws 64 by 48 pixels, so the gallery picture keeps that size.
        assertSentWithJpeg(me, chat, 1, "_PhotoLibrary.jpg", 64, 48);

        // Registers ProfileTest's media provider under the MediaStore authority before the camera
        // flow.
        Robolectric.setupContentProvider(ProfileTest.MediaScanner.class, MediaStore.AUTHORITY);
        chat.getView().findViewById(R.id.attachment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // camera
        idleFor(100);
        Intent shoot = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The test writes the picture to the output path the app chose, as a camera app would.
        File shot = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(shot);
        // With the EXIF orientation set to a 90 degree turn, the expected stored size swaps to 48
        // by 64.
        ExifInterface exif = new ExifInterface(shot.getPath()); // taken with the phone turned: sent upright
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera result carries no data, so the app has to read the picture from its own
        // output path.
        screen.receiveResult(shoot, Activity.RESULT_OK, null);
        send(chat, "and this one?");
        assertSentWithJpeg(me, chat, 2, "_Camera.jpg", 48, 64);

        chat.getView().findViewById(R.id.attachment).performClick(); // a picture that can't be read any more
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Deletes the file behind the fragment's private imageAttachment Uri, read by reflection,
        // so the send has no picture to upload.
        new File(((Uri) ReflectionHelpers.getField(chat, "imageAttachment")).getPath()).delete(); // its copy cleared
        send(chat, "lost picture");
        waitFor("could not send", () -> AQContext.getResString(R.string.E2_0_send_failed_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000);
        // Still two messages: the failed send stored nothing.
        assertEquals(2, mine(me).length()); // not sent without its picture
    }

    @Test
    public void randomChatTurnsIntoTheAssignedReadersChat() throws Exception {
        User me = signedInUser(true, 100);
        String rd = reader("Zoe");
        // An empty partner id and name with 0 open the chat in random mode.
        ActivityController<MainActivity> ctl = open("showChat", ChatMessageFragment.createNewArguments("", "", 0));
        ChatMessageFragment chat = openChat(ctl.get());
        assertTrue(chat.isInRandomMode());
        send(chat, "Who will answer me?");
        waitFor("sent toast", () -> toasted(AQContext.getResString(R.string.E2_0_toast_message_send_wc).replace("%s", "20")), 20000);
        JSONArray requests = find("RandomChatRequest", new JSONObject().put("user", ptr("_User", me.getObjectId())));
        assertEquals(1, requests.length());
        JSONObject msg = mine(me).getJSONObject(0);
        // A random message has no receiver; the request's messages array must point at it.
        assertFalse(msg.has("receiver"));
        assertTrue(msg.getBoolean("messagePaid"));
        assertEquals(msg.getString("objectId"), requests.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("objectId"));

        String readerId = find("Reader", new JSONObject().put("user", ptr("_User", rd))).getJSONObject(0).getString("objectId");
        // Assigns the reader to the request with the master key, standing in for the assignment
        // the test cannot wait for.
        master("PUT", "classes/RandomChatRequest/" + requests.getJSONObject(0).getString("objectId"),
                new JSONObject().put("reader", ptr("Reader", readerId)));
        // A pause and resume makes the screen check the request again; the wait then needs a
        // different fragment than the random one.
        ctl.pause().resume();
        waitFor("Zoe's chat", () -> shown(ctl.get()) instanceof ChatMessageFragment && shown(ctl.get()) != chat, 20000);
        assertEquals(rd, shown(ctl.get()).getArguments().getString(ChatMessageFragment.ARG_PARTNER_ID));
        ChatMessageFragment zoe = openChat(ctl.get());
        assertFalse(zoe.isInRandomMode());
        assertEquals("Who will answer me?", zoe.mAdapter.getItem(0).getMessage()); // the question, now to Zoe
        // The history shows a single row under Zoe's name rather than the random placeholder.
        ListView rows = historyList(openMain("showChatHistory", null));
        waitFor("Zoe's row", () -> rows.getChildCount() == 1 && "Zoe".equals(((TextView) rows.getChildAt(0)
                .findViewById(R.id.call_chat_entry_advisor_name)).getText().toString()), 20000);
    }

    /**
     * Sends without waiting; each caller waits for its own toast, dialog or stored record.
     */
    private static void send(ChatMessageFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chat_message_text)).setText(text);
        chat.getView().findViewById(R.id.send_button).performClick();
    }

    /**
     * All stored messages with me as sender, in the order the find returns them.
     */
    private static JSONArray mine(User me) throws Exception {
        return find("ChatMessage", new JSONObject().put("sender", ptr("_User", me.getObjectId())));
    }

    private static void write(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg());
        }
    }

    /** The count-th message of mine is paid, has a JPEG attachment of that size and name, and its row shows it. */
    private static void assertSentWithJpeg(User me, ChatMessageFragment chat, int count, String nameEnd, int w, int h) throws Exception {
        // Waits both for the count-th message to exist and for it to be paid, since payment may
        // land after the message is saved.
        waitFor("message paid", () -> mine(me).length() == count
                && mine(me).getJSONObject(count - 1).optBoolean("messagePaid"), 20000);
        JSONObject att = get("Attachment", mine(me).getJSONObject(count - 1).getJSONObject("attachment").getString("objectId"));
        assertEquals(0, att.getInt("type")); // IMAGE_JPEG
        String name = att.getJSONObject("file").getString("name");
        // The name is passed as the failure text, so a mismatch shows the stored name.
        assertTrue(name, name.endsWith("android_1.4.0.804" + nameEnd));
        ImageReader jpeg = ImageIO.getImageReadersByFormatName("jpeg").next();
        jpeg.setInput(ImageIO.createImageInputStream(new URL(att.getJSONObject("file").getString("url")).openStream()));
        // Reads only the image header and compares "width x height" strings, for example "64x48".
        assertEquals(w + "x" + h, jpeg.getWidth(0) + "x" + jpeg.getHeight(0));
        waitFor("shown", () -> chat.mAdapter.getCount() == count, 5000);
        ListView list = (ListView) chat.getView().findViewById(R.id.messagesListView);
        // Builds a fresh row view from the adapter for the new message instead of reading a list
        // child, so the check does not depend on layout.
        assertEquals(View.VISIBLE, list.getAdapter().getView(count - 1, null, list).findViewById(R.id.parent_attachment).getVisibility());
    }

    private static boolean moreChatsDialog(MainActivity main) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof AQDialog && f.isAdded()
                    && (int) ReflectionHelpers.getField(f, "mResID") == R.layout.aq_dialog_get_what_you_need_chats) return true;
        }
        return false;
    }
}
