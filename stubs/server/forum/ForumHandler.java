/* Part of the forum server stand-in (see ForumServer): the forum's XML-RPC methods, "forum.<name>",
 * over users, sessions, flags and conversations kept in memory; every answer is computed from them. */
package forum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers the forum's XML-RPC calls from in-memory users, sessions, flags and topics, with methods
 * synchronized on the handler. login and signUp map a random UUID session to a user, and most
 * other calls look that session up first; getMembers, getStatistics and getProfile ignore it. Most
 * answers are maps with a boolean "result" and an optional "result_text"; list answers also carry
 * an array of rows under "list", and most of them send user names as bytes. getInfo instead
 * returns a copy of the flags. User and topic ids are each collection's size plus one at the
 * moment they are added, as strings.
 */
public class ForumHandler {
    static class User {
        String id;
        String name;
        String password;
        String avatarUrl;
    }

    static class Message {
        User author;
        String text;
        Date date;
    }

    static class Topic {
        String id;
        String title;
        User author;
        Date date;
        List<User> participants = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, Object> flags = new HashMap<>();
    final List<Topic> topics = new ArrayList<>();

    public synchronized Map<String, Object> getInfo() {
        return new HashMap<>(flags);
    }

    public synchronized Map<String, Object> login(String name, String password) {
        User user = users.get(name);
        if (user == null || !user.password.equals(password)) {
            return answer(false, "Wrong user name or password");
        }
        return startSession(user);
    }

    public synchronized Map<String, Object> signUp(String name, String password) {
        if (!Boolean.TRUE.equals(flags.get("sign_up"))) {
            return answer(false, "Sign-up is closed");
        }
        if (name.isEmpty() || password.isEmpty()) {
            return answer(false, "User name and password are required");
        }
        if (users.containsKey(name)) {
            return answer(false, "User name " + name + " is taken");
        }
        return startSession(addUser(name, password, null));
    }

    public synchronized Map<String, Object> logout(String session) {
        return answer(sessions.remove(session) != null, null);
    }

    public synchronized Map<String, Object> getUser(String session) {
        User user = sessions.get(session);
        if (user == null) {
            return answer(false, "Not signed in");
        }
        Map<String, Object> answer = answer(true, null);
        answer.put("user_id", user.id);
        answer.put("username", user.name.getBytes());
        putAvatar(answer, user);
        return answer;
    }

    /**
     * The signed-in user's conversations, newest first, count of them from start.
     */
    public synchronized Map<String, Object> getConversations(String session, int start, int count) {
        User user = sessions.get(session);
        if (user == null) {
            return answer(false, "Please sign in to see your conversations");
        }
        List<Topic> mine = new ArrayList<>();
        for (Topic topic : topics) {
            if (topic.participants.contains(user)) {
                mine.add(topic);
            }
        }
        mine.sort((a, b) -> b.date.compareTo(a.date));
        List<Object> list = new ArrayList<>();
        for (Topic topic : mine.subList(Math.min(start, mine.size()), Math.min(start + count, mine.size()))) {
            Map<String, Object> row = new HashMap<>();
            row.put("conv_id", topic.id);
            row.put("conv_title", topic.title);
            row.put("author", topic.author.id);
            row.put("date", topic.date);
            Map<String, Object> participants = new HashMap<>();
            for (User participant : topic.participants) {
                Map<String, Object> fields = new HashMap<>();
                fields.put("username", participant.name.getBytes());
                putAvatar(fields, participant);
                participants.put(participant.id, fields);
            }
            row.put("participants", participants);
            list.add(row);
        }
        Map<String, Object> answer = answer(true, null);
        answer.put("list", list.toArray());
        return answer;
    }

    public synchronized Map<String, Object> newConversation(String session, String recipient, String title, String text) {
        User user = sessions.get(session);
        if (user == null) {
            return answer(false, "Not signed in");
        }
        if (!users.containsKey(recipient)) {
            return answer(false, "No user named " + recipient);
        }
        addTopic(user.name, recipient, title, text, new Date());
        return answer(true, null);
    }

    /**
     * Rows of author, conversation title and text: one conversation's messages, or with an empty
     * id those of all the user's conversations.
     */
    public synchronized Map<String, Object> getMessages(String session, String conversationId) {
        User user = sessions.get(session);
        if (user == null) {
            return answer(false, "Not signed in");
        }
        List<Object> rows = new ArrayList<>();
        for (Topic topic : topics) {
            if (topic.participants.contains(user) && (conversationId.isEmpty() || topic.id.equals(conversationId))) {
                for (Message message : topic.messages) {
                    rows.add(new Object[]{message.author.name.getBytes(), topic.title, message.text});
                }
            }
        }
        return rows(rows);
    }

    public synchronized Map<String, Object> getMembers(String session) {
        List<Object> rows = new ArrayList<>();
        for (User user : users.values()) {
            rows.add(new Object[]{user.name.getBytes()});
        }
        return rows(rows);
    }

    public synchronized Map<String, Object> getStatistics(String session) {
        int messages = 0;
        for (Topic topic : topics) {
            messages += topic.messages.size();
        }
        List<Object> rows = new ArrayList<>();
        rows.add(new Object[]{"Members", users.size()});
        rows.add(new Object[]{"Conversations", topics.size()});
        rows.add(new Object[]{"Messages", messages});
        return rows(rows);
    }

    public synchronized Map<String, Object> getProfile(String session, String name, String id) {
        User user = users.get(name);
        if (user == null || !user.id.equals(id)) {
            return answer(false, "No such user");
        }
        int conversations = 0;
        for (Topic topic : topics) {
            conversations += topic.participants.contains(user) ? 1 : 0;
        }
        List<Object> rows = new ArrayList<>();
        rows.add(new Object[]{"User name", user.name});
        rows.add(new Object[]{"User id", user.id});
        rows.add(new Object[]{"Conversations", conversations});
        return rows(rows);
    }

    /**
     * Titles of the topics whose title or messages hold the query, for a signed-in user or when
     * guests may search.
     */
    public synchronized Map<String, Object> search(String session, String query) {
        if (!sessions.containsKey(session) && !Boolean.TRUE.equals(flags.get("guest_search"))) {
            return answer(false, "Please sign in to search");
        }
        String q = query.toLowerCase();
        List<Object> rows = new ArrayList<>();
        for (Topic topic : topics) {
            boolean match = topic.title.toLowerCase().contains(q);
            for (Message message : topic.messages) {
                match |= message.text.toLowerCase().contains(q);
            }
            if (match) {
                rows.add(new Object[]{topic.title});
            }
        }
        return rows(rows);
    }

    User addUser(String name, String password, String avatarUrl) {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.name = name;
        user.password = password;
        user.avatarUrl = avatarUrl;
        users.put(name, user);
        return user;
    }

    void addTopic(String author, String recipient, String title, String text, Date date) {
        Topic topic = new Topic();
        topic.id = String.valueOf(topics.size() + 1);
        topic.title = title;
        topic.author = users.get(author);
        topic.date = date;
        topic.participants.add(topic.author);
        topic.participants.add(users.get(recipient));
        Message message = new Message();
        message.author = topic.author;
        message.text = text;
        message.date = date;
        topic.messages.add(message);
        topics.add(topic);
    }

    private Map<String, Object> startSession(User user) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        Map<String, Object> answer = answer(true, null);
        answer.put("session", session);
        return answer;
    }

    private static void putAvatar(Map<String, Object> fields, User user) {
        if (user.avatarUrl != null) {
            fields.put("icon_url", user.avatarUrl);
        }
    }

    private static Map<String, Object> rows(List<Object> rows) {
        Map<String, Object> answer = answer(true, null);
        answer.put("list", rows.toArray());
        return answer;
    }

    private static Map<String, Object> answer(boolean result, String text) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", result);
        if (text != null) {
            answer.put("result_text", text);
        }
        return answer;
    }
}
