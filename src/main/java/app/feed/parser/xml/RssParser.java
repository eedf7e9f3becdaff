package app.feed.parser.xml;

import android.content.Context;

import java.util.Date;

/** Reads RSS 2.0 (and 0.9x) feeds: an rss root, item elements, RFC 822 dates. */
public class RssParser extends FeedParser {
    public RssParser(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return name.equals("rss");
    }

    @Override
    protected String itemElement() {
        return "item";
    }

    @Override
    protected Date parseDate(String text) {
        return parseRfc822(text);
    }
}
