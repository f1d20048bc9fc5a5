/*
 * Handles sign-in and, through ForumSignUpActivity overriding getTitleRes and submit, sign-up with
 * the same form. Submit copies the typed name and password into a SignInTask. The task's
 * background step calls submit; on success, its result step stores the credentials for the
 * module's account. A thrown exception is logged and shows the standard error message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import app.api.result.ApiResult;
import app.core.data.model.Account;
import app.feed.common.Logger;
import app.feed.util.BackgroundTask;

import net.i_Favorites.TVnews.R;

/**
 * Signs the user in to the forum of ARG_MODULE_ID; on success the name and password are stored
 * and RESULT_OK returned, otherwise the server's message shows.
 */
public class ForumSignInActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        // Overridable, so the sign-up subclass shows its own title.
        setTitle(getTitleRes());
        // The values are read at tap time and copied into the task, so later edits do not change a
        // running request.
        findViewById(R.id.submit).setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.user_name)).getText().toString(),
                ((EditText) findViewById(R.id.password)).getText().toString()).execute());
    }

    protected int getTitleRes() {
        return R.string.sign_in;
    }

    protected ApiResult<Void> submit(String userName, String password) throws Exception {
        // The module's account is looked up before signIn, which takes no module id.
        appContext.forumManager.getAccount(moduleId);
        return appContext.forumManager.signIn(userName, password);
    }

    public class SignInTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ApiResult<Void> doInBackground(Void... params) {
            try {
                // submit is overridable, so the sign-up screen's request runs here instead.
                return submit(userName, password);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<Void> result) {
            if (result != null && result.success) {
                // The account is looked up again on the main thread to key the stored name and
                // password.
                Account account = appContext.forumManager.getAccount(moduleId);
                appContext.settings.setForumUserName(account, userName);
                appContext.settings.setForumPassword(account, password);
                // MainActivity reloads its current module on RESULT_OK for request codes 3 and 7.
                setResult(RESULT_OK);
                finish();
            } else {
                showError(findViewById(R.id.message), result);
            }
        }
    }
}
