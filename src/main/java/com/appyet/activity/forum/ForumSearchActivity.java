/*
 * Runs the "search" call with the ARG_SEARCH_QUERY extra; ForumListActivity shows the matching
 * lines.
 */
package com.appyet.activity.forum;

import app.api.result.ApiResult;

import java.util.List;

/**
 * Lists the topics matching ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends ForumListActivity {

    @Override
    protected ApiResult<List<String>> load() throws Exception {
        return appContext.forumManager.getLines(moduleId, "search", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }
}
