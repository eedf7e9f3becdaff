/*
 * Stores each forum module's login name and password in a private SharedPreferences file, keyed by
 * the module's id. The getters return null until the matching setter has run, and the setters
 * write asynchronously with apply.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.model.ForumModule;

/** The saved forum login of each forum module. */
public class Credentials {
    private final SharedPreferences prefs;

    public Credentials(Context context) {
        prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumModule module) {
        // Each key is the prefix plus the id; for example, module 7 uses "user_7" and
        // "password_7".
        return prefs.getString("user_" + module.moduleId, null);
    }

    public String getPassword(ForumModule module) {
        return prefs.getString("password_" + module.moduleId, null);
    }

    public void setUsername(ForumModule module, String name) {
        prefs.edit().putString("user_" + module.moduleId, name).apply();
    }

    public void setPassword(ForumModule module, String password) {
        prefs.edit().putString("password_" + module.moduleId, password).apply();
    }
}
