/*
 * Lets the user write a subject and a message and posts them as a new topic in the forum named by
 * the launching intent. onCreate binds both fields and routes the post button to post(). post()
 * checks the subject and hands the forum call to a ForumSendTask, whose result decides whether the
 * screen finishes.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.ForumApi.SimpleResult;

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
        // The subject is trimmed, so a subject of only spaces counts as empty. The message is sent
        // as typed and may be empty.
        final String subject = subjectView.getText().toString().trim();
        final String message = messageView.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            subjectView.setError(getString(R.string.forum_subject_required));
            return;
        }
        final ApplicationContext app = (ApplicationContext) getApplicationContext();
        // Both ids are read from the launching intent at post time. A missing module id becomes 0
        // and a missing forum id becomes null, and both are passed on as they are.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        new ForumSendTask(this) {
            @Override
            SimpleResult call() {
                // Runs in the task's background step, so it must not touch views. The values it
                // needs are captured as final locals.
                return app.forumManager.newTopic(moduleId, forumId, subject, message);
            }
        }.execute();
    }
}
