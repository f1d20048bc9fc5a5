package com.appyet.manager;

import app.feed.common.Logger;
import app.feed.core.FeedConstants;

/**
 * Stand-in for the analytics service, which is not rebuilt: it logs the screens shown.
 */
public class Analytics {

    public void trackScreen(String screenName) {
        Logger.debug("screen: " + screenName);
    }

    public void setCurrentView(FeedConstants.ScreenType screenType) {
        trackScreen(screenType.name());
    }
}
