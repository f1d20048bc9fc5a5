/*
 * onCreate shows the list layout and starts a LoadTask. The task's background step calls the
 * subclass's load. Its result step hides the progress view, then either fills the list with one
 * simple text row per string or shows the empty text. An exception thrown by load is logged and
 * handled like a missing result.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.api.result.ApiResult;
import app.feed.common.Logger;
import app.feed.util.BackgroundTask;

import net.i_Favorites.TVnews.R;

import java.util.List;

/**
 * A forum screen that lists what the server answers, one line a row; a failure shows the
 * server's message.
 */
public abstract class ForumListActivity extends ForumActivity {
    /**
     * Runs off the main thread inside LoadTask and may throw; a throw ends in the no_items text.
     */
    protected abstract ApiResult<List<String>> load() throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_conversation_box);
        new LoadTask().execute();
    }

    public class LoadTask extends BackgroundTask<Void, Void, ApiResult<List<String>>> {

        @Override
        public ApiResult<List<String>> doInBackground(Void... params) {
            try {
                return load();
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<List<String>> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            TextView empty = findViewById(R.id.empty);
            // A failure, a null result and an empty list all show the empty text, with the
            // server's message preferred. A thrown exception has no message, so no_items shows.
            if (result == null || !result.success || result.data.isEmpty()) {
                empty.setText(result != null && result.message != null ? result.message : getString(R.string.no_items));
                empty.setVisibility(View.VISIBLE);
            } else {
                ListView list = findViewById(R.id.list);
                list.setAdapter(new ArrayAdapter<>(ForumListActivity.this, android.R.layout.simple_list_item_1, result.data));
            }
        }
    }
}
