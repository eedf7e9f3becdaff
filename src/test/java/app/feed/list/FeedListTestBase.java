package app.feed.list;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.navigation.NavigationView;
import com.petro.gas.reading.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Shared steps of the feed list tests: items in the database, MainActivity, waiting for background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedListTestBase {
    protected ApplicationContext app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void createApp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Stores an item of the feed, published at the given minute. */
    protected FeedItem insert(long feedId, String title, long minute, boolean read, boolean star) {
        FeedItem item = new FeedItem();
        item.setFeedId(feedId);
        item.setTitle(title);
        item.setDescription("About " + title);
        item.setLink("http://localhost/" + title.replace(' ', '-'));
        item.setPubDate(new Date(minute * 60000L));
        item.setIsRead(read);
        item.setIsStar(star);
        app.dao.insertFeedItem(item);
        return item;
    }

    /** The database copy of an item. */
    protected FeedItem stored(FeedItem item) {
        return app.dao.reloadItems(Collections.singletonList(item)).get(0);
    }

    /** Starts MainActivity and returns its All list once loaded. */
    protected FeedItemListFragment start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return loaded(null);
    }

    /** Opens a module from the navigation, as a tap on it does, and returns its list once loaded. */
    protected FeedItemListFragment open(long moduleId) throws InterruptedException {
        if (controller == null) {
            start();
        }
        navigation().getMenu().performIdentifierAction((int) moduleId, 0);
        return loaded(moduleId);
    }

    protected NavigationView navigation() {
        return controller.get().findViewById(R.id.navigation_view);
    }

    /** Waits for the list of the module (null: the All view) in main_content_frame to finish loading. */
    protected FeedItemListFragment loaded(Long moduleId) throws InterruptedException {
        waitUntil(() -> {
            Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            return fragment instanceof FeedItemListFragment && fragment.isResumed() && ((FeedItemListFragment) fragment).adapter != null
                    && ((FeedItemListFragment) fragment).reloadTask == null && Objects.equals(moduleId, ((FeedItemListFragment) fragment).moduleId);
        });
        return (FeedItemListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The titles of the list's item rows, in order. */
    protected static List<String> titles(FeedItemListFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : fragment.adapter.getItems()) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /** The adapter position of the item with this title. */
    protected static int position(FeedItemListFragment fragment, String title) {
        List<FeedItem> items = fragment.adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && title.equals(items.get(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper while the background tasks work, until the condition holds (or fails after 10 s). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
