package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import app.forum.model.Conversation;
import app.forum.model.Message;
import app.forum.topic.ForumConversationBoxFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.petro.gas.reading.R;

import java.util.List;

/** Hosts the conversation list of a forum module; an opened conversation shows its messages in a dialog. */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    /** The request the list starts the new-conversation screen with, on this activity. */
    public static final int REQUEST_NEW_CONVERSATION = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list starts with a gap of the action bar's height: the bar lies over it.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setTitle(R.string.conversations);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The list started the new-conversation screen on this activity: its result goes back to the list. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (requestCode == REQUEST_NEW_CONVERSATION && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConversationSelected(final Long moduleId, final String conversationId) {
        final ApplicationContext app = (ApplicationContext) getApplicationContext();
        final Conversation conversation = app.forumState.selectedConversation;
        new BackgroundTask<Void, Void, List<Message>>() {
            @Override
            public List<Message> doInBackground(Void... params) {
                try {
                    return app.forumManager.getConversationMessages(moduleId, conversationId);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(List<Message> messages) {
                if (isFinishing()) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                if (messages == null) {
                    text.append(getString(R.string.standard_error_message));
                } else {
                    for (Message message : messages) {
                        text.append(text.length() > 0 ? "\n\n" : "").append(message.author).append(":\n").append(message.body);
                    }
                }
                new MaterialAlertDialogBuilder(ForumConversationActivity.this)
                        .setTitle(conversation != null ? conversation.title : null)
                        .setMessage(text)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }.execute();
    }
}
