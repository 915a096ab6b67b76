/*
 * Checks the device flow end to end against the local server. It covers registering this phone
 * from the menu, updating it, being refused for an unknown uuid, sending a refreshed push token to
 * the stored device, and showing a push message as a toast with vibration. Steps go through real
 * activity and service objects and wait on toast counts or server state, because the requests
 * finish asynchronously.
 */
package se.dorrelio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.DeviceService;
import se.dorrelio.services.PLFirebaseInstanceIdService;
import se.dorrelio.services.PLFirebaseMessagingService;
import se.dorrelio.services.SettingsSession;

public class DeviceTest extends AppHarness {

    /** Opens the register screen from the menu, sees the name shown, types one and taps the button. */
    private static RegisterDeviceActivity register(MainActivity main, String shown, String name)
            throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_register_device);
        // In Robolectric the menu click only records the start intent, so the register screen is
        // built by hand from that intent.
        RegisterDeviceActivity screen = Robolectric.buildActivity(RegisterDeviceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView field = screen.findViewById(R.id.device_name);
        // The prefilled name is checked before typing, which covers both the adapter's name on
        // first use and a stored device name later.
        assertEquals(shown, field.getText().toString());
        field.setText(name);
        press(screen);
        return screen;
    }

    /** Taps the register button and waits for the toast that answers it. */
    private static void press(RegisterDeviceActivity screen) throws Exception {
        // The toast count is taken before the click so the wait ends on the answer to this press,
        // not on an earlier toast.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.register_device_button).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void registerThenUpdateThisDevice() throws Exception {
        MainActivity main = startLoggedIn();
        SettingsSession settings = SettingsSession.getInstance();
        // With no device name stored yet, this adapter name is what the first register screen is
        // expected to show.
        BluetoothAdapter.getDefaultAdapter().setName("Pixel 8");

        RegisterDeviceActivity first = register(main, "Pixel 8", "Anna's phone");
        assertEquals(first.getString(R.string.device_registered), ShadowToast.getTextOfLatestToast());
        String uuid = settings.getDeviceUuid();
        JSONObject device = server.devices.get(uuid);
        assertEquals("Anna's phone", settings.getDeviceName());
        assertEquals("Anna's phone", device.getString("name"));
        // FirebaseInstanceId keeps one random token per process, so the server must hold exactly
        // that token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("token"));
        assertEquals("Android", device.getString("type"));

        // Pressed again on the same screen, the button updates the device it just registered.
        int devices = server.devices.size();
        press(first);
        // An unchanged count shows the second press updated the device with the stored uuid
        // instead of registering another.
        assertEquals(devices, server.devices.size());

        RegisterDeviceActivity second = register(main, "Anna's phone", "Kitchen phone");
        // The second screen opens with the stored name and an Update label, so settings keep the
        // uuid and name between screens.
        assertEquals("Update",
                ((TextView) second.findViewById(R.id.register_device_button)).getText().toString());
        assertEquals(uuid, settings.getDeviceUuid());
        assertEquals("Kitchen phone", settings.getDeviceName());
        assertEquals("Kitchen phone", server.devices.get(uuid).getString("name"));

        // A device that the server doesn't know is refused, and nothing is stored.
        settings.setDeviceUuid("no-such-device");
        register(main, "Kitchen phone", "Hall phone");
        assertEquals("com.android.volley.ClientError", ShadowToast.getTextOfLatestToast());
        assertEquals("Kitchen phone", settings.getDeviceName());
    }

    @Test
    public void newPushTokenReachesTheStoredDevice() throws Exception {
        startLoggedIn();
        SettingsSession settings = SettingsSession.getInstance();
        // Registers directly through the service with a fixed old token, storing uuid and name as
        // the register screen does, so the refresh has a device to update.
        DeviceService.getInstance().registerDevice("Anna's phone", "old-token", result -> {
            settings.setDeviceUuid(result.uuid);
            settings.setDeviceName(result.name);
        });
        String uuid = await(settings::getDeviceUuid);

        // onTokenRefresh is called by hand; the app's service is expected to send the current
        // token for the stored uuid.
        Robolectric.buildService(PLFirebaseInstanceIdService.class).create().get().onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        // The old token was a fixed string, so matching the process token shows the update reached
        // the server.
        await(() -> token.equals(server.devices.get(uuid).getString("token")));
    }

    @Test
    public void pushMessageShowsItsBodyAndVibrates() throws Exception {
        PLFirebaseMessagingService service =
                Robolectric.buildService(PLFirebaseMessagingService.class).create().get();
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);

        // A message without a notification must show no toast. idle runs whatever the service
        // posted to the main looper before the check.
        service.onMessageReceived(new RemoteMessage(null));
        shadowOf(service.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Front door: alarm")));
        shadowOf(service.getMainLooper()).idle();
        assertEquals("Front door: alarm", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
