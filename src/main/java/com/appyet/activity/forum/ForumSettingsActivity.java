package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The forum's settings screen; the account screen names it, but no row opens it.
 */
public class ForumSettingsActivity extends AppCompatActivity {
}
