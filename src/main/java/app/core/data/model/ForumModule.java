package app.core.data.model;

import app.core.data.forum.ForumBoard;

import java.util.ArrayList;
import java.util.List;

/** The live state of one forum module: its configuration, the signed-in user and its boards. */
public class ForumModule {
    public long moduleId;
    /** The forum site address, from the metadata. */
    public String baseUrl;
    /** The forum's configuration; null until loaded. */
    public Info info;
    /** The signed-in user; null when signed out. */
    public User user;
    public List<ForumBoard> forums = new ArrayList<>();

    public static class Info {
        public String name;
        public boolean signUp;
        public boolean messages;
        public boolean conversations;
        public boolean people;
        public boolean statistics;
        public boolean guestSearch;
        public boolean readTracking;
    }

    public static class User {
        public String id;
        public String name;
        public String avatarUrl;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public boolean canSignUp() {
        return info != null && info.signUp;
    }

    public boolean hasMessages() {
        return info != null && info.messages;
    }

    public boolean hasConversations() {
        return info != null && info.conversations;
    }

    public boolean hasPeople() {
        return info != null && info.people;
    }

    public boolean hasStatistics() {
        return info != null && info.statistics;
    }

    public boolean hasSearch() {
        return info != null && info.guestSearch;
    }

    public boolean hasReadTracking() {
        return info != null && info.readTracking;
    }
}
