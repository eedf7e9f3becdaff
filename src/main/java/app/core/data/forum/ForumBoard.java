package app.core.data.forum;

/** A category or board of a forum. parentId is "-1" at the root, never null. */
public class ForumBoard {
    public String id;
    public String name;
    public String description;
    public boolean hasNewPost;
    public String logoUrl;
    public boolean isCategory;
    public String parentId = "-1";
}
