package com.appyet.manager;

import app.data.forum.Conversation;

/**
 * What one screen hands to the next.
 */
public class AppState {
    public Conversation selectedConversation;
}
