package com.quarovel.adviqo.adviqo_android.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseUser;
import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

public class RegisterTest extends AppTestBase {
    private RegisterActivity ra;

    @Before
    public void freshProfile() {
        AQContext.getProfile().resetMyUser(); // a new process has no cached profile
    }

    private RegisterActivity start() throws Exception {
        Intent i = new Intent("start_main", null, RuntimeEnvironment.getApplication(), RegisterActivity.class);
        ra = Robolectric.buildActivity(RegisterActivity.class, i).setup().visible().get();
        return ra;
    }

    private Fragment current() {
        return ra.getFragmentManager().findFragmentById(R.id.register_fragment);
    }

    private void waitForScreen(Class<?> cls) throws Exception {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(current()), 20000);
    }

    private void click(int id) {
        assertTrue(ra.findViewById(id).performClick());
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private String smsCode(String phone) throws Exception {
        JSONArray r = master("GET", "classes/SMSCode?where="
                + URLEncoder.encode("{\"phoneNumber\":\"" + phone + "\"}", "UTF-8"), null).getJSONArray("results");
        return r.length() > 0 ? r.getJSONObject(0).getString("code") : null;
    }

    @Test
    public void newUserRegistersWithPhoneAndSmsCode() throws Exception {
        start();
        waitForScreen(WelcomeScreenFragment.class);
        click(R.id.welcome_ok_btn);
        waitForScreen(Register1FragmentNEW.class);
        Spinner country = (Spinner) ra.findViewById(R.id.register1_spinnner_phone);
        waitFor("countries", () -> country.getAdapter() != null && country.getCount() > 1, 10000);
        country.setSelection(1); // DE, position 1 on the server
        String local = "0171" + (1000000 + (System.nanoTime() % 8999999));
        ((EditText) ra.findViewById(R.id.register1_et_phone)).setText(local);
        click(R.id.register_btn_ok);
        waitForScreen(Register2Fragment.class);
        String phone = "0049" + local.substring(1);
        final String[] code = new String[1];
        waitFor("SMS code", () -> (code[0] = smsCode(phone)) != null, 10000);
        ((EditText) ra.findViewById(R.id.register2_et_code)).setText(code[0]);
        click(R.id.register2_btn_ok);
        waitFor("MainActivity", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("complete_your_profile", next.getAction());
        assertEquals(phone, ParseUser.getCurrentUser().getUsername());
    }
}
