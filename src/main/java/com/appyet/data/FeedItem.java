/*
 * Mirrors one FeedItem row and adds a reference to its Feed, plus public download and playback
 * fields that have no column. The user-set part of the item is the read, star and deleted flags
 * together with the enclosure position and duration. compare checks whether a database copy
 * differs in those five values, and applyChange copies them from that copy.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article of a feed, as stored in the FeedItem table. */
public class FeedItem {
    public enum FlagEnum { None }

    private Long feedItemId;
    private Long feedId;
    /**
     * Only feedId maps to a column; this object reference has to be set by code and is not filled
     * from the table.
     */
    private Feed feed;
    private String title;
    private String link;
    private String guid;
    private String description;
    private String summary;
    private String author;
    /**
     * Kept as a Date here, while the table's PubDate column is INTEGER.
     */
    private Date pubDate;
    private String thumbnail;
    /**
     * These booleans correspond to INTEGER columns that default to 0.
     */
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    /**
     * Starts as None, the enum's only value; the class offers a setter but no getter for it.
     */
    private FlagEnum flag = FlagEnum.None;

    /** Download.state of the item's enclosure; -1 when the tracker has no download for it. */
    public int DownloadState = -1;
    /**
     * PercentDownloaded, isPlaying and playState, like DownloadState, have no column in the
     * FeedItem table.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Long getEnclosureLength() { return enclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The address a download of this item fetches: its enclosure. */
    public String getMediaUrl() { return enclosureLink; }

    /** True when other (the database copy) has the same user state as this item. */
    public boolean compare(FeedItem other, ApplicationContext app) {
        // A null other gives false. Objects.equals treats two nulls as equal, so an item that was
        // never played matches a copy that also has no position or duration. If only isStar
        // differs, for example true against false, the result is false. The app argument is not
        // read.
        return other != null && isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, other.enclosureDuration);
    }

    /** Copies the user state of the database copy into this item. */
    public void applyChange(FeedItem fromDb) {
        // fromDb is read without a null check, so the caller must pass a copy. The five fields
        // copied here are exactly the ones compare checks, so compare(fromDb, app) returns true
        // straight after this call.
        isRead = fromDb.isRead;
        isStar = fromDb.isStar;
        isDeleted = fromDb.isDeleted;
        enclosureCurrentPosition = fromDb.enclosureCurrentPosition;
        enclosureDuration = fromDb.enclosureDuration;
    }
}
