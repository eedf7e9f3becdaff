/*
 * Robolectric UI tests for MainActivity's feed item list. Each test seeds items through the
 * FeedListTestBase helpers (insert, start, open, loaded), then drives the list fragment with
 * clicks, long presses, menu items, a configuration change or synthetic touch drags. It then
 * checks the fragment's RecyclerView and adapter, the rows stored in app.dao, or the intents and
 * dialogs that Robolectric's shadows capture. Asynchronous work is awaited before asserting,
 * either by idling the main looper or by polling with waitUntil. The private helpers below find a
 * row's view by its title, open the long-press sheet, list the adapter positions that hold null,
 * and build the SearchableInfo that the search view needs.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;
import com.petro.gas.reading.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The list's rows, layouts, item sheet, search and scrolling, driven from MainActivity (400 dp wide: one column). */
@Config(qualifiers = "w400dp-h800dp")
public class FeedListUiTest extends FeedListTestBase {
    @Test
    public void tapOpensTheItemsLink() throws Exception {
        insert(1, "Story", 1, false, false);
        FeedItemListFragment fragment = start();
        row(fragment, "Story").performClick();
        // The tap's result is read from the activity shadow's queue of started intents, so no
        // other activity may be started before it.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/Story", intent.getDataString());
    }

    @Test
    public void rowsShowReadStarAndImages() throws Exception {
        insert(1, "Read", 2, true, true);
        // This item is built by hand rather than through insert so that its description can carry
        // several img tags.
        FeedItem gallery = new FeedItem();
        gallery.setFeedId(1L);
        gallery.setTitle("Gallery");
        // The three images use single quotes, double quotes and an upper-case tag; the row is
        // expected to get a thumbnail3 view, so all three spellings must be recognised.
        gallery.setDescription("<img src='file:///1.png'><p><img src=\"file:///2.png\"><IMG SRC='file:///3.png'>");
        gallery.setPubDate(new Date(60000));
        app.dao.insertFeedItem(gallery);
        FeedItemListFragment fragment = start();
        View read = row(fragment, "Read");
        View row = row(fragment, "Gallery");
        // A row whose item was inserted with both flags true shows its title in the footer colour;
        // an unread row uses the main text colour.
        assertEquals(color(R.color.theme_light_footer), ((TextView) read.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(color(R.color.main_text_light), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("News", ((TextView) row.findViewById(R.id.feed_title)).getText().toString());
        assertEquals(View.VISIBLE, read.findViewById(R.id.star).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.star).getVisibility());
        // The helper-inserted item has no images in its description, so its row is inflated
        // without a third thumbnail.
        assertNull(read.findViewById(R.id.thumbnail3));
        assertNotNull(row.findViewById(R.id.thumbnail3));
    }

    @Test
    public void longPressSheetStarsAndGoesToTheChannel() throws Exception {
        FeedItem item = insert(1, "Story", 1, false, false);
        FeedItemListFragment group = open(4);
        View sheet = sheet(group, "Story");
        // Sheet entries are looked up by tag, and each tag is the entry's menu id. This plain item
        // gets no play toggle and no download entry, but it does get delete.
        assertNull(sheet.findViewWithTag(R.id.feeditem_context_menu_toggle_played));
        assertNull(sheet.findViewWithTag(R.id.menu_media_download));
        assertNotNull(sheet.findViewWithTag(R.id.feeditem_context_menu_delete));
        sheet.findViewWithTag(R.id.feeditem_context_menu_toggle_star).performClick();
        // Starring is awaited rather than asserted at once; both the stored flag and the star on
        // the rebound row have to change.
        waitUntil(() -> stored(item).getIsStar() && row(group, "Story").findViewById(R.id.star).getVisibility() == View.VISIBLE);
        // The sheet closes after an action, so the next step has to long-press the row again to
        // get a fresh sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        sheet(group, "Story").findViewWithTag(R.id.feeditem_context_menu_goto_channel).performClick();
        // Going to the channel replaces the list with one loaded for feed 1, which holds only this
        // item.
        assertEquals(Arrays.asList("Story"), titles(loaded(1L)));
    }

    @Test
    public void layoutDialogSavesTheChoiceAndRelaysOut() throws Exception {
        insert(1, "Story", 1, false, false);
        FeedItemListFragment fragment = open(1);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_layout);
        shadowOf(Looper.getMainLooper()).idle();
        // The layout dialog is reached through the fragment manager under the tag it is shown
        // with, then its AlertDialog list is driven directly.
        LayoutSelectFragment dialog = (LayoutSelectFragment) controller.get().getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        assertEquals(12, list.getCount());
        // Index 9 is GRID in the same order as the layout array in everyLayoutRendersWithItsSpans,
        // and the stored layout below confirms it.
        list.performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GRID", app.dao.getModule(1L).getLayout());
        // GRID lays out three columns at this width. The item's view type is the layout resource
        // itself, so it can be compared with R.layout ids.
        assertEquals(3, ((GridLayoutManager) fragment.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, fragment.adapter.getItemViewType(position(fragment, "Story")));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void everyLayoutRendersWithItsSpans() throws Exception {
        for (int i = 0; i < 4; i++) {
            insert(1, "Story " + i, i, false, false);
        }
        FeedItemListFragment fragment = open(1);
        // Every layout the dialog offers is applied in turn to the same four items, and each one
        // is checked without reloading.
        String[] layouts = {"CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
                "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE"};
        int[] spans = {1, 2, 3, 1, 2, 3, 1, 1, 1, 3, 3, 2};
        for (int i = 0; i < layouts.length; i++) {
            fragment.onLayoutSelected(layouts[i]);
            shadowOf(Looper.getMainLooper()).idle();
            GridLayoutManager manager = (GridLayoutManager) fragment.recyclerView.getLayoutManager();
            // Null slots sit at position 0 and just after the first full row. For example, with
            // three spans the items fill positions 1 to 3, so the second null is at 4; with one
            // span it is at 2. In each case there are 6 positions, 4 items plus 2 nulls.
            int placeholder = spans[i] + 1;
            assertEquals(layouts[i], Arrays.asList(0, placeholder), nulls(fragment));
            assertEquals(layouts[i], spans[i], manager.getSpanCount());
            // Null slots span the whole row and items take one column each, so a placeholder
            // always starts a new row.
            assertEquals(spans[i], manager.getSpanSizeLookup().getSpanSize(0));
            assertEquals(spans[i], manager.getSpanSizeLookup().getSpanSize(placeholder));
            assertEquals(1, manager.getSpanSizeLookup().getSpanSize(1));
            // All six positions fit on screen at 800 dp, so each one has a child view.
            assertEquals(6, fragment.recyclerView.getChildCount());
        }
    }

    @Test
    public void placeholdersEveryTenItemsAcrossPagesUnlessDisabled() throws Exception {
        for (int i = 0; i < 60; i++) {
            insert(1, "Story " + i, i, false, false);
        }
        FeedItemListFragment fragment = open(1);
        // With one column, the first placeholder follows one item at 2, and after that one follows
        // every ten items: 2 + 11 = 13, then 24, 35 and 46.
        assertEquals(Arrays.asList(0, 2, 13, 24, 35, 46), nulls(fragment));
        // Scrolling to the last position makes the fragment load the next page; the wait lasts
        // until all 60 titles are in the adapter.
        fragment.recyclerView.scrollToPosition(fragment.adapter.getItemCount() - 1);
        waitUntil(() -> titles(fragment).size() == 60);
        // Placeholders continue across the page boundary, so the next one lands 11 positions after
        // 46, at 57.
        assertEquals(Arrays.asList(0, 2, 13, 24, 35, 46, 57), nulls(fragment));
        app.placeholdersDisabled = true;
        fragment.reloadData();
        // The wait needs both the reload task to be cleared and the leading null at 0 to be the
        // only one left.
        waitUntil(() -> fragment.reloadTask == null && nulls(fragment).equals(Arrays.asList(0)));
    }

    @Test
    public void rotationRelaysOutWithPlaceholders() throws Exception {
        for (int i = 0; i < 30; i++) {
            insert(1, "Story " + i, i, false, false);
        }
        FeedItemListFragment fragment = open(1);
        assertEquals(Arrays.asList(0, 2, 13, 24), nulls(fragment));
        // In landscape the span count becomes 2, so the first placeholder moves to 2 + 1 = 3.
        // Later ones keep the ten-item stride: 3 + 11 = 14 and 14 + 11 = 25.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 3, 14, 25), nulls(fragment));
        assertEquals(2, ((GridLayoutManager) fragment.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void scrollingHidesAndShowsTheBottomBar() throws Exception {
        for (int i = 0; i < 30; i++) {
            insert(1, "Story " + i, i, false, false);
        }
        FeedItemListFragment fragment = open(1);
        // Dragging the finger upward from y 600 to y 100 scrolls the list forward and is expected
        // to hide the bottom bar; the reverse drag brings it back.
        drag(fragment.recyclerView, 600, 100);
        assertFalse(controller.get().isBottomBarVisible());
        drag(fragment.recyclerView, 100, 600);
        assertTrue(controller.get().isBottomBarVisible());
    }

    @Test
    public void searchBoxSubmitsSavesTheQueryAndSuggestsIt() throws Exception {
        // SearchPosition is stored before the activity starts; with this value the app bar search
        // box below is expected to be visible.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("SearchPosition", 2).commit();
        insert(1, "Storm", 1, false, false);
        insert(1, "Calm", 2, false, false);
        FeedItemListFragment all = start();
        TextView box = controller.get().findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        assertTrue(all.searchMenuItem.isActionViewExpanded());
        // Submitting replaces the content with a list loaded for id 0. Matching ignores case, so
        // "storm" finds "Storm" but not "Calm".
        all.searchView.setQuery("storm", true);
        FeedItemListFragment search = loaded(0L);
        assertEquals(Arrays.asList("Storm"), titles(search));

        // Robolectric's SearchManager has no searchable configs and its windows report GONE to SearchView.
        search.searchMenuItem.expandActionView();
        search.searchView.setSearchableInfo(searchable());
        // ViewRootImpl is hidden API, so reflection is used to report the window as visible before
        // the suggestions are queried.
        Object window = ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(window, "dispatchAppVisibility", from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Typing the prefix without submitting lets the suggestions adapter query the saved
        // searches; only the earlier "storm" matches.
        search.searchView.setQuery("sto", false);
        waitUntil(() -> search.searchView.getSuggestionsAdapter().getCount() == 1);
        search.onSuggestionClick(0);
        // The suggestion click swaps the content fragment, so the wait lasts until the old search
        // list is gone.
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content_frame) != search);
        assertEquals("storm", loaded(0L).searchTerm);
    }

    /** MainActivity's searchable config, read as SearchManager reads it (Robolectric's SearchManager gives none). */
    private SearchableInfo searchable() throws Exception {
        // The searchable config is the XML resource named in the activity's meta-data under
        // android.app.searchable.
        ComponentName name = controller.get().getComponentName();
        int config = app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA)
                .metaData.getInt("android.app.searchable");
        XmlResourceParser parser = app.getResources().getXml(config);
        // The parser starts before the document, and SearchableInfo reads its attributes from the
        // root element, so the parser is advanced to the first start tag.
        while (parser.next() != XmlPullParser.START_TAG) {
            continue;
        }
        // SearchableInfo's constructor is not public, so it is called through reflection with the
        // activity as context.
        return ReflectionHelpers.callConstructor(SearchableInfo.class, from(Context.class, controller.get()),
                from(AttributeSet.class, Xml.asAttributeSet(parser)), from(ComponentName.class, name));
    }

    /** The item sheet a long press on the row opens. */
    private View sheet(FeedItemListFragment fragment, String title) {
        row(fragment, title).performLongClick();
        // The sheet is shown through a posted message, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static View row(FeedItemListFragment fragment, String title) {
        // The row must currently be bound on screen; otherwise findViewHolderForAdapterPosition
        // yields null and this line throws.
        return fragment.recyclerView.findViewHolderForAdapterPosition(position(fragment, title)).itemView;
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    /**
     * Collects the positions whose adapter item is null; these are the header and placeholder
     * slots the layout tests count.
     */
    private static List<Integer> nulls(FeedItemListFragment fragment) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            if (fragment.adapter.getItem(i) == null) {
                positions.add(i);
            }
        }
        return positions;
    }

    /** A finger drag on the view from fromY to toY. */
    private static void drag(View view, int fromY, int toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Ten moves, 10 ms apart at x 100, step evenly from fromY to toY. For 600 to 100 they run
        // 550, 500 and so on down to 100, and the up event follows at 120 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        // The looper is idled so that scroll callbacks posted during the drag, such as the bottom
        // bar change, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
