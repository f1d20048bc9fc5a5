package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.result.ApiResult;

import com.appyet.context.ApplicationContext;

import net.i_Favorites.TVnews.R;

/**
 * A screen of the forum of ARG_MODULE_ID.
 */
public abstract class ForumActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    /**
     * Shows the server's message of a failed call in the view, or the standard one.
     */
    public void showError(TextView view, ApiResult<?> result) {
        view.setText(result != null && result.message != null ? result.message : getString(R.string.standard_error_message));
    }
}
