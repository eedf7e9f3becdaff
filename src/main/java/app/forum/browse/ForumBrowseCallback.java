package app.forum.browse;

import app.feed.widget.FragmentCallbacks;
import app.forum.topic.ForumBrowseHostFragment;

import com.appyet.activity.MainActivity;

/** The back press inside a forum's Browse tab pops the host's own back stack first. */
public class ForumBrowseCallback implements FragmentCallbacks {
    private final ForumBrowseHostFragment host;

    public ForumBrowseCallback(MainActivity activity, ForumBrowseHostFragment host) {
        this.host = host;
    }

    @Override
    public boolean onBackPressed() {
        if (host.isAdded() && host.getChildFragmentManager().getBackStackEntryCount() > 0) {
            host.getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
