package com.appyet.activity.forum;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.api.ForumApi.SimpleResult;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

import com.petro.gas.reading.R;

/** Sends a forum screen's post in the background: success ends the screen with result 1, a refusal shows the forum's message. */
abstract class ForumSendTask extends BackgroundTask<Void, Void, SimpleResult> {
    private final Activity activity;

    ForumSendTask(Activity activity) {
        this.activity = activity;
    }

    /** The forum call, off the main thread. */
    abstract SimpleResult call();

    @Override
    public SimpleResult doInBackground(Void... params) {
        try {
            return call();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    @Override
    public void onPostExecute(SimpleResult result) {
        if (result != null && result.success) {
            activity.setResult(1);
            activity.finish();
        } else {
            String text = result != null && !TextUtils.isEmpty(result.message) ? result.message : activity.getString(R.string.standard_error_message);
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
