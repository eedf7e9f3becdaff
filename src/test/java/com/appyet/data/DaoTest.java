package com.appyet.data;

import static org.junit.Assert.assertEquals;

import app.feed.list.FeedListTestBase;
import app.feed.model.FeedGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the lists rest on: sort orders across pages, and hiding read items in every list. */
public class DaoTest extends FeedListTestBase {
    @Test
    public void pagesFollowEachSortOrderWithoutGapsOrRepeats() {
        insert(1, "b", 1, false, false);
        insert(1, "A", 2, false, false);
        insert(1, "c", 2, false, false);
        insert(1, "D", 3, false, false);
        insert(2, "elsewhere", 4, false, false);
        List<List<String>> expected = Arrays.asList(Arrays.asList("D", "c", "A", "b"), Arrays.asList("b", "A", "c", "D"),
                Arrays.asList("A", "b", "c", "D"));
        for (int order = 0; order < 3; order++) {
            app.settings.setSortOrder(order);
            List<String> pages = new ArrayList<>();
            for (long offset = 0; offset < 6; offset += 2) {
                pages.addAll(titles(app.dao.getModuleItems(1L, 2, offset)));
            }
            assertEquals(expected.get(order), pages);
        }
    }

    @Test
    public void hidesReadItemsInEveryList() {
        insert(1, "read news", 1, true, true);
        FeedItem news = insert(1, "unread news", 2, false, true);
        insert(3, "unread blog", 3, false, false);
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("unread blog", "unread news"), titles(app.dao.getAllItems(50, 0)));
        assertEquals(Arrays.asList("unread news"), titles(app.dao.getModuleItems(1L, 50, 0)));
        assertEquals(Arrays.asList("unread news"), titles(app.dao.searchItems("NEWS", 50, 0)));
        FeedGroup group = new FeedGroup();
        group.feedIds = Arrays.asList(1L, 2L);
        assertEquals(Arrays.asList("unread news"), titles(app.dao.getFeedGroupItems(group, 50, 0)));
        assertEquals(Arrays.asList("unread news"), titles(app.moduleStore.queryItems(app.dao.getModule(5L), 50, 0)));
        List<Long> ids = Arrays.asList(news.getFeedItemId(), news.getFeedItemId() - 1);
        assertEquals(Arrays.asList("unread news"), titles(app.dao.getItemsWhere("IsDeleted = 0", ids, 50, 0)));
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
