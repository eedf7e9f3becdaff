/*
 * Keeps one ForumModule per module id and fills it from XML-RPC calls to the module's baseUrl.
 * Each server method name is a short name with a forum. prefix. Public methods go through the
 * private call, which builds a fresh client for each request. token supplies the module's session
 * token, or an empty string when there is none. The parsing helpers (struct, boards, topic, user)
 * turn the returned structs and arrays into model objects. Every getForumModule call records its
 * module as current, including the ones made inside call, and that is the module signIn and
 * isSignedIn use. Call failures are logged rather than thrown: list methods return what was
 * parsed, and result methods report success false.
 */
package app.core.api;

import app.core.api.ForumApi.ApiResult;
import app.core.api.ForumApi.SimpleResult;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumTopic;
import app.core.data.model.ForumModule;
import app.core.util.ErrorLogger;
import app.forum.model.Conversation;
import app.forum.model.ConversationPage;
import app.forum.model.Message;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The forum backend: one ForumModule per module id, kept and updated in place. Speaks XML-RPC to
 * the module's address (ForumModule.baseUrl). signIn and isSignedIn act on the module named last.
 */
public class ForumManager {
    /**
     * Source of the metadata modules that give each module its address.
     */
    private final ApplicationContext app;
    /**
     * Only the synchronized getForumModule reads or writes this map, which keeps it consistent.
     * Entries are created on first use and never removed.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /** The session token of each signed-in module. */
    private final Map<Long, String> sessions = new ConcurrentHashMap<>();
    /**
     * Holds the boards from the last successful refreshSubscribedForums for each module. An entry
     * is absent before any refresh and after clearing.
     */
    private final Map<Long, List<ForumBoard>> subscribedForums = new ConcurrentHashMap<>();
    /**
     * Set by every getForumModule call. It is volatile so that signIn and isSignedIn on other
     * threads see the latest value.
     */
    private volatile long currentModuleId;

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }

    /** The module's live state; its address comes from the metadata's Forum module. No network. */
    public synchronized ForumModule getForumModule(long moduleId) {
        // Recorded before the lookup, so even a read-only use changes which module signIn targets.
        // Examples are getForum and the internal call.
        currentModuleId = moduleId;
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            // The loop has no break, so when several Forum entries share the id, the last one's
            // Link wins. When none match, baseUrl stays null.
            for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                if ("Forum".equals(metadataModule.Type) && metadataModule.Id == moduleId) {
                    module.baseUrl = metadataModule.Link;
                }
            }
            // Cached even without an address, so later calls reuse this instance and see the
            // fields the load methods fill in.
            modules.put(moduleId, module);
        }
        return module;
    }

    /** A board of the loaded configuration, or null. No network. */
    public ForumBoard getForum(long moduleId, String forumId) {
        // Searches only the boards loadConfig stored. Before loading, forums is the empty list
        // ForumModule starts with, so the result is null.
        for (ForumBoard board : getForumModule(moduleId).forums) {
            if (board.id.equals(forumId)) {
                return board;
            }
        }
        return null;
    }

    /** Fills the module's info (feature flags) and forums (every board). */
    public void loadConfig(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        try {
            // Config is fetched without a token and boards with one. When signed out, the token is
            // an empty string.
            Map<String, Object> config = struct(call(moduleId, "get_config"));
            ForumModule.Info info = new ForumModule.Info();
            info.name = (String) config.get("name");
            // These flags unbox, so a flag missing from the reply throws. The catch logs it, and
            // neither info nor forums changes.
            info.signUp = (Boolean) config.get("sign_up");
            info.messages = (Boolean) config.get("messages");
            info.conversations = (Boolean) config.get("conversations");
            info.people = (Boolean) config.get("people");
            info.statistics = (Boolean) config.get("statistics");
            info.guestSearch = (Boolean) config.get("guest_search");
            info.readTracking = (Boolean) config.get("read_tracking");
            module.forums = boards(call(moduleId, "get_boards", token(moduleId)));
            // Info is assigned only after the boards parse, so a failed boards call leaves both
            // info and forums as they were.
            module.info = info;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * True while a token is stored for the current module. No request is made, so a session the
     * server has dropped still counts.
     */
    public boolean isSignedIn() {
        return sessions.containsKey(currentModuleId);
    }

    /** Signs in to the current module; false when the server refuses or no name is given. */
    public boolean signIn(String userName, String password) {
        // Read once so that the login and the stored token target the same module, even if another
        // thread changes the current one meanwhile.
        long moduleId = currentModuleId;
        if (userName == null || password == null) {
            return false;
        }
        try {
            Map<String, Object> answer = struct(call(moduleId, "login", userName, password));
            // A missing result unboxes to a NullPointerException, which is logged and makes the
            // method return false.
            if ((Boolean) answer.get("result")) {
                // ConcurrentHashMap rejects null, so a success reply without a token throws here.
                // The exception is logged and sign-in returns false.
                sessions.put(moduleId, (String) answer.get("token"));
                return true;
            }
            ErrorLogger.debug("Sign-in refused: " + answer.get("result_text"));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return false;
    }

    /** Fills the module's user from the session; null when signed out. */
    public void loadUserInfo(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        // Without a stored token, the user is cleared locally and no request is made.
        if (!sessions.containsKey(moduleId)) {
            module.user = null;
            return;
        }
        try {
            // If the call fails, the previous user is kept.
            module.user = user(struct(call(moduleId, "get_user", token(moduleId))));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /** A page of the board's topics: mode "TOP" sticky, "ANN" announcements, "" the others. */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        // mode and the page numbers are passed to the server unchecked.
        return topics(moduleId, "get_topics", token(moduleId), forumId, page, pageSize, mode);
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_subscribed_topics", token(moduleId), page, pageSize);
    }

    public void refreshSubscribedForums(long moduleId) {
        try {
            // The cache is replaced only when the whole list parses. On failure it keeps the
            // previous list.
            subscribedForums.put(moduleId, boards(call(moduleId, "get_subscribed_boards", token(moduleId))));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /** The boards the last refresh found; empty before one. */
    public List<ForumBoard> getSubscribedForums(long moduleId) {
        List<ForumBoard> boards = subscribedForums.get(moduleId);
        // Returns a new copy each time, so callers may change the list without touching the cache.
        return boards == null ? new ArrayList<>() : new ArrayList<>(boards);
    }

    public void clearSubscribedCache(long moduleId) {
        subscribedForums.remove(moduleId);
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        return topics(moduleId, "get_participated", token(moduleId), text(userName), text(userId), page, pageSize);
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_unread", token(moduleId), page, pageSize);
    }

    public List<ForumTopic> getLatestTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_latest", token(moduleId), page, pageSize);
    }

    public ApiResult<List<ForumTopic>> getUserTopics(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_user_topics", userName, userId);
    }

    public ApiResult<List<ForumTopic>> getUserReplies(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_user_replies", userName, userId);
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) {
        return topics(moduleId, "search", token(moduleId), text(query), page, pageSize);
    }

    public SimpleResult subscribeTopic(long moduleId, String topicId) {
        return simple(moduleId, "subscribe", token(moduleId), topicId);
    }

    public SimpleResult unsubscribeTopic(long moduleId, String topicId) {
        return simple(moduleId, "unsubscribe", token(moduleId), topicId);
    }

    /** A page of the user's conversations; participants' usernames arrive as byte[]. */
    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        ApiResult<ConversationPage> result = new ApiResult<>();
        try {
            // Result and text are read before the list. A refusal therefore still carries the
            // server's message, together with an empty page.
            Map<String, Object> answer = struct(call(moduleId, "get_conversations", token(moduleId), page, pageSize));
            result.success = (Boolean) answer.get("result");
            result.message = (String) answer.get("result_text");
            result.data = new ConversationPage();
            if (!result.success) {
                return result;
            }
            for (Object item : (Object[]) answer.get("conversations")) {
                Map<String, Object> map = struct(item);
                Conversation conversation = new Conversation();
                conversation.id = (String) map.get("id");
                conversation.title = (String) map.get("title");
                conversation.author = (String) map.get("author");
                conversation.date = (Date) map.get("date");
                // Each participant's struct is copied into a new HashMap, keyed as the server sent
                // it.
                for (Map.Entry<String, Object> participant : struct(map.get("participants")).entrySet()) {
                    conversation.participants.put(participant.getKey(), new HashMap<>(struct(participant.getValue())));
                }
                result.data.conversations.add(conversation);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            // Conversations parsed before the failure stay in data, but the caller sees success
            // false.
            result.success = false;
        }
        return result;
    }

    /** Forgets the module's user and ends its session. */
    public boolean clearAccount(long moduleId) {
        // User and session are dropped before logout. The account is therefore signed out locally
        // even if the server call fails.
        getForumModule(moduleId).user = null;
        String token = sessions.remove(moduleId);
        if (token != null) {
            try {
                // Uses the removed token directly, because token() would now find none.
                call(moduleId, "logout", token);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
        // Always returns true; a logout failure is only logged.
        return true;
    }

    /** Drops what was cached for the sessions (the subscribed boards). */
    public void clearSessionCache() {
        // Clears the subscribed boards of every module. Sessions stay as they are.
        subscribedForums.clear();
    }

    public SimpleResult register(long moduleId, String userName, String password, String email) {
        // Sent without a session token.
        return simple(moduleId, "register", text(userName), text(password), text(email));
    }

    public SimpleResult newTopic(long moduleId, String forumId, String subject, String body) {
        return simple(moduleId, "new_topic", token(moduleId), forumId, text(subject), text(body));
    }

    /** Starts a conversation with the users named. */
    public SimpleResult newConversation(long moduleId, List<String> recipients, String subject, String body) {
        // recipients must not be null: toArray runs before simple's try block, so a null list
        // throws to the caller.
        return simple(moduleId, "new_conversation", token(moduleId), recipients.toArray(), text(subject), text(body));
    }

    public List<Message> getConversationMessages(long moduleId, String conversationId) {
        return messages(moduleId, "get_conversation", token(moduleId), conversationId);
    }

    public List<Message> getInbox(long moduleId) {
        return messages(moduleId, "get_inbox", token(moduleId));
    }

    public List<ForumModule.User> getOnlineUsers(long moduleId) {
        List<ForumModule.User> users = new ArrayList<>();
        try {
            // Sent without a token. Users parsed before a failure are still returned.
            for (Object item : (Object[]) call(moduleId, "get_online_users")) {
                users.add(user(struct(item)));
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return users;
    }

    /** The forum's figures by label, in the server's order. */
    public LinkedHashMap<String, Integer> getStatistics(long moduleId) {
        LinkedHashMap<String, Integer> figures = new LinkedHashMap<>();
        try {
            for (Object item : (Object[]) call(moduleId, "get_statistics")) {
                // Each item is read as a two-element array of label and count. A repeated label
                // overwrites the earlier value but keeps its first position.
                Object[] pair = (Object[]) item;
                figures.put((String) pair[0], (Integer) pair[1]);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return figures;
    }

    /**
     * Reads baseUrl at call time. The getForumModule call here also makes moduleId the current
     * module.
     */
    private Object call(long moduleId, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(getForumModule(moduleId).baseUrl));
        // Ten seconds to connect and thirty to wait for the reply, both in milliseconds.
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // For example, login is sent as forum.login.
        return client.execute("forum." + method, params);
    }

    private String token(long moduleId) {
        // When the module has no session this is an empty string, so requests still carry the
        // parameter.
        return text(sessions.get(moduleId));
    }

    /** XML-RPC has no null: an absent text is sent empty. */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object value) {
        // Casts to Map only. A reply that is not a map throws ClassCastException here, and null
        // passes through and fails at first use.
        return (Map<String, Object>) value;
    }

    private List<ForumTopic> topics(long moduleId, String method, Object... params) {
        List<ForumTopic> topics = new ArrayList<>();
        try {
            // Any failure stops the loop and the topics parsed so far are returned. To callers, an
            // error and an empty result therefore look alike.
            for (Object item : (Object[]) call(moduleId, method, params)) {
                topics.add(topic(struct(item)));
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return topics;
    }

    private ApiResult<List<ForumTopic>> userTopics(long moduleId, String method, String userName, String userId) {
        ApiResult<List<ForumTopic>> result = new ApiResult<>();
        result.data = new ArrayList<>();
        try {
            Map<String, Object> answer = struct(call(moduleId, method, token(moduleId), text(userName), text(userId)));
            // success and message are set before the list. A reply without topics keeps the server
            // text, but the catch turns success false.
            result.success = (Boolean) answer.get("result");
            result.message = (String) answer.get("result_text");
            for (Object item : (Object[]) answer.get("topics")) {
                result.data.add(topic(struct(item)));
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            result.success = false;
        }
        return result;
    }

    /**
     * On failure, success stays false and message stays null, their field defaults.
     */
    private SimpleResult simple(long moduleId, String method, Object... params) {
        SimpleResult result = new SimpleResult();
        try {
            Map<String, Object> answer = struct(call(moduleId, method, params));
            result.success = (Boolean) answer.get("result");
            result.message = (String) answer.get("result_text");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return result;
    }

    private List<Message> messages(long moduleId, String method, Object... params) {
        List<Message> messages = new ArrayList<>();
        try {
            // On failure, the messages parsed so far are returned.
            for (Object item : (Object[]) call(moduleId, method, params)) {
                Map<String, Object> map = struct(item);
                Message message = new Message();
                message.id = (String) map.get("id");
                message.title = (String) map.get("title");
                message.author = (String) map.get("author");
                message.date = (Date) map.get("date");
                message.body = (String) map.get("body");
                messages.add(message);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return messages;
    }

    private static List<ForumBoard> boards(Object answer) {
        List<ForumBoard> boards = new ArrayList<>();
        // A malformed item throws and ends the whole list, for example a missing new_post or
        // category flag. Callers catch the exception.
        for (Object item : (Object[]) answer) {
            Map<String, Object> map = struct(item);
            ForumBoard board = new ForumBoard();
            board.id = (String) map.get("id");
            board.name = (String) map.get("name");
            board.description = (String) map.get("description");
            board.hasNewPost = (Boolean) map.get("new_post");
            board.logoUrl = (String) map.get("logo_url");
            board.isCategory = (Boolean) map.get("category");
            board.parentId = (String) map.get("parent_id");
            boards.add(board);
        }
        return boards;
    }

    private static ForumTopic topic(Map<String, Object> map) {
        ForumTopic topic = new ForumTopic();
        topic.forumId = (String) map.get("forum_id");
        topic.topicId = (String) map.get("topic_id");
        topic.title = (String) map.get("title");
        // The Boolean and Integer fields unbox, so a reply missing any of them throws and ends the
        // list in the caller.
        topic.isSticky = (Boolean) map.get("sticky");
        topic.isAnnouncement = (Boolean) map.get("announcement");
        topic.isClosed = (Boolean) map.get("closed");
        topic.replyCount = (Integer) map.get("reply_count");
        topic.viewCount = (Integer) map.get("view_count");
        topic.likeCount = (Integer) map.get("like_count");
        topic.hasNewPost = (Boolean) map.get("new_post");
        topic.isSubscribed = (Boolean) map.get("subscribed");
        topic.authorName = (String) map.get("author_name");
        topic.iconUrl = (String) map.get("icon_url");
        topic.postTime = (Date) map.get("post_time");
        topic.lastReplyTime = (Date) map.get("last_reply_time");
        topic.shortContent = (String) map.get("short_content");
        return topic;
    }

    private static ForumModule.User user(Map<String, Object> map) {
        ForumModule.User user = new ForumModule.User();
        user.id = (String) map.get("id");
        user.name = (String) map.get("name");
        user.avatarUrl = (String) map.get("avatar_url");
        return user;
    }
}
