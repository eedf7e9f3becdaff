/*
 * A plain bean holding one feed's Feed-table columns (ids, Guid, link, title, image link, and the
 * ETag and LastModified strings), together with its type and the FeedItem objects parsed for it;
 * it has no logic of its own.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

/** A feed (RSS, Atom or RDF) of a module, with the items a parse found. */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String link;
    private String title;
    private String imageLink;
    /**
     * No column in the Feed table holds the type, so it exists only on the in-memory object.
     */
    private FeedTypeEnum feedType;
    private String etag;
    private String lastModified;
    /**
     * Final and created empty, so getFeedItems never returns null, and because it returns this
     * same list, adding to the returned list changes the feed's items.
     */
    private final List<FeedItem> feedItems = new ArrayList<>();

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public List<FeedItem> getFeedItems() { return feedItems; }
}
