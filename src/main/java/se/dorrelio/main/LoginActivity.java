/*
 * Login screen that takes an email and password, checks them locally, and signs in on a background
 * thread through AccountService. attemptLogin runs from the sign-in button or the keyboard's done
 * action. It validates the input, swaps the form for a progress view and starts a LoginTask. The
 * task's result either goes back to this activity's caller as a RESULT_OK intent with EMAIL and
 * TOKEN extras, or marks the password field with an error. The loginTask field is non-null only
 * while a request is in flight, and it blocks a second request.
 */
package se.dorrelio.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.AccountService;
import se.dorrelio.services.AccountService.LoginResult;
import se.dorrelio.services.SettingsSession;

public class LoginActivity extends AppCompatActivity {
    private LoginTask loginTask = null;

    private TextInputEditText emailField;
    private TextInputEditText passwordField;
    private View loginForm;
    private View progressView;

    /**
     * Hides the soft keyboard even when a login is already running, because that check comes after
     * this step.
     */
    private void attemptLogin() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Only one login may be in flight; taps made while waiting do nothing beyond hiding the
        // keyboard.
        if (loginTask != null) {
            return;
        }

        // Clears old errors so that only problems found in this pass are shown.
        emailField.setError(null);
        passwordField.setError(null);

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked only when it is non-empty, so an empty password passes here and
        // is sent to the server.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // The email check runs after the password check, so when both fail the email field gets
        // focus. For example, the email "bob" has no "@" and gets error_invalid_email.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            loginTask = new LoginTask(email, password);
            loginTask.execute((Void) null);
        }
    }

    /**
     * Only requires an "@" somewhere in the text, so "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    /**
     * Cross-fades the form and the progress view over the platform's short animation time. When
     * show is true the form is hidden and progress shown, and false does the reverse. Each
     * visibility is set at once and set again when its fade ends.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the remembered email before the layout is set, so the field can be pre-filled.
        SettingsSession session = SettingsSession.getInstance();
        String email = session.getEmail();

        setContentView(R.layout.activity_login);

        loginForm = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        emailField = findViewById(R.id.email);
        emailField.setText(email);
        passwordField = findViewById(R.id.password);
        // The keyboard's done action, or IME_NULL from a hardware enter key, submits just like the
        // sign-in button. Other actions go to default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // When an email is already filled in, focus goes straight to the password field.
        if (email != null) {
            passwordField.requestFocus();
        }
    }

    /**
     * Runs the login call off the main thread. AsyncTask delivers onPostExecute and onCancelled on
     * the main thread, where views may be changed.
     */
    class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String email;
        private final String password;
        private String token;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        /**
         * Keeps the token in a field for onPostExecute and reports success only when the result
         * carries no error.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            LoginResult result = AccountService.getInstance().login(email, password);
            token = result.token;
            return result.error == null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first lets the user try again after a failure.
            loginTask = null;
            showProgress(false);

            if (success) {
                // Hands the email and token back to the activity that started this one;
                // MainActivity reads them in onActivityResult for request code 1.
                Intent data = new Intent("LOGIN_ACTIVITY");
                data.putExtra("EMAIL", email);
                data.putExtra("TOKEN", token);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                // Any error from the service, not only a wrong password, shows
                // error_incorrect_password.
                passwordField.setError(getString(R.string.error_incorrect_password));
                passwordField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            showProgress(false);
        }
    }
}
