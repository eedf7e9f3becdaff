/*
 * Pairs a parse status with its feed; FeedParser passes the filled feed on Success, the same feed
 * on NoChange and null on Failed.
 */
package app.feed.parser.xml;

import com.appyet.data.Feed;

public class FeedParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FeedParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
