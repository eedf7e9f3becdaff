/*
 * Flat data holder for one row of a mixed list. type tells whether the row is a forum, using the
 * forum name, description and logo, or a topic. For topics it carries the same counts, dates,
 * flags and moderation permissions as ForumTopic, so one list can hold both kinds.
 */
package app.core.data.forum;

import java.util.Date;

/** A row of a topic list: a forum (board) or a topic. */
public class ForumListItem {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumId;
    public String topicId;
    public String title;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
    public boolean hasNewPost;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean canDelete;
    public boolean canClose;
    public boolean canApprove;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canMerge;
    public boolean canBan;
}
