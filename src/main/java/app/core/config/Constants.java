/*
 * Holds the topic-list display modes.
 */
package app.core.config;

public class Constants {
    public enum TopicDisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }
}
