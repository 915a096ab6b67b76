/*
 * Drives LoginActivity as MainActivity opens it for a result when no token is stored. It checks
 * that good credentials store the email and a token and lead to the unit list. It also checks that
 * empty, malformed and wrong input keep the form open with field errors. Results are handed back
 * to MainActivity by hand, because activities built separately in Robolectric don't return them on
 * their own.
 */
package se.dorrelio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.NetworkSession;
import se.dorrelio.services.SettingsSession;

public class LoginTest extends AppHarness {

    /**
     * Both fields are set by openLogin and read by the tests, so openLogin must run first.
     */
    private MainActivity main;
    private IntentForResult request;

    private LoginActivity openLogin() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After freshApp no token is stored, so MainActivity starts the login for a result. The
        // request keeps the intent and code to answer with.
        request = await(() -> shadowOf(main).getNextStartedActivityForResult());
        return Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
    }

    private static TextView signIn(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Returns the password field, where a refusal from the server shows, so callers can wait
        // on its error.
        return login.findViewById(R.id.password);
    }

    @Test
    public void loginStoresTokenAndShowsUnits() throws Exception {
        LoginActivity login = openLogin();
        signIn(login, EMAIL, PASSWORD);
        await(login::isFinishing);
        // Passes the login's result code and data back to MainActivity as Android would when the
        // login finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());

        SettingsSession settings = SettingsSession.getInstance();
        assertEquals(EMAIL, settings.getEmail());
        assertTrue(NetworkSession.getInstance().hasAuthToken());
        assertEquals(2, await(() -> unitList(main).getListAdapter()).getCount());

        // The next start has the stored email filled in.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(EMAIL, ((TextView) next.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void refusedLoginShowsErrors() throws Exception {
        LoginActivity login = openLogin();
        TextView email = login.findViewById(R.id.email);

        // Empty and malformed emails are checked without await, so they must be rejected at once,
        // before any request is sent.
        signIn(login, "", PASSWORD);
        assertEquals(login.getString(R.string.error_field_required), email.getError());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        signIn(login, "anna.example.com", PASSWORD);
        assertEquals(login.getString(R.string.error_invalid_email), email.getError());

        TextView password = signIn(login, EMAIL, "wrong");
        // A valid email clears the earlier email error. The password error only comes after the
        // server answers 401, hence the await.
        assertNull(email.getError());
        assertEquals(login.getString(R.string.error_incorrect_password),
                await(password::getError).toString());
        assertFalse(login.isFinishing());
    }
}
