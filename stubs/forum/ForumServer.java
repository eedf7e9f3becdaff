/*
 * Stand-in for the forum server of a forum module (its XML-RPC address, which no run here can
 * reach): an XML-RPC server over loopback (Apache XML-RPC's WebServer) holding boards, topics,
 * users with passwords, subscriptions, read state, replies, conversations, an inbox and online
 * users in memory, seeded from stubs/forum/forum.json, and computing every answer from that data.
 */
package forum;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Answers XML-RPC calls on loopback from forum data read once from a JSON seed and kept only in
 * memory, so sign-ups, new topics, conversations and subscriptions change that copy and never the
 * file. start installs one handler that passes every method name and its parameters to the
 * synchronized answer, which also takes a first string parameter as a session token and looks up
 * its user; forum.login issues such tokens. Topic lists come from topics, newest last post first,
 * and page cuts them by zero-based page number and size. start must run before stop.
 */
public class ForumServer {
    /** The seed data of the start and the tests. */
    public static final File DATA = new File("stubs/forum/forum.json");

    private final Data data;
    /** Signed-in users by session token. */
    private final Map<String, User> sessions = new HashMap<>();
    private WebServer webServer;

    public ForumServer(File seed) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
    }

    /** Serves on the loopback port given (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        webServer.getXmlRpcServer().setHandlerMapping(method -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            return answer(method, params);
        });
        webServer.start();
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    private synchronized Object answer(String method, Object[] p) throws XmlRpcException {
        User viewer = p.length > 0 && p[0] instanceof String ? sessions.get(p[0]) : null;
        switch (method) {
            case "forum.login":
                for (User user : data.users) {
                    if (user.name.equalsIgnoreCase((String) p[0]) && user.password.equals(p[1])) {
                        String token = UUID.randomUUID().toString();
                        sessions.put(token, user);
                        Map<String, Object> answer = result(true, "");
                        answer.put("token", token);
                        return answer;
                    }
                }
                return result(false, "Wrong name or password");
            case "forum.logout":
                return sessions.remove(p[0]) != null;
            case "forum.get_config":
                Map<String, Object> config = new HashMap<>();
                config.put("name", data.config.name);
                config.put("sign_up", data.config.signUp);
                config.put("messages", data.config.messages);
                config.put("conversations", data.config.conversations);
                config.put("people", data.config.people);
                config.put("statistics", data.config.statistics);
                config.put("guest_search", data.config.guestSearch);
                config.put("read_tracking", data.config.readTracking);
                return config;
            case "forum.get_user":
                return user(signedIn(viewer));
            case "forum.get_boards":
                return boards(viewer, board -> true);
            case "forum.get_subscribed_boards": {
                User user = signedIn(viewer);
                return boards(viewer, board -> user.subscribedBoards.contains(board.id));
            }
            case "forum.get_topics":
                return page(topics(viewer, topic -> topic.board.equals(p[1]) && topic.mode.equals(p[4])), p[2], p[3]);
            case "forum.get_subscribed_topics": {
                User user = signedIn(viewer);
                return page(topics(viewer, topic -> user.subscribedTopics.contains(topic.id)), p[1], p[2]);
            }
            case "forum.get_unread":
                return page(topics(signedIn(viewer), topic -> isNew(topic, viewer)), p[1], p[2]);
            case "forum.get_latest":
                return page(topics(viewer, topic -> true), p[1], p[2]);
            case "forum.get_participated": {
                User user = findUser(p[1], p[2]);
                return page(topics(viewer, topic -> user != null && topic.posts.stream().anyMatch(post -> post.author.equals(user.id))), p[3], p[4]);
            }
            case "forum.search": {
                if (viewer == null && !data.config.guestSearch) {
                    throw new XmlRpcException("Sign in to search");
                }
                String query = ((String) p[1]).toLowerCase();
                return page(topics(viewer, topic -> topic.title.toLowerCase().contains(query)
                        || topic.posts.stream().anyMatch(post -> post.body.toLowerCase().contains(query))), p[2], p[3]);
            }
            case "forum.get_user_topics":
            case "forum.get_user_replies":
                return userTopics(viewer, findUser(p[1], p[2]), method.endsWith("replies"));
            case "forum.subscribe":
            case "forum.unsubscribe": {
                if (viewer == null || findTopic(p[1]) == null) {
                    return result(false, viewer == null ? "Sign in first" : "No such topic");
                }
                viewer.subscribedTopics.remove(p[1]);
                if (method.equals("forum.subscribe")) {
                    viewer.subscribedTopics.add((String) p[1]);
                }
                return result(true, "");
            }
            case "forum.get_conversations":
                return conversations(viewer, (Integer) p[1], (Integer) p[2]);
            case "forum.get_conversation":
                signedIn(viewer);
                for (Conversation conversation : data.conversations) {
                    if (conversation.id.equals(p[1]) && conversation.participants.contains(viewer.id)) {
                        List<Object> messages = new ArrayList<>();
                        for (int i = 0; i < conversation.messages.size(); i++) {
                            Post post = conversation.messages.get(i);
                            messages.add(message(String.valueOf(i + 1), conversation.title, post.author, post.time, post.body));
                        }
                        return messages;
                    }
                }
                throw new XmlRpcException("No such conversation");
            case "forum.new_conversation":
                return newConversation(viewer, (Object[]) p[1], (String) p[2], (String) p[3]);
            case "forum.get_inbox": {
                signedIn(viewer);
                List<Letter> letters = new ArrayList<>();
                for (Letter letter : data.inbox) {
                    if (letter.to.equals(viewer.id)) {
                        letters.add(letter);
                    }
                }
                letters.sort(Comparator.comparing((Letter letter) -> letter.time).reversed());
                List<Object> messages = new ArrayList<>();
                for (Letter letter : letters) {
                    messages.add(message(letter.id, letter.title, letter.from, letter.time, letter.body));
                }
                return messages;
            }
            case "forum.register":
                return register((String) p[0], (String) p[1], (String) p[2]);
            case "forum.new_topic":
                return newTopic(viewer, (String) p[1], (String) p[2], (String) p[3]);
            case "forum.get_online_users": {
                List<Object> users = new ArrayList<>();
                for (User user : data.users) {
                    if (user.online) {
                        users.add(user(user));
                    }
                }
                return users;
            }
            case "forum.get_statistics": {
                int posts = 0;
                for (Topic topic : data.topics) {
                    posts += topic.posts.size();
                }
                int online = (int) data.users.stream().filter(user -> user.online).count();
                return new Object[] {new Object[] {"Topics", data.topics.size()}, new Object[] {"Posts", posts},
                        new Object[] {"Members", data.users.size()}, new Object[] {"Online", online}};
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    private static User signedIn(User viewer) throws XmlRpcException {
        if (viewer == null) {
            throw new XmlRpcException("Sign in first");
        }
        return viewer;
    }

    private static Map<String, Object> result(boolean success, String text) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", success);
        result.put("result_text", text);
        return result;
    }

    private User findUser(Object name, Object id) {
        for (User user : data.users) {
            if (user.id.equals(id) || user.name.equalsIgnoreCase((String) name)) {
                return user;
            }
        }
        return null;
    }

    private Topic findTopic(Object id) {
        for (Topic topic : data.topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    private Map<String, Object> user(User user) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", user.id);
        map.put("name", user.name);
        map.put("avatar_url", user.avatar);
        return map;
    }

    /** A board has a new post when a topic in it or in a board below it has one. */
    private boolean hasNewPost(Board board, User viewer) {
        for (Topic topic : data.topics) {
            if (topic.board.equals(board.id) && isNew(topic, viewer)) {
                return true;
            }
        }
        for (Board child : data.boards) {
            if (child.parent.equals(board.id) && hasNewPost(child, viewer)) {
                return true;
            }
        }
        return false;
    }

    private List<Object> boards(User viewer, Predicate<Board> filter) {
        List<Object> boards = new ArrayList<>();
        for (Board board : data.boards) {
            if (filter.test(board)) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", board.id);
                map.put("name", board.name);
                map.put("description", board.description);
                map.put("parent_id", board.parent);
                map.put("category", board.category);
                map.put("logo_url", board.logo);
                map.put("new_post", hasNewPost(board, viewer));
                boards.add(map);
            }
        }
        return boards;
    }

    /** Unread for a signed-in user: more posts than the user has read. */
    private boolean isNew(Topic topic, User viewer) {
        return viewer != null && data.config.readTracking && viewer.read.getOrDefault(topic.id, 0) < topic.posts.size();
    }

    /** The topics that pass, latest activity first. */
    private List<Map<String, Object>> topics(User viewer, Predicate<Topic> filter) {
        List<Topic> topics = new ArrayList<>(data.topics);
        topics.sort(Comparator.comparing((Topic topic) -> topic.posts.get(topic.posts.size() - 1).time).reversed());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Topic topic : topics) {
            if (filter.test(topic)) {
                list.add(topic(topic, viewer));
            }
        }
        return list;
    }

    private Map<String, Object> topic(Topic topic, User viewer) {
        Post first = topic.posts.get(0);
        User author = findUser("", first.author);
        Map<String, Object> map = new HashMap<>();
        map.put("forum_id", topic.board);
        map.put("topic_id", topic.id);
        map.put("title", topic.title);
        map.put("sticky", topic.mode.equals("TOP"));
        map.put("announcement", topic.mode.equals("ANN"));
        map.put("closed", topic.closed);
        map.put("reply_count", topic.posts.size() - 1);
        map.put("view_count", topic.views);
        map.put("like_count", topic.likes);
        map.put("new_post", isNew(topic, viewer));
        map.put("subscribed", viewer != null && viewer.subscribedTopics.contains(topic.id));
        map.put("author_name", author.name);
        map.put("icon_url", author.avatar);
        map.put("post_time", date(first.time));
        map.put("last_reply_time", date(topic.posts.get(topic.posts.size() - 1).time));
        map.put("short_content", shorten(first.body));
        return map;
    }

    private static List<?> page(List<?> list, Object page, Object size) {
        int from = Math.min(list.size(), (Integer) page * (Integer) size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + (Integer) size)));
    }

    private static Date date(String time) {
        return Date.from(Instant.parse(time));
    }

    private static String shorten(String body) {
        return body.length() > 100 ? body.substring(0, 100) : body;
    }

    /** The topics a user started, or each reply of the user as a row of its topic. */
    private Map<String, Object> userTopics(User viewer, User user, boolean replies) {
        if (user == null) {
            return result(false, "No such user");
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : topics(viewer, topic -> true)) {
            List<Post> posts = findTopic(row.get("topic_id")).posts;
            for (int i = replies ? 1 : 0; i < (replies ? posts.size() : 1); i++) {
                Post post = posts.get(i);
                if (post.author.equals(user.id)) {
                    Map<String, Object> copy = new HashMap<>(row);
                    copy.put("author_name", user.name);
                    copy.put("icon_url", user.avatar);
                    copy.put("post_time", date(post.time));
                    copy.put("last_reply_time", date(post.time));
                    copy.put("short_content", shorten(post.body));
                    rows.add(copy);
                }
            }
        }
        Map<String, Object> answer = result(true, "");
        answer.put("topics", rows);
        return answer;
    }

    private Map<String, Object> conversations(User viewer, int page, int size) {
        if (viewer == null) {
            return result(false, "Sign in first");
        }
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : data.conversations) {
            if (conversation.participants.contains(viewer.id)) {
                mine.add(conversation);
            }
        }
        mine.sort(Comparator.comparing((Conversation conversation) -> conversation.messages.get(conversation.messages.size() - 1).time).reversed());
        List<Object> list = new ArrayList<>();
        for (Conversation conversation : mine) {
            Map<String, Object> participants = new HashMap<>();
            for (String id : conversation.participants) {
                User user = findUser("", id);
                Map<String, Object> participant = new HashMap<>();
                participant.put("username", user.name.getBytes(StandardCharsets.UTF_8));
                participant.put("icon_url", user.avatar);
                participants.put(id, participant);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("id", conversation.id);
            map.put("title", conversation.title);
            map.put("author", conversation.messages.get(0).author);
            map.put("date", date(conversation.messages.get(conversation.messages.size() - 1).time));
            map.put("participants", participants);
            list.add(map);
        }
        Map<String, Object> answer = result(true, "");
        answer.put("conversations", page(list, page, size));
        return answer;
    }

    private Map<String, Object> message(String id, String title, String authorId, String time, String body) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("title", title);
        map.put("author", findUser("", authorId).name);
        map.put("date", date(time));
        map.put("body", body);
        return map;
    }

    private Map<String, Object> newConversation(User viewer, Object[] recipients, String subject, String body) {
        if (viewer == null) {
            return result(false, "Sign in first");
        }
        Conversation conversation = new Conversation();
        conversation.participants.add(viewer.id);
        for (Object name : recipients) {
            User user = findUser(name, null);
            if (user == null) {
                return result(false, "No such user: " + name);
            }
            conversation.participants.add(user.id);
        }
        conversation.id = String.valueOf(data.conversations.size() + 1);
        conversation.title = subject;
        conversation.messages.add(post(viewer, body));
        data.conversations.add(conversation);
        return result(true, "");
    }

    private Map<String, Object> register(String name, String password, String email) {
        if (!data.config.signUp) {
            return result(false, "Sign-up is closed");
        }
        if (name.isEmpty() || password.isEmpty() || findUser(name, null) != null) {
            return result(false, name.isEmpty() || password.isEmpty() ? "Name and password are needed" : "The name is taken");
        }
        User user = new User();
        user.id = String.valueOf(data.users.size() + 1);
        user.name = name;
        user.password = password;
        user.email = email;
        data.users.add(user);
        return result(true, "");
    }

    private Map<String, Object> newTopic(User viewer, String boardId, String subject, String body) {
        if (viewer == null) {
            return result(false, "Sign in first");
        }
        for (Board board : data.boards) {
            if (board.id.equals(boardId) && !board.category) {
                Topic topic = new Topic();
                topic.id = String.valueOf(data.topics.size() + 1);
                topic.board = boardId;
                topic.title = subject;
                topic.posts.add(post(viewer, body));
                data.topics.add(topic);
                viewer.read.put(topic.id, 1);
                Map<String, Object> answer = result(true, "");
                answer.put("topic_id", topic.id);
                return answer;
            }
        }
        return result(false, "No such board");
    }

    private static Post post(User author, String body) {
        Post post = new Post();
        post.author = author.id;
        post.time = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        post.body = body;
        return post;
    }

    static class Data {
        Config config;
        List<User> users;
        List<Board> boards;
        List<Topic> topics;
        List<Conversation> conversations;
        List<Letter> inbox;
    }

    static class Config {
        String name;
        boolean signUp, messages, conversations, people, statistics, guestSearch, readTracking;
    }

    static class User {
        String id, name, password, email = "", avatar = "";
        boolean online;
        List<String> subscribedTopics = new ArrayList<>();
        List<String> subscribedBoards = new ArrayList<>();
        /** How many posts of each topic the user has read. */
        Map<String, Integer> read = new HashMap<>();
    }

    static class Board {
        String id, name, description = "", parent = "-1", logo = "";
        boolean category;
    }

    static class Topic {
        String id, board, title, mode = "";
        boolean closed;
        int views, likes;
        List<Post> posts = new ArrayList<>();
    }

    static class Post {
        String author, time, body;
    }

    static class Conversation {
        String id, title;
        List<String> participants = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    static class Letter {
        String id, to, from, title, time, body;
    }
}
