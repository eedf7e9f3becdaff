package app.forum.topic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.petro.gas.reading.R;

import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.gmariotti.cardslib.library.view.CardViewNative;

/** The forum server stand-in on a free port for the metadata's forum module, and the steps to the Account tab. */
public abstract class ForumAccountTestBase {
    static final long FORUM = 6;
    ForumServer server;
    ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer(ForumServer.DATA);
        int port = server.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.forumManager.getForumModule(FORUM).baseUrl = "http://localhost:" + port + "/xmlrpc";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, giving the background tasks time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Opens the forum module in MainActivity. */
    static MainActivity openForum() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openModule("Forum", FORUM, "module-forum", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Selects the Account tab and waits for its cards. */
    static ForumAccountFragment accountTab(MainActivity main) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) main.findViewById(R.id.home_tab_pager_tab)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        ForumAccountFragment account = (ForumAccountFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_frame).getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        waitFor(() -> account.forumCard.getVisibility() == View.VISIBLE);
        return account;
    }

    /** A card's header title, then its row labels. */
    static List<String> texts(CardViewNative card) {
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        ViewGroup rows = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return texts;
    }

    static void clickRow(CardViewNative card, String label) {
        ViewGroup rows = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        fail("no row " + label);
    }

    /** The lines a list screen shows, once loaded. */
    static List<String> lines(ListView list) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return lines;
    }
}
