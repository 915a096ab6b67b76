/*
 * Holds one Volley request queue, the server base URL and the current auth token for the whole
 * app. initialize must be called with a Context before getInstance, which throws until then.
 * getArray, getObject and postObject prefix the path with the base URL and queue an asynchronous
 * request whose getHeaders adds a Bearer Authorization header while a token is set.
 * postJsonBlocking instead waits on a RequestFuture for the raw response string. setAuthToken
 * stores the token and asks DeviceService to refresh the device registration.
 */
package se.dorrelio.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorrelio.dorrelio.R;

public class NetworkSession {

    private static NetworkSession instance;

    private final RequestQueue requestQueue;
    private final String baseUrl;
    /**
     * Read each time a request builds its headers, not when the request is created, so a token set
     * later also applies to requests still waiting in the queue.
     */
    private String authToken = null;

    private NetworkSession(Context context) {
        Log.v("NetworkSession", "NetworkSession(ctx)");
        // The base URL comes from a string resource, so each build can point at its own server.
        baseUrl = context.getResources().getString(R.string.base_url);
        // Uses the application context so the queue does not hold on to the activity or service
        // passed to initialize.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public synchronized static NetworkSession getInstance() {
        if (instance == null) {
            throw new RuntimeException("Network session not setup yet");
        }
        return instance;
    }

    /**
     * Later calls return the first instance and ignore the new context.
     */
    public synchronized static NetworkSession initialize(Context context) {
        if (instance == null) {
            instance = new NetworkSession(context);
        }
        return instance;
    }

    private String buildUrl(String subUrl) {
        // No separator is added, so the path must bring its own; every DeviceService path starts
        // with "/".
        return String.format("%s%s", baseUrl, subUrl);
    }


    public void getArray(String path,
            Response.Listener<JSONArray> completionHandler,
            Response.ErrorListener errorHandler) {

        String urlString = buildUrl(path);
        Log.d("NetworkSession", String.format("URL = %s", urlString));

        // GET carries no body, so null is passed for the request JSON.
        AuthJsonArrayRequest request = new AuthJsonArrayRequest(Request.Method.GET, urlString, null,
                completionHandler, errorHandler);
        requestQueue.add(request);
    }

    public void getObject(String path,
            Response.Listener<JSONObject> completionHandler,
            Response.ErrorListener errorHandler) {

        String urlString = buildUrl(path);
        Log.d("NetworkSession", String.format("URL = %s", urlString));

        AuthJsonObjectRequest request = new AuthJsonObjectRequest(Request.Method.GET, urlString,
                null, completionHandler, errorHandler);
        requestQueue.add(request);
    }

    public void postObject(String path, JSONObject postJson,
            Response.Listener<JSONObject> completionHandler,
            Response.ErrorListener errorHandler) {

        String urlString = buildUrl(path);
        Log.d("NetworkSession", String.format("URL = %s", urlString));

        AuthJsonObjectRequest request = new AuthJsonObjectRequest(Request.Method.POST, urlString,
                postJson, completionHandler, errorHandler);
        requestQueue.add(request);
    }

    public void setAuthToken(String authTokenIn) {
        Log.v("NetworkSession", "setAuthToken()");
        authToken = authTokenIn;

        // DeviceService.getInstance can already call NetworkSession.getInstance here, because this
        // instance exists.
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
        // The future serves as both success and error listener. get() returns the body string, or
        // throws ExecutionException wrapping the Volley error.
        RequestFuture<String> future = RequestFuture.newFuture();
        String urlString = buildUrl(subUrl);

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, urlString,
                future, future) {

            @Override
            public byte[] getBody() {
                // Sends the JSON text as the POST body, encoded with the platform's default
                // charset by getBytes().
                return postJson.toString().getBytes();
            }
        };

        requestQueue.add(jsonRequest);

        // get() is called with no timeout, so the calling thread waits until Volley answers.
        return future.get(); // this will block
    }


    /**
     * Request that expects a JSON array back and may send a JSON object body, serialized to text
     * up front.
     */
    class AuthJsonArrayRequest extends JsonRequest<JSONArray> {
        AuthJsonArrayRequest(int method, String url,
                JSONObject jsonRequest, Response.Listener<JSONArray> listener,
                Response.ErrorListener errorListener) {
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                    errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the response headers, or utf-8 when none is
                // given.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (UnsupportedEncodingException e) {
                // Both decode failures become a ParseError, so they reach the error handler
                // instead of being thrown.
                return Response.error(new ParseError(e));
            }
            catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }


        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Copies into a new map, so the map returned by super.getHeaders() is never written to. The
            // header is sent only while a token is set.
            Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
            if (authToken != null) {
                headers.put("Authorization", String.format("Bearer %s", authToken));
            }
            return headers;
        }
    }

    /**
     * Same Authorization header rule as AuthJsonArrayRequest, for object responses;
     * JsonObjectRequest does the parsing.
     */
    class AuthJsonObjectRequest extends JsonObjectRequest {

        AuthJsonObjectRequest(int method, String url,
                JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener,
                    errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
            if (authToken != null) {
                headers.put("Authorization", String.format("Bearer %s", authToken));
            }
            return headers;
        }
    }
}
