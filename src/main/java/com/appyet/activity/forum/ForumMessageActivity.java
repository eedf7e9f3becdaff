package com.appyet.activity.forum;

import android.os.Bundle;

import app.core.util.DateUtils;
import app.forum.model.Message;

import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The private messages of the signed-in user: title, sender and date of each. */
public class ForumMessageActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.messages);
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        for (Message message : app.forumManager.getInbox(moduleId)) {
            rows.add(message.title + "\n" + message.author + (message.date != null ? ", " + DateUtils.formatDate(this, message.date, TimeZone.getDefault()) : ""));
        }
        return rows;
    }
}
