package app.feed.parser.xml;

import android.content.Context;
import android.util.Xml;

import app.core.util.ErrorLogger;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the RSS, Atom and RDF parsers share: fetching the feed's link over HTTP (conditional on its
 * ETag / Last-Modified), reading the document into the feed and its items, and date parsing.
 * A subclass names its root element, its item element and its date format.
 */
public abstract class FeedParser {
    protected static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    protected FeedParser(Context context) {
    }

    /** True when the document's root element is this parser's format. */
    protected abstract boolean isRoot(String namespace, String name);

    /** The element that holds one item: "item" or "entry". */
    protected abstract String itemElement();

    /** Reads a date written in this format's way; null when the text is not one. */
    protected abstract Date parseDate(String text);

    /**
     * Fetches feed.getLink() and fills the feed (title, image link, ETag, Last-Modified) and its
     * items. NoChange on HTTP 304; Failed on a network error, another status or another format.
     */
    public FeedParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (feed.getEtag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getEtag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FeedParseResult(FeedParseResult.Status.NoChange, feed);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new FeedParseResult(FeedParseResult.Status.Failed, null);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            try (InputStream in = connection.getInputStream()) {
                parser.setInput(in, null);
                if (parser.nextTag() != XmlPullParser.START_TAG || !isRoot(parser.getNamespace(), parser.getName())) {
                    return new FeedParseResult(FeedParseResult.Status.Failed, null);
                }
                feed.getFeedItems().clear();
                feed.getFeedItems().addAll(read(parser, feed));
            }
            feed.setEtag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new FeedParseResult(FeedParseResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return new FeedParseResult(FeedParseResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the document from its root: feed fields into feed, the items into the list returned. */
    private List<FeedItem> read(XmlPullParser parser, Feed feed) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        List<String> path = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        FeedItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(itemElement())) {
                    item = new FeedItem();
                    item.setGuid(parser.getAttributeValue(RDF_NAMESPACE, "about"));
                } else if (item != null) {
                    readAttributes(parser, name, item);
                }
                path.add(name);
                text.setLength(0);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String name = path.remove(path.size() - 1);
                String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                String value = text.toString().trim();
                text.setLength(0);
                if (item != null && name.equals(itemElement())) {
                    items.add(item);
                    item = null;
                } else if (!value.isEmpty() && item != null) {
                    readItemField(item, name, parent, value);
                } else if (!value.isEmpty()) {
                    readFeedField(feed, name, parent, value);
                }
            }
        }
        return items;
    }

    /** The fields an item element carries in attributes: links, enclosures and thumbnails. */
    private static void readAttributes(XmlPullParser parser, String name, FeedItem item) {
        String href = parser.getAttributeValue(null, "href");
        String rel = parser.getAttributeValue(null, "rel");
        if (name.equals("link") && href != null && (rel == null || rel.equals("alternate"))) {
            item.setLink(href);
        } else if ((name.equals("link") && "enclosure".equals(rel)) || name.equals("enclosure")) {
            String type = parser.getAttributeValue(null, "type");
            String length = parser.getAttributeValue(null, "length");
            if (item.getEnclosureLink() == null) {
                item.setEnclosureLink(href != null ? href : parser.getAttributeValue(null, "url"));
                item.setEnclosureType(type);
                item.setEnclosureLength(length != null && length.matches("\\d+") ? Long.valueOf(length) : null);
            }
            if (item.getThumbnail() == null && type != null && type.startsWith("image/")) {
                item.setThumbnail(item.getEnclosureLink());
            }
        } else if (name.equals("thumbnail") && item.getThumbnail() == null) {
            item.setThumbnail(parser.getAttributeValue(null, "url"));
        }
    }

    /** An item's text field, by element name (RSS, Atom and Dublin Core names). */
    private void readItemField(FeedItem item, String name, String parent, String value) {
        switch (name) {
            case "title":
                item.setTitle(value);
                break;
            case "link":
                item.setLink(value);
                break;
            case "guid":
            case "id":
                item.setGuid(value);
                break;
            case "updated":
                // Atom's updated counts only when the entry has no published date.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(value));
                }
                break;
            case "pubDate":
            case "published":
            case "date":
                item.setPubDate(parseDate(value));
                break;
            case "description":
            case "summary":
                if (item.getDescription() == null) {
                    item.setDescription(value);
                }
                break;
            case "content":
            case "encoded":
                item.setDescription(value);
                break;
            case "name":
                if (parent.equals("author")) {
                    item.setAuthor(value);
                }
                break;
            case "author":
            case "creator":
                item.setAuthor(value);
                break;
            default:
                break;
        }
    }

    /** A feed's text field: its title, and its image (RSS / RDF image url, Atom logo or icon). */
    private static void readFeedField(Feed feed, String name, String parent, String value) {
        if (name.equals("title") && (parent.equals("channel") || parent.equals("feed"))) {
            feed.setTitle(value);
        } else if ((name.equals("url") && parent.equals("image")) || name.equals("logo")
                || (name.equals("icon") && feed.getImageLink() == null)) {
            feed.setImageLink(value);
        }
    }

    /** Reads an RFC 822 date, as RSS writes them ("Tue, 02 Jan 2024 10:00:00 GMT"). */
    protected static Date parseRfc822(String text) {
        String value = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        return parse(value, "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z");
    }

    /** Reads an ISO 8601 date, as Atom and Dublin Core write them ("2024-01-02T10:00:00+01:00"). */
    protected static Date parseIso8601(String text) {
        String value = text.trim().replaceFirst("\\.\\d+", "").replaceFirst("[Zz]$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        return parse(value, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd");
    }

    /** The first pattern that reads the whole value, in UTC unless the value names a zone. */
    private static Date parse(String value, String... patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
