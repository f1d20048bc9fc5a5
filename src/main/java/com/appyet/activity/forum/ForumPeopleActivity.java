/*
 * Supplies ForumListActivity with the lines of the "getMembers" call for this module.
 */
package com.appyet.activity.forum;

import app.api.result.ApiResult;

import java.util.List;

/**
 * Lists the forum's members.
 */
public class ForumPeopleActivity extends ForumListActivity {

    @Override
    protected ApiResult<List<String>> load() throws Exception {
        return appContext.forumManager.getLines(moduleId, "getMembers");
    }
}
