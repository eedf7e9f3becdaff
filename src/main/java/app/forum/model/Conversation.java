package app.forum.model;

import java.util.Date;
import java.util.HashMap;

/** A private conversation. participants maps a user id to {"username": byte[], "icon_url": String}. */
public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    public HashMap<String, HashMap<String, Object>> participants = new HashMap<>();
}
