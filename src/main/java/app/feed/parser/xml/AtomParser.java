package app.feed.parser.xml;

import android.content.Context;

import java.util.Date;

/** Reads Atom 1.0 feeds: a feed root in the Atom namespace, entry elements, ISO 8601 dates. */
public class AtomParser extends FeedParser {
    public AtomParser(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return name.equals("feed") && namespace.equals("http://www.w3.org/2005/Atom");
    }

    @Override
    protected String itemElement() {
        return "entry";
    }

    @Override
    protected Date parseDate(String text) {
        return parseIso8601(text);
    }
}
