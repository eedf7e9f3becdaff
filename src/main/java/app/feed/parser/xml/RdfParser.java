package app.feed.parser.xml;

import android.content.Context;

import java.util.Date;

/** Reads RDF / RSS 1.0 feeds: an rdf:RDF root, item elements, ISO 8601 dc:date dates. */
public class RdfParser extends FeedParser {
    public RdfParser(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return name.equals("RDF") && namespace.equals(RDF_NAMESPACE);
    }

    @Override
    protected String itemElement() {
        return "item";
    }

    @Override
    protected Date parseDate(String text) {
        return parseIso8601(text);
    }
}
