package app.data.forum;

import java.util.List;

/**
 * One page of conversations; the list is mutable, as the list screen appends to it.
 */
public class ConversationBox {
    public List<Conversation> conversations;
}
