/*
 * The conversation list fragment fills android.R.id.content and receives the module id as its
 * argument. It reports a selection through onConversationSelected, which starts
 * ForumMessageActivity with the module and conversation ids. Activity results are passed to the
 * fragment by looking it up through the tag given when it was added.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.account.ForumConversationFragment;

/**
 * Shows the conversations of the forum of ARG_MODULE_ID; a selected one opens its messages.
 * Results of the screens the list starts are handed on to it.
 */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = new ForumConversationFragment();
        Bundle args = new Bundle();
        // A missing extra becomes module 0.
        args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "ForumConversationFragment").commit();
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        startActivity(new Intent(this, ForumMessageActivity.class)
                .putExtra("ARG_MODULE_ID", moduleId)
                .putExtra("ARG_CONVERSATION_ID", conversationId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Found by the tag used in onCreate; if no fragment carries that tag, the result is
        // dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ForumConversationFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
