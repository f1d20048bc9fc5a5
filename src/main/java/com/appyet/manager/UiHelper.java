package com.appyet.manager;

import app.feed.common.ColorUtils;

import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;

/**
 * The theme of the settings file, and the user's search mode.
 */
public class UiHelper {
    public MetadataSetting themeConfig;
    public SettingsManager settings;

    public UiHelper(MetadataSetting themeConfig, SettingsManager settings) {
        this.themeConfig = themeConfig;
        this.settings = settings;
    }

    public boolean isDarkTheme() {
        return themeConfig.IsDarkTheme;
    }

    public MetadataSetting getThemeConfig() {
        return themeConfig;
    }

    /**
     * 1: the search icon of the options menu; 2: the search field of the app bar.
     */
    public int getSearchMode() {
        return settings.getSearchMode();
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(ColorUtils.parseColor(themeConfig.ActionBarBgColor));
    }
}
