package com.appyet.metadata;

/** A module the app ships: Feed, Media, FeedGroup, FeedQuery or Forum. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    /** A FeedGroup's JSON ({"feedIds": [...]}). */
    public String JsonData;
    /** A Forum module's address. */
    public String Link;
}
