/*
 * Fetches units and their alarm logs through the shared NetworkSession and turns the JSON into
 * Unit, Alert and SeenTimes models. Every fetch reports through a Response.Listener with a holder
 * carrying either an error or data. The first successful fetchUnits fills an in-memory unit list.
 * After that, fetchUnits and fetchUnit answer from the list without a request, and fetchUnit goes
 * to the network only when the id is not found. All timestamps are parsed with one shared
 * formatter, set up when the single instance is created.
 */
package se.dorrelio.services;

import android.annotation.SuppressLint;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.unit.model.Alert;
import app.unit.model.AlertType;
import app.unit.model.SeenTimes;
import app.unit.model.Unit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitService {

    private final NetworkSession apiClient;
    /**
     * Stays null until fetchUnits gets a successful response; nothing in this class clears it
     * afterwards, so the first list is served for the instance's lifetime.
     */
    private List<Unit> units;

    public class UnitResult {
        public Exception error;
        public Unit unit;
    }

    public class UnitListResult {
        public Exception error;
        public List<Unit> units;
    }

    public class AlarmLogResult {
        public Exception error;
        public List<SeenTimes> logs;
    }

    private static UnitService instance;
    /**
     * Static but assigned in the private constructor, so it exists once getInstance has built the
     * instance, which is the only way to reach the parse methods.
     */
    private static SimpleDateFormat dateFormat;

    @SuppressLint("SimpleDateFormat")
    private UnitService() {
        this.apiClient = NetworkSession.getInstance();
        this.units = null;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The pattern matches the trailing 'Z' as literal text rather than reading it as a zone,
        // so the formatter's own zone must be GMT for the parsed instant to be right; a value with
        // fractional seconds such as ":05.123Z" fails at the '.'.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * An unparseable timestamp is printed and leaves that time unset; only a missing uuid or date
     * key throws JSONException.
     */
    private SeenTimes parseLogEntry(JSONObject log) throws JSONException {
        SeenTimes times = new SeenTimes();

        times.setUuid(log.getString("uuid"));

        try {
            times.setFirstSeen(dateFormat.parse(log.getString("creationTime")));
        }
        catch (ParseException pe) {
            pe.printStackTrace();
        }

        try {
            times.setLastSeen(dateFormat.parse(log.getString("updateTime")));
        }
        catch (ParseException pe) {
            pe.printStackTrace();
        }

        return times;
    }

    /**
     * uuid, mac and name are required and throw when missing, while bad dates are printed and
     * skipped. Actions are optional, and any action that fails to parse is dropped, so the alert
     * list can be shorter than the JSON array.
     */
    private Unit parseUnit(JSONObject data) throws JSONException {

        Unit u = new Unit();

        u.setUuid(data.getString("uuid"));
        u.setMac(data.getString("mac"));
        u.setName(data.getString("name"));

        try {
            u.setActivatedAt(dateFormat.parse(data.getString("activatedAt")));
        }
        catch (ParseException pe) {
            pe.printStackTrace();
        }

        try {
            u.setLastSeen(dateFormat.parse(data.getString("lastSeen")));
        }
        catch (ParseException pe) {
            pe.printStackTrace();
        }

        // optJSONArray yields null when "actions" is missing or not an array, and the unit then
        // gets an empty alert list.
        JSONArray actions = data.optJSONArray("actions");
        List<Alert> alerts = new ArrayList<>();
        if (actions != null) {
            for (int count = 0; count < actions.length(); count += 1) {

                try {
                    JSONObject action = (JSONObject)actions.get(count);
                    alerts.add(this.parseAction(action));
                }
                catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        u.setAlerts(alerts);

        return u;
    }

    private Alert parseAction(JSONObject action) throws JSONException {

        Alert a = new Alert();
        a.setUuid(action.getString("uuid"));
        a.setMessage(action.getString("name"));

        // An action name other than MAIL, SMS or PUSH keeps the UNKNOWN alert type.
        a.setType(AlertType.UNKNOWN);
        // A missing "action" key throws JSONException here, which parseUnit catches, dropping just
        // this alert.
        switch (action.getString("action")) {
            case "MAIL":
                a.setType(AlertType.MAIL);
                break;
            case "SMS":
                a.setType(AlertType.SMS);
                break;
            case "PUSH":
                a.setType(AlertType.PUSH);
                break;
        }

        return a;
    }

    public static UnitService getInstance() {
        if (instance == null) {
            instance = new UnitService();
        }

        return instance;
    }

    /**
     * Alarm logs are never cached, so each call sends a request; entries that fail to parse are
     * left out of the returned list.
     */
    public void fetchAlarmLog(String unitId, final Response.Listener<AlarmLogResult> callback) {
        apiClient.getArray(String.format("/api/units/%s/alarmLog", unitId), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                List<SeenTimes> times = new ArrayList<>();
                for (int n = 0; n < response.length(); n += 1) {
                    try {
                        JSONObject log = (JSONObject)response.get(n);
                        times.add(parseLogEntry(log));
                    }
                    catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }

                AlarmLogResult result = new AlarmLogResult();
                result.logs = times;
                callback.onResponse(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AlarmLogResult result = new AlarmLogResult();
                result.error = error;
                callback.onResponse(result);
            }
        });


    }

    /**
     * On a cache hit the callback runs before fetchUnit returns, whereas on a miss it runs later
     * from the request's listener.
     */
    public void fetchUnit(String id, final Response.Listener<UnitResult> callback) {

        // Look for unit in cache
        if (this.units != null) {

            for (Unit us : this.units) {

                if (us.getUuid().equals(id)) {
                    // We have a cache hit!
                    UnitResult result = new UnitResult();
                    result.unit = us;

                    callback.onResponse(result);
                    return;
                }
            }

        }

        // A unit fetched here is handed to the callback but is not added to the units cache.
        apiClient.getObject(String.format("/api/units/%s", id), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {

                Unit u;
                try {
                    u = parseUnit(data);
                }
                catch (JSONException je) {
                    UnitResult result = new UnitResult();
                    result.error = je;

                    callback.onResponse(result);
                    return;
                }

                UnitResult result = new UnitResult();
                result.unit = u;

                callback.onResponse(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                UnitResult result = new UnitResult();
                result.error = error;

                callback.onResponse(result);
            }
        });
    }

    /**
     * On a cache hit the result holds the cached list itself, so changes a caller makes to it are
     * seen by later calls.
     */
    public void fetchUnits(final Response.Listener<UnitListResult> callback) {

        // Return cache if it exists
        if (this.units != null) {

            UnitListResult result = new UnitListResult();
            result.units = this.units;

            callback.onResponse(result);
            return;
        }

        // Kept so the anonymous listener below can store the parsed list into this instance's
        // cache.
        final UnitService service = this;

        apiClient.getArray("/api/units", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray data) {

                List<Unit> units = new ArrayList<>();
                for (int n = 0; n < data.length(); n += 1) {

                    try {
                        JSONObject object = (JSONObject)data.get(n);
                        units.add(parseUnit(object));
                    }
                    catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                // Update internal cache
                service.units = new ArrayList<>(units);

                // The cache holds a copy, so changes to this first result's list do not reach the
                // cache.
                UnitListResult result = new UnitListResult();
                result.units = units;

                callback.onResponse(result);
            }
        }, new Response.ErrorListener() {
            // A failed request leaves the cache null, so the next fetchUnits call goes to the
            // network again.
            @Override
            public void onErrorResponse(VolleyError error) {

                UnitListResult result = new UnitListResult();
                result.error = error;

                callback.onResponse(result);
            }
        });
    }
}
