package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A forum conversation. users maps a user id, such as the author, to the server's fields for
 * that user ("username" as bytes, "icon_url").
 */
public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    public HashMap<String, Object> users;
}
