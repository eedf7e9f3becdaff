package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.ForumApi.SimpleResult;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

/** Writes a new topic in ARG_FORUM_ID; a posted topic ends the screen with result 1. */
public class ForumNewTopicActivity extends AppCompatActivity {
    private EditText subjectView;
    private EditText messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        subjectView = findViewById(R.id.forum_new_topic_subject);
        messageView = findViewById(R.id.forum_new_topic_message);
        findViewById(R.id.forum_new_topic_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    /** Refuses an empty subject, otherwise posts the topic in the background. */
    public void post() {
        final String subject = subjectView.getText().toString().trim();
        final String message = messageView.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            subjectView.setError(getString(R.string.forum_subject_required));
            return;
        }
        final ApplicationContext app = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        new BackgroundTask<Void, Void, SimpleResult>() {
            @Override
            public SimpleResult doInBackground(Void... params) {
                try {
                    return app.forumManager.newTopic(moduleId, forumId, subject, message);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(SimpleResult result) {
                if (result != null && result.success) {
                    setResult(1);
                    finish();
                } else {
                    String text = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                    Toast.makeText(ForumNewTopicActivity.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
