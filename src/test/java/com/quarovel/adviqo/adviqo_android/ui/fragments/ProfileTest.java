/*
 * Exercises the profile screen end to end under Robolectric. It loads a signed-in user's name,
 * e-mail, birthday, gender and product-info opt-in from the server, saves edits back, rejects bad
 * input with toasts, and picks, crops and uploads a profile photo. openProfile seeds the e-mail
 * through a PUT on the users entry, clears the cached profile and walks from the account grid to
 * ProfileFragment; save presses OK and waits for one named toast. Results are checked on the
 * server through the users entry and the user's AQUser record, so each test uses its own signed-in
 * user and nanoTime-based addresses.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import static com.quarovel.adviqo.adviqo_android.ui.account.AccountTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.account.AccountFragment;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.imageio.ImageIO;

public class ProfileTest extends AppTestBase {

    /** A signed-in user with a profile and a stored e-mail, on MainActivity's profile screen. */
    static MainActivity openProfile(User u, String email) throws Exception {
        // The opt-in is set to true here so that the load test sees it checked and a single click
        // turns it off.
        master("PUT", "users/" + u.getObjectId(), new JSONObject().put("email", email)
                .put("sendProductInformations", true));
        AQContext.getProfile().resetMyUser(); // a new process has no cached profile
        MainActivity main = launchApp(true);
        RecyclerView grid = openAccount(main);
        grid.getChildAt(2).performClick(); // calls disabled: chat, balance, profile, favourites
        waitFor("profile", () -> shown(main) instanceof ProfileFragment, 10000);
        return main;
    }

    /** Clicks save and waits for the given toast. */
    static void save(MainActivity main, int toastId) throws Exception {
        // Saving reports success and each failed check with its own toast, so waiting for the
        // exact text shows which branch the app took.
        main.findViewById(R.id.profile_ok_btn).performClick();
        String expected = main.getString(toastId);
        waitFor(expected, () -> expected.equals(toast()), 10000);
    }

    /**
     * Writes straight into the view; no key events are sent.
     */
    static void setText(MainActivity main, int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    @Test
    public void profileLoadsFromTheServerAndSavesBack() throws Exception {
        User u = signedInUser(true, 0);
        String mail = "p" + System.nanoTime() + "@example.com";
        MainActivity main = openProfile(u, mail);

        // The expected Tester, 24.04.1980 and female values are those of the profile that
        // signedInUser(true, 0) sets up.
        assertEquals("Tester", ((TextView) main.findViewById(R.id.profile_name_et)).getText().toString());
        assertEquals(mail, ((TextView) main.findViewById(R.id.profile_email_et)).getText().toString());
        assertEquals("24.04.1980", ((TextView) main.findViewById(R.id.profile_date_tv)).getText().toString());
        assertTrue(((CheckedTextView) main.findViewById(R.id.profile_gender_female_cb)).isChecked());
        assertTrue("product-info opt-in", ((CheckedTextView) main.findViewById(R.id.profile_email_checkbox)).isChecked());

        String newMail = "n" + System.nanoTime() + "@example.com";
        setText(main, R.id.profile_name_et, "Marta");
        setText(main, R.id.profile_email_et, newMail);
        // Clicking the male box must store gender 2 on the AQUser record, as checked below.
        main.findViewById(R.id.profile_gender_male_cb).performClick();
        // Toggles the opt-in from true to false, which the users entry must show after the save.
        main.findViewById(R.id.profile_email_checkbox).performClick();
        pickDate(main, 1990, Calendar.MAY, 10);
        // The date label uses day.month.year with two-digit day and month, so 10 May 1990 reads
        // 10.05.1990.
        assertEquals("10.05.1990", ((TextView) main.findViewById(R.id.profile_date_tv)).getText().toString());
        save(main, R.string.C10_0_toast_profile_saved);
        waitFor("back on the account grid", () -> shown(main) instanceof AccountFragment, 5000);

        JSONObject aq = aqUser(u);
        assertEquals("Marta", aq.getString("name"));
        assertEquals(2, aq.getInt("gender"));
        Calendar birth = Calendar.getInstance();
        // The birthday is stored as an ISO instant and compared field by field in the default time
        // zone.
        birth.setTime(Date.from(Instant.parse(aq.getJSONObject("birthday").getString("iso"))));
        assertEquals(1990, birth.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birth.get(Calendar.MONTH));
        assertEquals(10, birth.get(Calendar.DAY_OF_MONTH));
        JSONObject user = master("GET", "users/" + u.getObjectId(), null);
        assertEquals(newMail, user.getString("email"));
        assertEquals(false, user.getBoolean("sendProductInformations"));
    }

    @Test
    public void profileChecksShowTheirMessagesAndKeepTheScreen() throws Exception {
        // A second user owns the taken address, so that the third save runs into the already-taken
        // check.
        User other = signedInUser(false, 0);
        String taken = "t" + System.nanoTime() + "@example.com";
        master("PUT", "users/" + other.getObjectId(), new JSONObject().put("email", taken));
        User u = signedInUser(true, 0);
        String mail = "c" + System.nanoTime() + "@example.com";
        MainActivity main = openProfile(u, mail);

        // An address without a domain plus a one-letter name: only the mail toast is expected, and
        // the final check shows that the name was not written either.
        setText(main, R.id.profile_email_et, "no-mail@");
        setText(main, R.id.profile_name_et, "X");
        save(main, R.string.C10_0_toast_new_mail_invalid);

        setText(main, R.id.profile_email_et, mail);
        // A birthday exactly 17 years before today must fail the 18-year age check.
        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -17);
        pickDate(main, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        save(main, R.string.older_than_18_toast);

        // Restores a valid birthday, so that only the taken address is wrong for the last save.
        pickDate(main, 1980, Calendar.APRIL, 24);
        setText(main, R.id.profile_email_et, taken);
        save(main, R.string.A4_0_toast_mail_already_taken);
        assertTrue(shown(main) instanceof ProfileFragment);

        JSONObject aq = aqUser(u);
        assertEquals("a one-letter name is not written", "Tester", aq.getString("name"));
        // Only the 1980-04-2 prefix is checked, so a stored instant that a time-zone offset moves
        // to the 23rd still passes.
        assertTrue(aq.getJSONObject("birthday").getString("iso").startsWith("1980-04-2"));
        assertEquals(mail, master("GET", "users/" + u.getObjectId(), null).getString("email"));
    }

    @Test
    public void firstBirthdayAndCapitalMailSaveAsEntered() throws Exception {
        User u = signedInUser(true, 0);
        // Removes the birthday field from the AQUser record with a Delete operation, so the date
        // is picked for the first time.
        master("PUT", "classes/AQUser/" + aqUser(u).getString("objectId"),
                new JSONObject().put("birthday", new JSONObject().put("__op", "Delete")));
        MainActivity main = openProfile(u, "b" + System.nanoTime() + "@example.com");
        String mail = "IRIS" + System.nanoTime() + "@example.com";
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // "I" lower-cases to a dotless i there
        // The locale is restored in finally, so a failed save does not leave Turkish as the
        // default for later tests.
        try {
            setText(main, R.id.profile_email_et, mail);
            pickDate(main, 1990, Calendar.MAY, 10);
            save(main, R.string.C10_0_toast_profile_saved);
        } finally {
            Locale.setDefault(before);
        }
        // Lower-casing in the root locale turns IRIS into iris with plain dotted i, so the stored
        // address must not contain the Turkish dotless i.
        assertEquals(mail.toLowerCase(Locale.ROOT), master("GET", "users/" + u.getObjectId(), null).getString("email"));
        Calendar birth = Calendar.getInstance();
        birth.setTime(AQContext.getProfile().getBirthday());
        // The era and year checks confirm that the first birthday is stored as 1990 AD, as picked.
        assertEquals(GregorianCalendar.AD, birth.get(Calendar.ERA));
        assertEquals(1990, birth.get(Calendar.YEAR));
    }

    /**
     * Encodes an all-black square RGB image with the given side length as PNG bytes.
     */
    static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Plays android-crop: checks the square crop was asked for, delivers an 80 px crop, returns the source. */
    static Uri crop(MainActivity main) throws Exception {
        // The crop request is taken as the next activity started for a result, so this must run
        // right after the source image was delivered.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the 80-pixel square to the output path the app asked for, as the crop activity
        // would, before reporting success.
        Files.write(new File(out.getPath()).toPath(), png(80));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        // The crop's input uri is returned so that callers can compare it with the gallery or
        // camera image.
        return crop.getData();
    }

    static String savedPhoto(User u, String before) throws Exception {
        try {
            // Polls the AQUser record for up to 15 seconds until its profile_picture name differs
            // from before; with an empty before, any uploaded picture counts.
            waitFor("photo saved", () -> aqUser(u).has("profile_picture")
                    && !aqUser(u).getJSONObject("profile_picture").getString("name").equals(before), 15000);
        } catch (AssertionError e) {
            // On timeout, the app-side AQUser id, dirty flag and picture url are appended to the
            // failure message.
            AQUser mine = AQContext.getProfile().getMyself();
            throw new AssertionError(e.getMessage() + "; the app's AQUser " + mine.getObjectId() + " dirty "
                    + mine.isDirty() + ", picture " + mine.getProfileImageUrl(), e);
        }
        // Returns the new file name, so a later call can wait for a different one.
        return aqUser(u).getJSONObject("profile_picture").getString("name");
    }

    static void choosePhotoSource(MainActivity main, int button) {
        // Tapping the photo opens a source dialog; in the test below BUTTON_POSITIVE picks the
        // gallery and BUTTON_NEUTRAL the camera.
        main.findViewById(R.id.ib_custom_profile_photo).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        // Runs pending main-looper tasks, so the chosen source's activity start is recorded before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stand-in for the device's media provider: Android scans the camera's file:// output into the
     * MediaStore for apps targeting an SDK below 30; this answers with the file's own uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call by turning the path in arg into a file uri under EXTRA_STREAM; the
         * remaining members do nothing.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photoFromGalleryOrCameraIsCroppedSquareSavedAndShown() throws Exception {
        User u = signedInUser(true, 0);
        MainActivity main = openProfile(u, "f" + System.nanoTime() + "@example.com");

        choosePhotoSource(main, DialogInterface.BUTTON_POSITIVE); // gallery
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery pick is a content uri whose stream is a registered 120-pixel PNG.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(120)));
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop reads from a local file rather than the content uri, so that file must exist.
        assertTrue(new File(crop(main).getPath()).exists());
        String first = savedPhoto(u, "");
        ImageView shownPhoto = (ImageView) main.findViewById(R.id.ib_custom_profile_photo);
        // The shown image must be the 80-pixel crop, not the 120-pixel original.
        assertEquals("the crop is shown", 80, ((BitmapDrawable) shownPhoto.getDrawable()).getBitmap().getWidth());

        // Registers MediaScanner under the MediaStore authority before the camera path runs.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        choosePhotoSource(main, DialogInterface.BUTTON_NEUTRAL); // camera
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(shot.getPath()).toPath(), png(100));
        // The camera result carries no data intent, so the app must read the image from the
        // EXTRA_OUTPUT path it supplied.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The crop must start from the camera's output file itself.
        assertEquals(shot, crop(main));
        savedPhoto(u, first);
        // The uploaded picture's url must be reachable and answer HTTP 200.
        URL url = new URL(aqUser(u).getJSONObject("profile_picture").getString("url"));
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }
}
