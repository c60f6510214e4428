/*
 * The launcher screen connects three entry views to the screens they open. It declares itself
 * top-level: no parent, no Up arrow, the toolbar shown and no custom status bar colour.
 */
package com.mivorio.dev385961.app374169;

import android.content.Intent;
import android.view.View;

/**
 * The home screen: one entry for each section.
 */
public class MainActivity extends MivorioActivity implements View.OnClickListener {

    @Override
    protected void setContentView() {
        // Must run before the findViewById calls, because the entry views exist only once the
        // layout is inflated. MivorioActivity calls this from onCreate.
        setContentView(R.layout.activity_main);
        findViewById(R.id.audio_entry).setOnClickListener(this);
        findViewById(R.id.photos_entry).setOnClickListener(this);
        findViewById(R.id.youtube_entry).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // audio_entry opens Audio44562 and photos_entry opens Gallery42607. Any other clicked id
        // falls through to YouTubeActivity.
        Class<?> section = id == R.id.audio_entry ? Audio44562.class
                : id == R.id.photos_entry ? Gallery42607.class : YouTubeActivity.class;
        startActivity(new Intent(this, section));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array is empty, so ThemeChecker reports false for this screen and Up has no target.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
