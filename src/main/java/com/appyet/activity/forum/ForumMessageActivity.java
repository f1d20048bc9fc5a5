package com.appyet.activity.forum;

import app.api.result.ApiResult;

import java.util.List;

/**
 * Lists the user's messages, or those of the conversation ARG_CONVERSATION_ID.
 */
public class ForumMessageActivity extends ForumListActivity {

    @Override
    protected ApiResult<List<String>> load() throws Exception {
        return appContext.forumManager.getLines(moduleId, "getMessages", getIntent().hasExtra("ARG_CONVERSATION_ID") ? getIntent().getStringExtra("ARG_CONVERSATION_ID") : "");
    }
}
