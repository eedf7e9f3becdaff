/*
 * Shows a forum user's topics in three tabs, and each selected tab swaps in a ForumTopicFragment
 * with a different display mode. onCreate adds the tabs unselected and registers itself as their
 * listener. It selects the first tab only on a fresh start, so the listener builds the first
 * fragment; after a recreate the fragment manager restores the fragment that was shown. Topic taps
 * go to ForumSearchActivity.openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.config.Constants.TopicDisplayMode;
import app.forum.topic.ForumTopicFragment;

import com.google.android.material.tabs.TabLayout;
import com.petro.gas.reading.R;

/** A user's topics: started, replied to and participated in, one tab each. */
public class ForumProfileActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener,
        TabLayout.OnTabSelectedListener {
    /**
     * MODES and TITLES are parallel arrays, and a tab's position indexes both. They must keep the
     * same length and order.
     */
    private static final TopicDisplayMode[] MODES = {TopicDisplayMode.StartedBy, TopicDisplayMode.RepliedBy, TopicDisplayMode.Participated};
    private static final int[] TITLES = {R.string.forum_started_by, R.string.forum_replied_by, R.string.forum_participated};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_profile);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        TabLayout tabs = findViewById(R.id.forum_profile_tabs);
        for (int title : TITLES) {
            // Tabs are added with false so that no selection event fires before the listener is
            // registered.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        tabs.addOnTabSelectedListener(this);
        if (savedInstanceState == null) {
            tabs.getTabAt(0).select();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ForumTopicFragment fragment = new ForumTopicFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
        args.putString("ARG_USER_NAME", getIntent().getStringExtra("ARG_USER_NAME"));
        args.putString("ARG_USER_ID", getIntent().getStringExtra("ARG_USER_ID"));
        // Position 1, for example, picks RepliedBy. The module id, user name and user id are
        // copied from this screen's intent into every fragment.
        args.putSerializable("ARG_DISPLAY_MODE", MODES[tab.getPosition()]);
        fragment.setArguments(args);
        // replace removes the previous tab's fragment, so only one topic list is attached at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_profile_frame, fragment).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumSearchActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
