/*
 * Screen for naming this device and either registering it or updating its record through
 * DeviceService, along with the Firebase messaging token. onCreate reads the stored device name
 * and UUID from SettingsSession and pre-fills the form. The button then calls registerDevice with
 * the typed name. Results come back in Volley listeners, which save the returned UUID and name to
 * the session and show a toast.
 */
package se.dorrelio.main;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;

import com.google.firebase.iid.FirebaseInstanceId;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.DeviceService;
import se.dorrelio.services.DeviceService.DeviceResult;
import se.dorrelio.services.SettingsSession;

public class RegisterDeviceActivity extends AppCompatActivity {
    /**
     * Shared service instance, used both for the Bluetooth name default and for the register and
     * update calls.
     */
    private final DeviceService registry = DeviceService.getInstance();

    private EditText deviceNameField;
    /**
     * Holds the stored device UUID and is null when none is stored. It decides between
     * registerDevice and updateDevice, and is set in onCreate and by a successful registration.
     */
    private String deviceUuid;
    private SettingsSession session = null;

    private void registerDevice(String deviceName) {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Captured by the listeners below as the context for their toasts.
        RegisterDeviceActivity activity = this;

        // The current FCM token is read on each click and sent with both the register and the
        // update call.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        // With no stored UUID this creates a new record; otherwise it updates the stored one.
        if (deviceUuid == null) {
            registry.registerDevice(deviceName, fcmToken, new Response.Listener<DeviceResult>() {
                @Override
                public void onResponse(DeviceResult result) {
                    Toast toast;
                    // On failure the error text is shown and the session is left unchanged.
                    if (result.error != null) {
                        toast = Toast.makeText(activity, result.error.toString(), Toast.LENGTH_LONG);
                    } else {
                        // Saving the new UUID in the session and in deviceUuid sends later clicks,
                        // and later visits to this screen, down the update path.
                        session.setDeviceUuid(result.uuid);
                        session.setDeviceName(result.name);
                        deviceUuid = result.uuid;
                        toast = Toast.makeText(activity, R.string.device_registered, Toast.LENGTH_LONG);
                    }
                    toast.show();
                }
            });
        } else {
            registry.updateDevice(deviceUuid, deviceName, fcmToken, new Response.Listener<DeviceResult>() {
                @Override
                public void onResponse(DeviceResult result) {
                    Toast toast;
                    if (result.error != null) {
                        toast = Toast.makeText(activity, result.error.toString(), Toast.LENGTH_LONG);
                    } else {
                        // Stores whatever UUID and name the server returns, so the session follows
                        // the server's record.
                        session.setDeviceUuid(result.uuid);
                        session.setDeviceName(result.name);
                        toast = Toast.makeText(activity, R.string.device_registered, Toast.LENGTH_LONG);
                    }
                    toast.show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device);

        session = SettingsSession.initialize(this);
        String deviceName = session.getDeviceName();
        deviceUuid = session.getDeviceUuid();

        View formView = findViewById(R.id.register_device_form);
        ProgressBar progressView = findViewById(R.id.register_progress);

        deviceNameField = findViewById(R.id.device_name);
        // Pre-fills the stored name, or the name DeviceService reports for Bluetooth when no name
        // is stored.
        deviceNameField.setText(deviceName == null ? registry.getBluetoothName() : deviceName);

        Button registerButton = findViewById(R.id.register_device_button);
        // A known UUID relabels the button to show that pressing it updates the existing record.
        if (deviceUuid != null) {
            registerButton.setText(R.string.btn_update);
        }
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so edits made since onCreate are used.
                String name = deviceNameField.getText().toString();
                registerDevice(name);
            }
        });
    }
}
