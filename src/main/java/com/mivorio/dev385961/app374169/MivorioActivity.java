/*
 * A base activity whose onCreate runs a fixed sequence: an optional detail theme overlay, the
 * subclass's setContentView, action bar visibility and Up, then the status bar colour. After
 * creation it passes the theme colour to onToolbarSwatchReady and posts onDelayedAdLoad, and on
 * every resume it logs the screen's type and title to Analytics. Subclasses describe themselves
 * through the abstract getters, and Up in the menu opens the first class named by
 * getParentClassNamesArray.
 */
package com.mivorio.dev385961.app374169;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view, the toolbar and its title, Up navigation
 * to the parent screen named in activity_000_classes, and the toolbar colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen can be reached under the named theme. "material" is the
     * theme of the toolbar's Up arrow, which exists from API 21 on.
     */
    public static class ThemeChecker {
        /**
         * True only for the material theme on API 21 or later, and only when the activity is a
         * MivorioActivity with at least one parent class name.
         */
        public boolean matchesTheme(Activity activity, String theme) {
            return "material".equals(theme) && Build.VERSION.SDK_INT >= 21
                    && activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay is applied before super.onCreate and before the content view, so views
        // inflated afterwards pick it up. A value of 0 means no overlay.
        int overrides = getDetailOverridesResId();
        if (overrides != 0) {
            getTheme().applyStyle(overrides, true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        // The action bar is read only after the subclass has set its content, and it is hidden or
        // given Up according to the subclass's getters.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // setStatusBarColor exists only from API 21, so older devices keep the theme's bar colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeResolver.getThemeColor(this));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeResolver.getThemeColor(this), -1);
        // Posting defers the call to a later turn of the main thread, after creation has finished.
        // The isFinishing check skips it when finish() was called in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logEvent("Screen", getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the toolbar colours are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Detail screens get the DetailOverrides_UnpinnedNoImage style and all others get 0, which
     * onCreate treats as no overlay.
     */
    protected int getDetailOverridesResId() {
        return isDetailActivity() ? R.style.DetailOverrides_UnpinnedNoImage : 0;
    }

    /**
     * Called after the screen is shown, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base class's result is ignored, and showMenu alone decides whether the menu shows.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when isParentReachable is true; otherwise it goes to the base
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // CLEAR_TOP together with SINGLE_TOP brings back an existing parent instance and
                // drops the screens above it, and finish closes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                // A parent class name that cannot be loaded returns false, leaving the selection
                // unhandled.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
