package app.forum.model;

import java.util.Date;

/** A private message of the inbox, or a message of a conversation. */
public class Message {
    public String id;
    public String title;
    public String author;
    public Date date;
    public String body;
}
