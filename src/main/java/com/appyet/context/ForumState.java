package com.appyet.context;

import app.core.data.forum.ForumListItem;
import app.forum.model.Conversation;

/** What a forum list hands to the screen its host opens next. */
public class ForumState {
    public ForumListItem selectedItem;
    public Conversation selectedConversation;
}
