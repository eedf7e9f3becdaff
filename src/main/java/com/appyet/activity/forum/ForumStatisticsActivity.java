/*
 * Lists a forum module's statistics through ForumListActivity, turning each entry of the manager's
 * map into one row.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A forum module's figures, one "name: value" line each. */
public class ForumStatisticsActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> figure : app.forumManager.getStatistics(moduleId).entrySet()) {
            // For example, an entry ("Topics", 12) becomes the row "Topics: 12". Rows follow the
            // map's iteration order.
            rows.add(figure.getKey() + ": " + figure.getValue());
        }
        return rows;
    }
}
