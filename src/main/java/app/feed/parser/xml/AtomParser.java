package app.feed.parser.xml;

import android.content.Context;

import com.appyet.data.Feed;

public class AtomParser {
    private final Context context;

    public AtomParser(Context context) {
        this.context = context;
    }

    public FeedParseResult parse(Feed feed) {
        throw new UnsupportedOperationException();
    }
}
