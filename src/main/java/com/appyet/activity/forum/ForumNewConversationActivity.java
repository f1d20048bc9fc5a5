/*
 * When submit is tapped, the recipient, title and text fields are read and sent through SendTask
 * in that order. A thrown exception becomes a null result and shows the standard error message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import app.api.result.ApiResult;
import app.feed.common.Logger;
import app.feed.util.BackgroundTask;

import net.i_Favorites.TVnews.R;

/**
 * Sends a new conversation (recipient, title, text) on the forum of ARG_MODULE_ID; on success
 * it returns result code 1, otherwise the server's message shows.
 */
public class ForumNewConversationActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        findViewById(R.id.submit).setOnClickListener(v -> new SendTask().execute(text(R.id.recipient), text(R.id.title), text(R.id.text)));
    }

    /**
     * The text is read at tap time, so each tap sends the current contents; empty fields are sent
     * as empty strings.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    public class SendTask extends BackgroundTask<String, Void, ApiResult<Void>> {

        @Override
        public ApiResult<Void> doInBackground(String... fields) {
            try {
                // fields[0], fields[1] and fields[2] are recipient, title and text, in the order
                // execute received them.
                return appContext.forumManager.newConversation(moduleId, fields[0], fields[1], fields[2]);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<Void> result) {
            if (result != null && result.success) {
                // The caller sees result code 1, not RESULT_OK.
                setResult(1);
                finish();
            } else {
                showError(findViewById(R.id.message), result);
            }
        }
    }
}
