package app.feed.model;

import java.util.List;

/** A FeedGroup module's data (its JSON): the feeds it shows together. */
public class FeedGroup {
    public List<Long> feedIds;
}
