package app.core.data.model;

import java.util.Map;

/**
 * One forum module's account: the forum's flags (forumInfo, as the server sends them) and the
 * signed-in user, null when signed out.
 */
public class Account {
    public long moduleId;
    public String url;
    public Map<String, Object> forumInfo;
    public User user;

    public static class User {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchAllowed() {
        return flag("guest_search");
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isMessageEnabled() {
        return flag("messages");
    }

    public boolean isConversationEnabled() {
        return flag("conversations");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }

    private boolean flag(String key) {
        return forumInfo != null && Boolean.TRUE.equals(forumInfo.get(key));
    }
}
