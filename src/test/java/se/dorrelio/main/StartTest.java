/*
 * Checks MainActivity's first screen. With a token the server accepts, it lists two units. With no
 * token, or one the server doesn't know, it starts LoginActivity for a result with request code 1.
 */
package se.dorrelio.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import se.dorrelio.services.SettingsSession;

public class StartTest extends AppHarness {

    @Test
    public void acceptedTokenShowsUnitList() throws Exception {
        ListAdapter rows = unitList(startLoggedIn()).getListAdapter();

        assertEquals(2, rows.getCount());
    }

    @Test
    public void missingOrRefusedTokenOpensLogin() throws Exception {
        for (String token : new String[] {null, "no-such-session"}) {
            // freshApp runs again so the second token meets new singletons, not those left by the
            // first pass.
            freshApp();
            SettingsSession.initialize(RuntimeEnvironment.getApplication()).setToken(token);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            IntentForResult login = await(() -> shadowOf(main).getNextStartedActivityForResult());
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(1, login.requestCode);
        }
    }
}
