package app.feed.parser.xml;

import android.content.Context;

import com.appyet.data.Feed;

public class RdfParser {
    private final Context context;

    public RdfParser(Context context) {
        this.context = context;
    }

    public FeedParseResult parse(Feed feed) {
        throw new UnsupportedOperationException();
    }
}
