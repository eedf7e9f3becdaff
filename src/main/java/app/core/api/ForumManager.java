package app.core.api;

import app.core.api.ForumApi.ApiResult;
import app.core.api.ForumApi.SimpleResult;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumTopic;
import app.core.data.model.ForumModule;
import app.forum.model.ConversationPage;
import app.forum.model.Message;

import com.appyet.context.ApplicationContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The forum backend: one ForumModule per module id, kept and updated in place. */
public class ForumManager {
    private final ApplicationContext app;
    private final Map<Long, ForumModule> modules = new HashMap<>();

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }

    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            modules.put(moduleId, module);
        }
        return module;
    }

    public ForumBoard getForum(long moduleId, String forumId) { throw new UnsupportedOperationException(); }
    public void loadConfig(long moduleId) { throw new UnsupportedOperationException(); }
    public boolean isSignedIn() { throw new UnsupportedOperationException(); }
    public boolean signIn(String userName, String password) { throw new UnsupportedOperationException(); }
    public void loadUserInfo(long moduleId) { throw new UnsupportedOperationException(); }
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) { throw new UnsupportedOperationException(); }
    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public void refreshSubscribedForums(long moduleId) { throw new UnsupportedOperationException(); }
    public List<ForumBoard> getSubscribedForums(long moduleId) { throw new UnsupportedOperationException(); }
    public void clearSubscribedCache(long moduleId) { throw new UnsupportedOperationException(); }
    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) { throw new UnsupportedOperationException(); }
    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public List<ForumTopic> getLatestTopics(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public ApiResult<List<ForumTopic>> getUserTopics(long moduleId, String userName, String userId) { throw new UnsupportedOperationException(); }
    public ApiResult<List<ForumTopic>> getUserReplies(long moduleId, String userName, String userId) { throw new UnsupportedOperationException(); }
    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) { throw new UnsupportedOperationException(); }
    public SimpleResult subscribeTopic(long moduleId, String topicId) { throw new UnsupportedOperationException(); }
    public SimpleResult unsubscribeTopic(long moduleId, String topicId) { throw new UnsupportedOperationException(); }
    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public boolean clearAccount(long moduleId) { throw new UnsupportedOperationException(); }
    public void clearSessionCache() { throw new UnsupportedOperationException(); }
    public SimpleResult register(long moduleId, String userName, String password, String email) { throw new UnsupportedOperationException(); }
    public SimpleResult newTopic(long moduleId, String forumId, String subject, String body) { throw new UnsupportedOperationException(); }
    public SimpleResult newConversation(long moduleId, List<String> recipients, String subject, String body) { throw new UnsupportedOperationException(); }
    public List<Message> getConversationMessages(long moduleId, String conversationId) { throw new UnsupportedOperationException(); }
    public List<Message> getInbox(long moduleId) { throw new UnsupportedOperationException(); }
    public List<ForumModule.User> getOnlineUsers(long moduleId) { throw new UnsupportedOperationException(); }
    public LinkedHashMap<String, Integer> getStatistics(long moduleId) { throw new UnsupportedOperationException(); }
}
