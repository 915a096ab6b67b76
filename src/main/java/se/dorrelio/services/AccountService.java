/*
 * Wraps the shared NetworkSession to fetch the signed-in account and to log in. Each call reports
 * through a small holder object that carries either an error or a value, instead of throwing.
 * fetchAccount delivers its AccountResult later through a callback, while login waits on the
 * network and returns its LoginResult directly. One lazily created instance is reused through
 * getInstance.
 */
package se.dorrelio.services;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.unit.model.Notifier;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService {

    private final NetworkSession apiClient;

    private static AccountService instance;

    private AccountService() {
        this.apiClient = NetworkSession.getInstance();
    }

    /**
     * Reads only the "uuid" field; getString throws JSONException when that key is absent, so
     * callers must catch it.
     */
    private Notifier parseAccount(JSONObject data) throws JSONException {
        Notifier account = new Notifier();
        account.setUuid(data.getString("uuid"));

        return account;
    }

    public static AccountService getInstance() {
        if (instance == null) {
            instance = new AccountService();
        }

        return instance;
    }

    public class AccountResult {
        public Exception error;
    }

    public class LoginResult {
        public Exception error;
        public String token;
    }

    /**
     * The callback receives a result on both paths; after a network failure its error holds the
     * VolleyError, while a parse failure is only printed and leaves error null.
     */
    public void fetchAccount(final Response.Listener<AccountResult> callback) {
        apiClient.getObject("/api/accounts/my", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                AccountResult result = new AccountResult();
                try {
                    parseAccount(response);
                }
                catch (JSONException je) {
                    je.printStackTrace();
                }

                callback.onResponse(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AccountResult result = new AccountResult();
                result.error = error;
                callback.onResponse(result);
            }
        });
    }

    /**
     * Blocks the calling thread inside postJsonBlocking until the server answers, and returns a
     * LoginResult with either error or token set, never both.
     */
    public LoginResult login(String username, String password) {
        JSONObject loginData = new JSONObject();

        try {
            loginData.put("username", username);
            loginData.put("password", password);
        }
        catch (JSONException je) {
            je.printStackTrace();

            LoginResult result = new LoginResult();
            result.error = je;
            return result;
        }

        String token;
        // Any exception thrown by the request, not only network ones, is handed back as the
        // result's error rather than propagated.
        try {
            token = apiClient.postJsonBlocking("/api/login", loginData);
        }
        catch (Exception je) {

            LoginResult result = new LoginResult();
            result.error = je;
            return result;
        }

        // A null token becomes an error, so callers can treat a null error as a guarantee that
        // token is non-null.
        if (token == null) {
            LoginResult result = new LoginResult();
            result.error = new RuntimeException("Empty response from server");
            return result;
        }

        LoginResult result = new LoginResult();
        result.token = token;
        return result;
    }
}
