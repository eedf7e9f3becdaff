/*
 * Plain holder for one topic as ForumManager parses it. Some fields are not set by that parser and
 * keep their defaults: isDeleted, the display and login names, and the can moderation flags.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic of a forum list, as the forum returns it. */
public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean canApprove;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canMerge;
    public boolean canBan;
}
