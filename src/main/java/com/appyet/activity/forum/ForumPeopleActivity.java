/*
 * Lists the names of the users the forum manager reports online for this module. It uses the
 * inherited app and moduleId fields, supplies the rows through loadRows and sets only a title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.core.data.model.ForumModule;

import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.List;

/** The users online on a forum module. */
public class ForumPeopleActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        // Adds one row per online user, in the order the manager returns them. An empty result
        // leaves the list empty.
        for (ForumModule.User user : app.forumManager.getOnlineUsers(moduleId)) {
            rows.add(user.name);
        }
        return rows;
    }
}
