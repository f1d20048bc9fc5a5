package com.appyet.activity.forum;

import app.api.result.ApiResult;

import net.i_Favorites.TVnews.R;

/**
 * Creates a user on the forum of ARG_MODULE_ID and signs it in, as ForumSignInActivity does.
 */
public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    protected int getTitleRes() {
        return R.string.sign_up;
    }

    @Override
    protected ApiResult<Void> submit(String userName, String password) throws Exception {
        return appContext.forumManager.signUp(moduleId, userName, password);
    }
}
