package app.feed.parser.xml;

import android.content.Context;

import com.appyet.data.Feed;

public class RssParser {
    private final Context context;

    public RssParser(Context context) {
        this.context = context;
    }

    public FeedParseResult parse(Feed feed) {
        throw new UnsupportedOperationException();
    }
}
