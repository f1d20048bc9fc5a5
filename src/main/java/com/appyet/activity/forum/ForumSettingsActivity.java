package com.appyet.activity.forum;

/**
 * The forum's settings screen; the account screen names it, but no row opens it.
 */
public class ForumSettingsActivity extends b.b.k.e {
}
