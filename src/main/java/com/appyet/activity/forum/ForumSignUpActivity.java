/*
 * Reuses the sign-in screen with the email field shown and the title and button changed. It
 * overrides signIn to register first. Only when registration succeeds does it go on to the normal
 * sign-in, so the new account is logged in and its credentials are saved.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import app.core.api.ForumApi.SimpleResult;

import com.petro.gas.reading.R;

/** Registers a new user on a forum module, then signs in as that user. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        emailField.setVisibility(View.VISIBLE);
        submitButton.setText(R.string.sign_up);
    }

    @Override
    protected String signIn(String name, String password, String email) {
        SimpleResult result = app.forumManager.register(moduleId, name, password, email);
        // A null result, or a failure without a message, falls back to the generic error text.
        if (result == null || !result.success) {
            return result != null && result.message != null && !result.message.isEmpty() ? result.message : getString(R.string.standard_error_message);
        }
        return super.signIn(name, password, email);
    }
}
