package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.ForumApi.SimpleResult;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.List;

/** Starts a private conversation: recipients, subject and message; result 1 once sent. */
public class ForumNewConversationActivity extends AppCompatActivity {
    private ApplicationContext app;
    private long moduleId;
    private EditText recipientsField;
    private EditText subjectField;
    private EditText bodyField;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_new_conversation);
        setTitle(R.string.new_conversation);
        recipientsField = findViewById(R.id.recipients);
        subjectField = findViewById(R.id.subject);
        bodyField = findViewById(R.id.body);
        sendButton = findViewById(R.id.submit);
        sendButton.setOnClickListener(v -> send());
    }

    /** Checks the fields, then sends the conversation off the main thread. */
    public void send() {
        final List<String> recipients = new ArrayList<>();
        for (String name : recipientsField.getText().toString().split(",")) {
            if (!name.trim().isEmpty()) {
                recipients.add(name.trim());
            }
        }
        final String subject = subjectField.getText().toString().trim();
        final String body = bodyField.getText().toString().trim();
        if (recipients.isEmpty() || subject.isEmpty() || body.isEmpty()) {
            Toast.makeText(this, R.string.fields_required, Toast.LENGTH_LONG).show();
            return;
        }
        sendButton.setEnabled(false);
        new ForumSendTask(this) {
            @Override
            SimpleResult call() {
                return app.forumManager.newConversation(moduleId, recipients, subject, body);
            }

            @Override
            public void onPostExecute(SimpleResult result) {
                super.onPostExecute(result);
                sendButton.setEnabled(true);
            }
        }.execute();
    }
}
