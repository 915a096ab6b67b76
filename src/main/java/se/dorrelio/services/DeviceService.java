/*
 * Registers this device with the server and keeps its push token current there, all through
 * NetworkSession. registerDevice and updateDevice each build a JSON payload from the caller's name
 * and token plus build details, then post it. Once the payload is built, each calls the caller's
 * listener with a DeviceResult: uuid and name on success, or the exception on failure.
 * setDeviceToken stores a push token and calls refreshRegistration. That sends an update only when
 * a token is known and NetworkSession holds an auth token, and it reads the device UUID and name
 * from SettingsSession. NetworkSession.setAuthToken also calls refreshRegistration, so whichever
 * of push token or login comes second triggers the update.
 */
package se.dorrelio.services;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceService {

    /**
     * Created lazily by getInstance without locking. The constructor needs NetworkSession
     * initialized first, because NetworkSession.getInstance throws otherwise.
     */
    private static DeviceService instance = null;
    private final NetworkSession network;

    // Last known device token; cleared when updating the registration fails.
    private String deviceToken = null;


    private DeviceService() {
        network = NetworkSession.getInstance();
    }

    public static DeviceService getInstance() {
        if (instance == null) {
            instance = new DeviceService();
        }
        return instance;
    }


    /**
     * Handed to listeners. error is set when building the payload or the request fails. On
     * success, uuid and name come from the response, but either stays null if the response lacks
     * that key, because the JSONException is only logged.
     */
    public class DeviceResult {
        public String uuid;
        public String name;
        public Exception error;
    }

    /**
     * Falls back to the model name when getDefaultAdapter returns null, as it does on devices
     * without Bluetooth.
     */
    public String getBluetoothName() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
            return bta.getName();
        }
        else {
            return Build.MODEL;
        }
    }

    private String getBuildId() {
        return Build.ID;
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    private String getOsVersion() {
        // For example, a release string of "9" gives "Android 9".
        return String.format("Android %s", Build.VERSION.RELEASE);
    }


    /**
     * Registers this device at the server.
     */
    public void registerDevice(String name, String token,
            final Response.Listener<DeviceResult> listener) {

        // Only registration sends "type" and "deviceID"; updateDevice sends name, token, model and
        // os.
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("name", name);
            jsonPayload.put("token", token);
            jsonPayload.put("type", "Android");
            jsonPayload.put("deviceID", getBuildId());
            jsonPayload.put("model", getDeviceModel());
            jsonPayload.put("os", getOsVersion());
        }
        catch (JSONException exc) {
            exc.printStackTrace();
            // If building the payload fails, the listener gets the error at once and nothing is
            // sent.
            DeviceResult result = new DeviceResult();
            result.error = exc;
            listener.onResponse(result);
            return;
        }

        network.postObject("/api/devices/register", jsonPayload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("DeviceService", "onResponse: ");
                        DeviceResult deviceResult = new DeviceResult();
                        try {
                            // getString throws if a key is missing, so a response without "uuid"
                            // also leaves name unset.
                            deviceResult.uuid = response.getString("uuid");
                            deviceResult.name = response.getString("name");
                        }
                        catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                        listener.onResponse(deviceResult);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DeviceService", "onErrorResponse: ");
                        DeviceResult deviceResult = new DeviceResult();
                        deviceResult.error = error;
                        listener.onResponse(deviceResult);
                    }
                });
    }

    public void refreshRegistration() {
        // Without a push token there is nothing to send. Without an auth token the request would
        // carry no Authorization header, since the request classes add one only while a token is
        // set.
        if (deviceToken == null) {
            return;
        }
        if (this.network.hasAuthToken()) {
            SettingsSession settings = SettingsSession.getInstance();
            // If SettingsSession has no saved device UUID, updateDevice returns without calling
            // the listener, so deviceToken is kept.
            updateDevice(settings.getDeviceUuid(), settings.getDeviceName(), deviceToken,
                    new Response.Listener<DeviceResult>() {
                        @Override
                        public void onResponse(DeviceResult response) {
                            if (response.error != null) {
                                // Clearing the token makes later refreshRegistration calls do
                                // nothing until setDeviceToken supplies a token again.
                                deviceToken = null;
                            }
                        }
                    });
        }
    }

    /**
     * Keeps a new push token and refreshes the registration with it.
     */
    public void setDeviceToken(String token) {
        deviceToken = token;
        refreshRegistration();
    }

    public void updateDevice(String uuid, String name, String token,
            final Response.Listener<DeviceResult> listener) {
        // With no UUID there is no path to post to; this returns before any listener call, so the
        // caller gets no answer.
        if (uuid == null) {
            return;
        }

        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("name", name);
            jsonPayload.put("token", token);
            jsonPayload.put("model", getDeviceModel());
            jsonPayload.put("os", getOsVersion());
        }
        catch (JSONException exc) {
            exc.printStackTrace();
            DeviceResult result = new DeviceResult();
            result.error = exc;
            listener.onResponse(result);
            return;
        }

        // The device's own path is built from its UUID; for example, uuid "abc" gives
        // "/api/devices/abc".
        network.postObject(String.format("/api/devices/%s", uuid), jsonPayload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("DeviceService", "onResponse: ");
                        DeviceResult deviceResult = new DeviceResult();
                        try {
                            deviceResult.uuid = response.getString("uuid");
                            deviceResult.name = response.getString("name");
                        }
                        catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                        listener.onResponse(deviceResult);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DeviceService", "onErrorResponse: " + error.getLocalizedMessage());
                        DeviceResult deviceResult = new DeviceResult();
                        deviceResult.error = error;
                        listener.onResponse(deviceResult);
                    }
                });
    }


}
