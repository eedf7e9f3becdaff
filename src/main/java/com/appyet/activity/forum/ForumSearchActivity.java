/*
 * Shows the forum topics that match a search query in a single ForumTopicFragment set to Search
 * mode, with the query as the title. The fragment is added only on a fresh start, because after a
 * recreate the fragment manager restores it. Topic taps call the static openTopic, which
 * ForumProfileActivity also uses. openTopic builds the topic's web address and hands it to
 * whatever activity handles viewing it.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.ForumApi;
import app.core.config.Constants.TopicDisplayMode;
import app.core.data.forum.ForumListItem;
import app.forum.topic.ForumTopicFragment;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

/** The topics of a forum that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", TopicDisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /** Opens the selected topic's page on the forum's site. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // The title and the announcement flag come from the list item last stored in the shared
        // forum state, not from the arguments. When no item is stored, null and false are passed
        // instead.
        ForumListItem item = app.forumState.selectedItem;
        String url = ForumApi.buildTopicUrl(app.forumManager.getForumModule(moduleId), topicId, item != null ? item.title : null, forumId, item != null && item.isAnnouncement);
        // ACTION_VIEW lets whichever installed app handles the address open it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
