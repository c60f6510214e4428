/*
 * Configures the shared YouTube screen base through overrides. The feed URL and titles come from
 * resources, and progress is shown and hidden through the view with id progress. Up navigation is
 * offered only when the theme matches "material".
 */
package com.mivorio.dev385961.app374169;

import android.os.Bundle;
import android.view.View;

/**
 * The YouTube screen: the videos of the channel whose feed the youtube_feed_url setting names.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    /**
     * One checker shared by every instance of this screen.
     */
    private static final MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.YouTube_activity_title);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgress() {
        // GONE rather than INVISIBLE, so the indicator also gives up its layout space.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.YouTube_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens are the class names listed in the activity_000_classes
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
