/*
 * Enums for feed display types and screens.
 */
package app.feed.core;

public class Types {
    public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }

    public enum Screen { FeedArticleView }
}
