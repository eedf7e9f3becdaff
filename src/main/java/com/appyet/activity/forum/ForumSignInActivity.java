/*
 * Collects a forum login and checks it in the background. On success it stores the name and
 * password for the module and finishes with RESULT_OK. submit validates the fields, disables the
 * button and runs signIn off the main thread. signIn returns null or a message, and that decides
 * whether the screen ends or shows a toast and re-enables the button. The fields and signIn are
 * protected, so ForumSignUpActivity reuses the layout and the flow, shows the email field and
 * registers first.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.common.BackgroundTask;
import app.core.data.model.ForumModule;
import app.core.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

/** Signs in to a forum module with a name and a password, and saves that login. */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext app;
    protected long moduleId;
    protected EditText nameField;
    protected EditText passwordField;
    /**
     * The email is checked only while this field is visible, which sign-up turns on.
     */
    protected EditText emailField;
    protected Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.sign_in);
        nameField = findViewById(R.id.user_name);
        passwordField = findViewById(R.id.password);
        emailField = findViewById(R.id.email);
        submitButton = findViewById(R.id.submit);
        submitButton.setText(R.string.sign_in);
        submitButton.setOnClickListener(v -> submit());
    }

    /** Checks that every shown field is filled, then signs in off the main thread. */
    public void submit() {
        final String name = nameField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        final String email = emailField.getText().toString().trim();
        // The password is not trimmed, so its spaces count. The email is required only when its
        // field is shown, as on sign-up.
        if (name.isEmpty() || password.isEmpty() || (emailField.getVisibility() == View.VISIBLE && email.isEmpty())) {
            Toast.makeText(this, R.string.fields_required, Toast.LENGTH_LONG).show();
            return;
        }
        // The button is disabled while the request runs, so a second tap cannot start another
        // sign-in. It is re-enabled only on failure, because success finishes the screen.
        submitButton.setEnabled(false);
        new BackgroundTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                try {
                    return signIn(name, password, email);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    // Any exception becomes the generic error message. onPostExecute then sees a
                    // non-null string and treats it as a failure.
                    return getString(R.string.standard_error_message);
                }
            }

            @Override
            public void onPostExecute(String error) {
                if (error == null) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    submitButton.setEnabled(true);
                    Toast.makeText(ForumSignInActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /** Runs in the background: signs in, saves the login and loads the user; null on success, else the message to show. */
    protected String signIn(String name, String password, String email) {
        ForumModule module = app.forumManager.getForumModule(moduleId);
        // The module is looked up first so the credentials can be keyed by it. A rejected login
        // returns here and saves nothing.
        if (!app.forumManager.signIn(name, password)) {
            return getString(R.string.sign_in_failed);
        }
        // Credentials are saved only after a successful sign-in, and then the user's info is
        // loaded. An exception at either step reaches submit's catch, even though the login has
        // already been stored.
        app.credentials.setUsername(module, name);
        app.credentials.setPassword(module, password);
        app.forumManager.loadUserInfo(moduleId);
        return null;
    }
}
