package app.forum.model;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations = new ArrayList<>();
}
