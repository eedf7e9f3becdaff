package app.core.api;

import android.net.Uri;

import app.core.data.model.ForumModule;

/** Results of forum calls, and the web address of a topic. */
public class ForumApi {
    public static class ApiResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public static class SimpleResult {
        public boolean success;
        public String message;
    }

    /** The topic's page on the forum's site. */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        String base = module.baseUrl == null ? "" : module.baseUrl.replaceAll("(/xmlrpc)?/*$", "");
        Uri.Builder b = Uri.parse(base + (isAnnouncement ? "/announcement.php" : "/viewtopic.php")).buildUpon();
        if (forumId != null) {
            b.appendQueryParameter("f", forumId);
        }
        return b.appendQueryParameter("t", topicId).build().toString();
    }
}
