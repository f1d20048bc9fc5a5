/*
 * Caches the user's preferences in public fields read from one private preferences file: the
 * constructor opens it and calls reload(), and getters return the cached fields. The two setters
 * update the field first and then write with apply(), which changes the in-memory preferences at
 * once and saves to disk later. Other values change only by editing prefs directly and then
 * calling reload().
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.model.Account;

/**
 * The user's settings, kept in SharedPreferences; reload() reads them again.
 */
public class SettingsManager {
    /**
     * Preferences file name; with any other name the file would start empty and every value would
     * fall back to its default.
     */
    public static final String PREFS = "settings";

    public SharedPreferences prefs;
    /**
     * Used only when the SearchMode key is absent from prefs.
     */
    public int defaultSearchMode;
    public int sortArticleBy;
    public boolean hideRead;
    public boolean confirmMarkAllRead;
    public boolean unreadOnStar;
    public String defaultLayout;
    public int searchMode;

    public SettingsManager(Context context, int defaultSearchMode) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.defaultSearchMode = defaultSearchMode;
        reload();
    }

    /**
     * On a fresh file this gives sort 0, hide-read off, confirm on, unread-on-star off, layout
     * "LIST" and the constructor's search mode.
     */
    public void reload() {
        sortArticleBy = prefs.getInt("SortArticleBy", 0);
        hideRead = prefs.getBoolean("HideRead", false);
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        unreadOnStar = prefs.getBoolean("UnreadOnStar", false);
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        searchMode = prefs.getInt("SearchMode", defaultSearchMode);
    }

    public int getSortArticleBy() {
        return sortArticleBy;
    }

    public void setSortArticleBy(int sortArticleBy) {
        this.sortArticleBy = sortArticleBy;
        prefs.edit().putInt("SortArticleBy", sortArticleBy).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public int getSearchMode() {
        return searchMode;
    }

    /**
     * The key ends in the account's moduleId, so moduleId 7 reads "ForumUserName7"; the result is
     * null when nothing was stored.
     */
    public String getForumUserName(Account account) {
        return prefs.getString("ForumUserName" + account.moduleId, null);
    }

    public void setForumUserName(Account account, String userName) {
        prefs.edit().putString("ForumUserName" + account.moduleId, userName).apply();
    }

    public String getForumPassword(Account account) {
        return prefs.getString("ForumPassword" + account.moduleId, null);
    }

    public void setForumPassword(Account account, String password) {
        prefs.edit().putString("ForumPassword" + account.moduleId, password).apply();
    }
}
