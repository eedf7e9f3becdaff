/*
 * Runs the RSS, Atom and RDF parsers against a local FeedServer that is started once for the whole
 * class. Each parse receives a Feed holding only a link under that server, and the parser fills in
 * that same object's title, image link and item list. The tests check the copied fields and each
 * parse's status. Expected dates are built from ISO-8601 instants in UTC, so they do not depend on
 * the date format the document itself uses.
 */
package app.feed.parser.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Instant;
import java.util.Date;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take a free port; start returns the port it chose, which becomes
        // the base of every link.
        base = "http://localhost:" + FeedServer.start(0);
    }

    private static Feed feed(String path) {
        Feed feed = new Feed();
        feed.setLink(base + path);
        return feed;
    }

    private static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    @Test
    public void rssReadsRfc822DatesThumbnailsEnclosuresAndMissingFields() {
        Feed feed = feed("/rss.xml");
        assertEquals(FeedParseResult.Status.Success, new RssParser(RuntimeEnvironment.getApplication()).parse(feed).getStatus());
        assertEquals("Reading News", feed.getTitle());
        assertEquals(base + "/img/news.png", feed.getImageLink());
        FeedItem first = feed.getFeedItems().get(0);
        assertEquals("news-1", first.getGuid());
        assertEquals(base + "/news/library", first.getLink());
        assertEquals(date("2024-01-02T10:00:00Z"), first.getPubDate());
        // The RSS author is kept as written, with the address followed by the name in parentheses.
        assertEquals("desk@example.org (News Desk)", first.getAuthor());
        FeedItem second = feed.getFeedItems().get(1);
        assertEquals(date("2024-01-01T07:30:00Z"), second.getPubDate());
        assertEquals("Ann Lee", second.getAuthor());
        assertEquals(base + "/img/bridge-thumb.jpg", second.getThumbnail());
        FeedItem third = feed.getFeedItems().get(2);
        // The third item has no guid, date or description, and these stay null rather than being
        // filled with defaults; its thumbnail is still found.
        assertNull(third.getGuid());
        assertNull(third.getPubDate());
        assertNull(third.getDescription());
        assertEquals(base + "/img/weather.jpg", third.getThumbnail());

        Feed podcast = feed("/podcast.xml");
        new RssParser(RuntimeEnvironment.getApplication()).parse(podcast);
        FeedItem episode = podcast.getFeedItems().get(0);
        assertEquals(base + "/enclosure.mp3", episode.getEnclosureLink());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        // The enclosure length must equal the server's constant, boxed as a Long.
        assertEquals(Long.valueOf(FeedServer.ENCLOSURE_LENGTH), episode.getEnclosureLength());
        assertNull(episode.getThumbnail());
    }

    @Test
    public void atomAndRdfReadIso8601Dates() {
        Feed atom = feed("/atom.xml");
        assertEquals(FeedParseResult.Status.Success, new AtomParser(RuntimeEnvironment.getApplication()).parse(atom).getStatus());
        assertEquals("Reading Notes", atom.getTitle());
        assertEquals(base + "/img/notes.png", atom.getImageLink());
        FeedItem entry = atom.getFeedItems().get(0);
        assertEquals(base + "/notes/pull-parsing", entry.getLink());
        assertEquals("urn:reading:notes:1", entry.getGuid());
        assertEquals(date("2024-01-03T07:00:00Z"), entry.getPubDate());
        assertEquals("Sam Park", entry.getAuthor());
        // The Atom description keeps its HTML markup unchanged.
        assertEquals("<p>Pull parsers read one event at a time.</p>", entry.getDescription());
        FeedItem second = atom.getFeedItems().get(1);
        assertEquals(date("2024-01-02T08:00:00Z"), second.getPubDate());
        // The second entry's only text is expected to come back as its description.
        assertEquals("Only a summary here.", second.getDescription());

        Feed rdf = feed("/rdf.xml");
        assertEquals(FeedParseResult.Status.Success, new RdfParser(RuntimeEnvironment.getApplication()).parse(rdf).getStatus());
        assertEquals("Reading Journal", rdf.getTitle());
        assertEquals(base + "/img/journal.png", rdf.getImageLink());
        assertEquals(2, rdf.getFeedItems().size());
        // Each RDF item's guid is expected to be its link URL under the server base.
        assertEquals(base + "/journal/1", rdf.getFeedItems().get(0).getGuid());
        assertEquals(date("2024-01-05T00:00:00Z"), rdf.getFeedItems().get(0).getPubDate());
        assertEquals(date("2024-01-06T12:15:00Z"), rdf.getFeedItems().get(1).getPubDate());
    }

    @Test
    public void otherFormatsAndNetworkErrorsFail() throws Exception {
        // The parse fails for an Atom document given to the RSS parser, an audio file given to the
        // RDF parser, and a path the server does not serve.
        assertEquals(FeedParseResult.Status.Failed, new RssParser(RuntimeEnvironment.getApplication()).parse(feed("/atom.xml")).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new RdfParser(RuntimeEnvironment.getApplication()).parse(feed("/enclosure.mp3")).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new RssParser(RuntimeEnvironment.getApplication()).parse(feed("/missing.xml")).getStatus());
        Feed unreachable = new Feed();
        // The socket is closed when the try block ends, so nothing listens on that port when the
        // parse connects and the connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachable.setLink("http://localhost:" + closed.getLocalPort() + "/rss.xml");
        }
        assertEquals(FeedParseResult.Status.Failed, new RssParser(RuntimeEnvironment.getApplication()).parse(unreachable).getStatus());
    }

    @Test
    public void anUnchangedFeedGivesNoChange() {
        Feed feed = feed("/rss.xml");
        // The first parse leaves the server's response data on the feed, so a repeat parse of the
        // same object is answered as unchanged.
        new RssParser(RuntimeEnvironment.getApplication()).parse(feed);
        assertEquals(FeedParseResult.Status.NoChange, new RssParser(RuntimeEnvironment.getApplication()).parse(feed).getStatus());
        // A different ETag no longer matches the server's, so the full document is sent again and
        // parsed.
        feed.setEtag("\"old\"");
        assertEquals(FeedParseResult.Status.Success, new RssParser(RuntimeEnvironment.getApplication()).parse(feed).getStatus());
    }
}
