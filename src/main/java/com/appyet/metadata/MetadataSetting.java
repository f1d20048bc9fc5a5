package com.appyet.metadata;

/**
 * The global flags and the theme of the settings file.
 */
public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
    public boolean IsDarkTheme;
    public String ActionBarBgColor;
    public int SearchMode;
}
