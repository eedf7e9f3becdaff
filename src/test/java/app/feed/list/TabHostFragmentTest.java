/*
 * Opens the forum module through ForumTestBase and checks its five tabs in the tab strip and the
 * Forum bar title. Selecting the fifth tab must show ForumAccountFragment, and choosing all items
 * from the navigation drawer must hide the strip, retitle the bar and leave no tabs.
 */
package app.feed.list;

import static app.feed.list.FeedListTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.forum.topic.ForumAccountFragment;
import app.forum.topic.ForumTestBase;

import com.google.android.material.navigation.NavigationView;
import com.petro.gas.reading.R;

import org.junit.Test;

public class TabHostFragmentTest extends ForumTestBase {
    @Test
    public void aForumModuleShowsItsTabsInTheTabStripUntilAnotherScreenOpens() throws Exception {
        openForum();
        View strip = activity.findViewById(R.id.home_tab_frame);
        assertEquals(View.VISIBLE, strip.getVisibility());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            names.append(tabs().getTabAt(i).getText()).append(';');
        }
        assertEquals("Browse;Subscribed;Unread;Timeline;Account;", names.toString());
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());
        // Index 4 is the Account tab in the names checked above.
        tabs().getTabAt(4).select();
        waitUntil(() -> content() instanceof ForumAccountFragment);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_all, 0);
        // The screen switch completes asynchronously, so the strip and the title are polled rather
        // than asserted directly.
        waitUntil(() -> strip.getVisibility() == View.GONE);
        waitUntil(() -> activity.getString(R.string.all_items).equals(activity.getSupportActionBar().getTitle().toString()));
        assertEquals(0, tabs().getTabCount());
    }
}
