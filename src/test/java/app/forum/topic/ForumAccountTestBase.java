package app.forum.topic;

import static app.feed.list.FeedListTestBase.waitUntil;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.view.CardViewNative;

/** The forum tests' steps, and those to the Account tab's cards and the list screens its rows open. */
public abstract class ForumAccountTestBase extends ForumTestBase {
    /** Selects the Account tab (after any pending reload of the module) and waits for its cards. */
    public ForumAccountFragment accountTab() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        tabs().getTabAt(4).select();
        waitUntil(() -> content() instanceof ForumAccountFragment && ((ForumAccountFragment) content()).forumCard != null
                && ((ForumAccountFragment) content()).forumCard.getVisibility() == View.VISIBLE);
        return (ForumAccountFragment) content();
    }

    /** A card's header title, then its row labels. */
    public static List<String> texts(CardViewNative card) {
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        ViewGroup rows = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return texts;
    }

    public static void clickRow(CardViewNative card, String label) {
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
    public static List<String> lines(ListView list) throws InterruptedException {
        waitUntil(() -> list.getAdapter() != null);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return lines;
    }
}
