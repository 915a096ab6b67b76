package se.dorrelio.services;

import android.content.Context;
import android.util.Log;

import c.a.a.k;
import c.a.a.m;
import c.a.a.o;
import c.a.a.w.g;
import c.a.a.w.l;
import c.a.a.w.n;
import c.a.a.w.p;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorrelio.dorrelio.R;

/**
 * Holds the request queue, base URL and bearer token shared by all services. initialize must run
 * before getInstance.
 */
public class NetworkSession {

    private static NetworkSession instance;

    private final o requestQueue;
    private final String baseUrl;
    private String authToken = null;

    /**
     * Uses the application context for the queue so it does not hold on to the caller's context.
     */
    private NetworkSession(Context context) {
        Log.v("NetworkSession", "NetworkSession(ctx)");
        baseUrl = context.getResources().getString(R.string.base_url);
        requestQueue = p.a(context.getApplicationContext());
    }

    public synchronized static NetworkSession getInstance() {
        if (instance == null) {
            throw new RuntimeException("Network session not setup yet");
        }
        return instance;
    }

    /**
     * Idempotent: only the first call's context is used, and later calls return the same instance.
     */
    public synchronized static NetworkSession initialize(Context context) {
        if (instance == null) {
            instance = new NetworkSession(context);
        }
        return instance;
    }

    /**
     * Joins as-is with no separator, so paths must start with "/": base + "/api/devices/register".
     */
    private String buildUrl(String subUrl) {
        return String.format("%s%s", baseUrl, subUrl);
    }


    public void getArray(String path,
            c.a.a.p.b_2<JSONArray> completionHandler,
            c.a.a.p.a_2 errorHandler) {

        String urlString = buildUrl(path);
        Log.d("NetworkSession", String.format("URL = %s", urlString));

        AuthJsonArrayRequest request = new AuthJsonArrayRequest(0, urlString, null,
                completionHandler, errorHandler);
        requestQueue.a(request);
    }

    public void getObject(String path,
            c.a.a.p.b_2<JSONObject> completionHandler,
            c.a.a.p.a_2 errorHandler) {

        String urlString = buildUrl(path);
        Log.d("NetworkSession", String.format("URL = %s", urlString));

        AuthJsonObjectRequest request = new AuthJsonObjectRequest(0, urlString,
                null, completionHandler, errorHandler);
        requestQueue.a(request);
    }

    public void postObject(String path, JSONObject postJson,
            c.a.a.p.b_2<JSONObject> completionHandler,
            c.a.a.p.a_2 errorHandler) {

        String urlString = buildUrl(path);
        Log.d("NetworkSession", String.format("URL = %s", urlString));

        AuthJsonObjectRequest request = new AuthJsonObjectRequest(1, urlString,
                postJson, completionHandler, errorHandler);
        requestQueue.a(request);
    }

    /**
     * The token is assigned before refreshRegistration because that call checks hasAuthToken.
     * Setting null makes later requests go without the header.
     */
    public void setAuthToken2(String authTokenIn) {
        Log.v("NetworkSession", "setAuthToken()");
        authToken = authTokenIn;

        DeviceService.getInstance().refreshRegistration();
    }

    public boolean hasAuthToken() {
        return authToken != null;
    }

    /**
     * Does a blocking JSON POST. A call to this should never be made from the main/UI thread.
     */
    public String postJsonBlocking(String subUrl, final JSONObject postJson)
            throws InterruptedException, ExecutionException {
        n future = n.d();
        String urlString = buildUrl(subUrl);

        c.a.a.w.o jsonRequest = new c.a.a.w.o(1, urlString,
                future, future) {

            @Override
            public byte[] p() {
                // Encodes the body with the platform default charset.
                return postJson.toString().getBytes();
            }
        };

        requestQueue.a(jsonRequest);

        return (String) future.get(); // this will block
    }


    class AuthJsonArrayRequest extends l {
        AuthJsonArrayRequest(int method, String url,
                JSONObject jsonRequest, c.a.a.p.b_2<JSONArray> listener,
                c.a.a.p.a_2 errorListener) {
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                    errorListener);
        }

        @Override
        protected c.a.a.p<JSONArray> N(k response) {
            try {
                // Decodes using the response's declared charset, defaulting to utf-8. A bad
                // charset or invalid JSON becomes an error result instead of an exception.
                String jsonString = new String(response.a,
                        g.e(response.b, "utf-8"));
                return c.a.a.p.c(new JSONArray(jsonString),
                        g.c(response));
            }
            catch (UnsupportedEncodingException e) {
                return c.a.a.p.a(new m(e));
            }
            catch (JSONException je) {
                return c.a.a.p.a(new m(je));
            }
        }


        @Override
        public Map<String, String> t() {
            // Copies into a new map, so the map returned by super.t() is never written to. The
            // header is sent only while a token is set.
            Map<String, String> headers = new HashMap<String, String>(super.t());
            if (authToken != null) {
                headers.put("Authorization", String.format("Bearer %s", authToken));
            }
            return headers;
        }
    }

    class AuthJsonObjectRequest extends c.a.a.w.k {

        AuthJsonObjectRequest(int method, String url,
                JSONObject jsonRequest, c.a.a.p.b_2<JSONObject> listener,
                c.a.a.p.a_2 errorListener) {
            super(method, url, jsonRequest, listener,
                    errorListener);
        }

        @Override
        public Map<String, String> t() {
            Map<String, String> headers = new HashMap<String, String>(super.t());
            if (authToken != null) {
                headers.put("Authorization", String.format("Bearer %s", authToken));
            }
            return headers;
        }
    }
}
