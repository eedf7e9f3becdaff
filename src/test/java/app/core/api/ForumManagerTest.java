package app.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.api.ForumApi.ApiResult;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumTopic;
import app.core.data.model.ForumModule;
import app.forum.model.Conversation;
import app.forum.model.ConversationPage;
import app.forum.topic.ForumTestBase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForumManagerTest extends ForumTestBase {
    private static final long MODULE = FORUM;
    private ForumManager manager;
    private ForumModule module;

    @Before
    public void takeManager() {
        manager = app.forumManager;
        module = module();
    }

    @Test
    public void signInRefusesAWrongPasswordThenLoadsTheUserUntilCleared() {
        assertFalse(manager.signIn("alice", "wrong"));
        assertFalse(manager.isSignedIn());
        manager.loadUserInfo(MODULE);
        assertNull(module.user);

        assertTrue(manager.signIn("alice", "secret1"));
        assertTrue(manager.isSignedIn());
        manager.loadUserInfo(MODULE);
        assertEquals("1", module.user.id);
        assertEquals("alice", module.user.name);

        assertTrue(manager.clearAccount(MODULE));
        assertFalse(manager.isSignedIn());
        assertNull(module.user);
    }

    @Test
    public void configAndBoardPagesWithStickyAndAnnouncementModes() {
        assertNull(module.info);
        manager.loadConfig(MODULE);
        assertTrue(module.canSignUp() && module.hasConversations() && module.hasReadTracking());
        assertFalse(module.hasSearch());
        assertEquals(4, module.forums.size());
        ForumBoard help = manager.getForum(MODULE, "3");
        assertEquals("1", help.parentId);
        assertTrue(manager.getForum(MODULE, "1").isCategory);

        assertEquals(Arrays.asList("Feed sync is slow", "Version 2 is out"), topicTitles(manager.getTopics(MODULE, "2", 0, 2, "")));
        assertEquals(Arrays.asList("Dark theme ideas"), topicTitles(manager.getTopics(MODULE, "2", 1, 2, "")));
        List<ForumTopic> sticky = manager.getTopics(MODULE, "2", 0, 20, "TOP");
        assertEquals(Arrays.asList("Release schedule"), topicTitles(sticky));
        assertTrue(sticky.get(0).isSticky);
        assertEquals(Arrays.asList("Forum rules"), topicTitles(manager.getTopics(MODULE, "2", 0, 20, "ANN")));
        assertEquals(7, manager.getLatestTopics(MODULE, 0, 20).size());
        // Guests may not search here: an empty list, not null.
        assertTrue(manager.searchTopics(MODULE, 0, 20, "theme").isEmpty());
    }

    @Test
    public void signedInListsAndSubscribing() {
        manager.signIn("alice", "secret1");
        assertEquals(Arrays.asList("Feed sync is slow", "Version 2 is out"), topicTitles(manager.getUnreadTopics(MODULE, 0, 20)));
        assertEquals(Arrays.asList("Version 2 is out", "Dark theme ideas"), topicTitles(manager.searchTopics(MODULE, 0, 20, "THEME")));
        assertEquals(Arrays.asList("Feed sync is slow", "Version 2 is out", "Forum rules"),
                topicTitles(manager.getParticipatedTopics(MODULE, 0, 20, "alice", "1")));

        assertEquals(Arrays.asList("Version 2 is out"), topicTitles(manager.getSubscribedTopics(MODULE, 0, 20)));
        assertTrue(manager.subscribeTopic(MODULE, "7").success);
        List<ForumTopic> subscribed = manager.getSubscribedTopics(MODULE, 0, 20);
        assertEquals(Arrays.asList("Version 2 is out", "Weekend photos"), topicTitles(subscribed));
        assertTrue(subscribed.get(1).isSubscribed);
        assertTrue(manager.unsubscribeTopic(MODULE, "3").success);
        assertEquals(Arrays.asList("Weekend photos"), topicTitles(manager.getSubscribedTopics(MODULE, 0, 20)));

        manager.refreshSubscribedForums(MODULE);
        assertEquals("Help", manager.getSubscribedForums(MODULE).get(0).name);
        manager.clearSubscribedCache(MODULE);
        assertTrue(manager.getSubscribedForums(MODULE).isEmpty());
    }

    @Test
    public void userTopicsAndReplies() {
        ApiResult<List<ForumTopic>> started = manager.getUserTopics(MODULE, "bob", "2");
        assertTrue(started.success);
        assertEquals(Arrays.asList("Dark theme ideas", "Release schedule", "Weekend photos"), topicTitles(started.data));
        List<ForumTopic> replies = manager.getUserReplies(MODULE, "bob", "2").data;
        assertEquals(Arrays.asList("Version 2 is out", "Cannot sign in"), topicTitles(replies));
        assertEquals("Great news, thanks.", replies.get(0).shortContent);

        ApiResult<List<ForumTopic>> unknown = manager.getUserTopics(MODULE, "nobody", "");
        assertFalse(unknown.success);
        assertEquals("No such user", unknown.message);
    }

    @Test
    public void conversationPageDecodesParticipantNames() {
        manager.signIn("alice", "secret1");
        ApiResult<ConversationPage> result = manager.getConversations(MODULE, 0, 20);
        assertTrue(result.success);
        List<String> names = new ArrayList<>();
        for (Conversation conversation : result.data.conversations) {
            names.add(conversation.title + ": " + new String((byte[]) conversation.participants.get(conversation.author).get("username")));
        }
        assertEquals(Arrays.asList("Moderator help: carol", "Meetup in May: bob"), names);
        assertEquals(1, manager.getConversations(MODULE, 1, 1).data.conversations.size());
    }
}
