/*
 * Base for the Robolectric tests in this package. Before each test it makes sure the local
 * AlarmServer is running and clears the static instance field of five service classes by
 * reflection, so each test builds those services again. Tests then call startLoggedIn to store a
 * token the server issued and wait for the unit list. They use await to pump the main looper until
 * an asynchronous result shows.
 */
package se.dorrelio.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AlarmServer;
import se.dorrelio.dorrelio.R;
import se.dorrelio.services.AccountService;
import se.dorrelio.services.DeviceService;
import se.dorrelio.services.NetworkSession;
import se.dorrelio.services.SettingsSession;
import se.dorrelio.services.UnitService;

/**
 * Runs each test on a fresh app against the server stand-in: the app's singletons outlive a test,
 * so they are dropped before each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String EMAIL = "anna@example.com";
    static final String PASSWORD = "alarm123";

    /**
     * This is the same server for every test in the process, since start returns the one already
     * running. Its data and devices carry over between tests unless a test restores them.
     */
    AlarmServer server;

    @Before
    public void freshApp() throws Exception {
        server = AlarmServer.start();
        for (Class<?> type : new Class<?>[] {SettingsSession.class, NetworkSession.class,
                AccountService.class, UnitService.class, DeviceService.class}) {
            // getDeclaredField throws NoSuchFieldException if one of these classes has no field
            // named instance, which fails every test at setup.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null target is accepted here only because the field is static.
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the probe gives something other than null or false. */
    static <T> T await(Callable<T> probe) throws Exception {
        // Up to 500 ticks, each with 20 ms of looper time and a 20 ms real sleep, so the wait
        // lasts about ten seconds before timing out. The sleep gives work on other threads, such
        // as the HTTP server's, time to finish.
        for (int tick = 0; tick < 500; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = probe.call();
            // Boolean.FALSE counts as not ready, so a probe can be a plain condition. Any other
            // non-null value is returned, including Boolean.TRUE.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The fragment in fragment_container when it is of the type, else null. */
    static <T> T shown(MainActivity main, Class<T> type) {
        Object shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return type.isInstance(shown) ? type.cast(shown) : null;
    }

    static UnitListFragment unitList(MainActivity main) {
        return shown(main, UnitListFragment.class);
    }

    /** MainActivity started with a stored token that the server accepts, its units listed. */
    MainActivity startLoggedIn() throws Exception {
        SettingsSession.initialize(RuntimeEnvironment.getApplication())
                .setToken(server.login(EMAIL, PASSWORD));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both checks are made because callers read rows through the adapter, so a shown fragment
        // without one is not enough.
        await(() -> unitList(main) != null && unitList(main).getListAdapter() != null);
        return main;
    }
}
