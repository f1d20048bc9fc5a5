/*
 * Fetches the profile lines with "getProfile", passing the user name, then the user id, from the
 * launch intent; a missing extra is passed as null.
 */
package com.appyet.activity.forum;

import app.api.result.ApiResult;

import java.util.List;

/**
 * Lists the profile of the user ARG_USER_NAME (ARG_USER_ID).
 */
public class ForumProfileActivity extends ForumListActivity {

    @Override
    protected ApiResult<List<String>> load() throws Exception {
        return appContext.forumManager.getLines(moduleId, "getProfile", getIntent().getStringExtra("ARG_USER_NAME"), getIntent().getStringExtra("ARG_USER_ID"));
    }
}
