/*
 * Lists the entries of one feed from the content provider and refreshes them through
 * YouTubeService. onCreate and onResume register a start receiver and call loadFeed, which reads
 * or creates the channel row and starts the service unless the feed was refreshed within the last
 * five minutes or a refresh is forced. While a refresh runs, a response receiver waits for the
 * processed broadcast for this URL, then restores the refresh action, unregisters itself and
 * stamps last_update. Loader 1 queries entries for channelId and swaps the cursor into the list.
 * onPause unregisters both receivers and stops the service.
 */
package com.mivorio.dev385961.app374169;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks {
    /**
     * Handles refresh broadcasts. A non-start broadcast must carry the current feedUrl. A finished
     * one (STARTING false) ends the refresh, while a starting one falls through to hiding the
     * refresh action.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String feedUrl = intent.getStringExtra("URL");
            boolean bStarting = intent.getBooleanExtra("STARTING", false);
            boolean bIgnoreUrl = intent.getAction()
                    .equals("com.mivorio.dev385961.app374169.intent.action.FEED_STARTING");

            if(!bIgnoreUrl){
                if(feedUrl == null || !feedUrl.equals(YouTubeActivityBase.feedUrl))
                    return;
                if(!bStarting){
                    showRefreshAction();
                    // Clearing responseReceiver here lets the guard at the top of loadFeed admit
                    // the next refresh.
                    unregisterResponseReceiver();

                    String strCurTime = DateUtils.getCurrentTimeString();

                    // Save the current time to the database
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    // This timestamp is what loadFeed reads back for its five-minute window.
                    values.put("last_update", strCurTime);
                    resolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?",
                            new String[]{channelId + ""});
                    return;
                }
            }

            hideRefreshAction();
        }
    }

    /**
     * Switches the menu to its busy state when the service reports that it is starting this
     * activity's feed.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strUrl = intent.getStringExtra("URL");
            if(strUrl != null && strUrl.equals(feedUrl))
                hideRefreshAction();
        }
    }

    /**
     * Static, so every instance of every subclass shares it, and the latest onCreate decides its
     * value.
     */
    private static String feedUrl;
    protected abstract String getFeedUrl();

    /**
     * A value of -1 means not yet chosen; onCreate then takes the layout from LayoutConfig.
     */
    int layoutId = -1;
    /**
     * Stays -1 until loadFeed reads the channel row; onCreateLoader builds its query from this
     * value.
     */
    private long channelId = -1;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Remembers a request to hide the refresh action made before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * Shows and hides the progress indicator while the feed is refreshing.
     */
    protected abstract void showProgress();
    protected abstract void hideProgress();

    /**
     * Starts loading the feed for this activity's URL.
     */
    public final void loadFeed(boolean bForce){
        // A non-null responseReceiver means a refresh is already in flight, so a second one is not
        // started. Without a URL there is nothing to fetch.
        if(responseReceiver != null || feedUrl == null || feedUrl.equals(""))
            return;

        boolean bShouldStartService = false;

        /* Insert the channel row for this URL, then read back its ID and the
         * time when this feed was last refreshed.
         */
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The row URI returned by insert is queried to read last_update, and its trailing ID
        // becomes channelId.
        Uri newUri = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);
        String strCurrTime = DateUtils.getCurrentTimeString();

        Cursor c = resolver.query(newUri, null, null, null, null);
        // A null or empty cursor leaves bShouldStartService false, so no fetch starts and
        // channelId keeps its old value.
        if(c != null && c.moveToFirst()){
            channelId = ContentUris.parseId(newUri);

            if (!bForce) {
                String lastRefresh = c.getString(c.getColumnIndexOrThrow("last_update"));
                // An empty value means the feed was never stamped, or an earlier refresh cleared
                // it before finishing, so a fetch is needed.
                if (lastRefresh == null || lastRefresh.equals(""))
                    bShouldStartService = true;
                else {
                    Date lastRefreshDate = DateUtils.parseDate(lastRefresh);
                    if (lastRefreshDate == null)
                        bShouldStartService = true;
                    else {
                        // We are going to use that five-minute window here to avoid fetching
                        // the same thing twice in rapid succession.

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(lastRefreshDate);
                        calendar.add(Calendar.MINUTE, 5);
                        Date fiveMinuteFuture = calendar.getTime();
                        Date currentDate = DateUtils.parseDate(strCurrTime);

                        // If either date fails to parse, -1 is kept and a fetch starts. For
                        // example, a refresh at 10:00 gives 10:05. At 10:03 compareTo is positive
                        // and nothing is fetched; at 10:06 it is negative and a fetch starts. At
                        // exactly 10:05 it is zero, so no fetch starts.
                        int nComparison = -1;
                        if (fiveMinuteFuture != null && currentDate != null)
                            nComparison = fiveMinuteFuture.compareTo(currentDate);

                        bShouldStartService = nComparison < 0;
                    }
                }
            } else
                bShouldStartService = true;

            c.close();
        } else if (c != null) {
            c.close();
        }

        /* If we already fetched something in the last five minutes, don't bother fetching it again.
         */
        if(bShouldStartService){
            // A forced refresh from the menu does not show the progress indicator; only automatic
            // loads do.
            if(!bForce)
                showProgress();

            IntentFilter responseFilter =
                    new IntentFilter("com.mivorio.dev385961.app374169.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();

            // The receiver is registered before the service starts, so the processed broadcast
            // cannot arrive unheard.
            registerReceiver(responseReceiver, responseFilter);

            // Clear the last refresh time.
            values = new ContentValues();

            // Blanking last_update means that if this refresh is cut short, the next non-forced
            // loadFeed treats the feed as stale and fetches again.
            values.put("last_update", "");
            resolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?",
                    new String[]{channelId + ""});

            // Now start the YouTube service to update this feed.
            Intent i = new Intent(this, YouTubeService.class);
            i.putExtra("URL", feedUrl);
            i.putExtra("CHANNEL_ID", channelId);
            i.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(i);
        } else
            unregisterResponseReceiver();
    }

    /**
     * Unregisters the response receiver if it is registered, and nulls the receiver itself.
     */
    protected final void unregisterResponseReceiver(){
        // The null check prevents a second unregisterReceiver call, which would throw
        // IllegalArgumentException for a receiver that is no longer registered.
        if(responseReceiver != null){
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    private void registerStartReceiver() {
        // onCreate and onResume both call this, and the null check prevents a double registration.
        if(startReceiver == null) {
            IntentFilter startFilter =
                    new IntentFilter("com.mivorio.dev385961.app374169.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();

            registerReceiver(startReceiver, startFilter);
        }
    }

    protected final void hideRefreshAction(){
        // The flag is set first and is cleared only when the menu item already exists to be
        // expanded.
        refreshPending = true;

        if(refreshItem != null) {
            refreshPending = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Shows the refresh action again and hides the progress indicator.
     */
    protected final void showRefreshAction(){
        // The action view may be collapsed only once the menu exists, but the progress indicator
        // is hidden and the flag cleared in every case.
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        hideProgress();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before loadFeed, which returns at once when it is null or empty.
        feedUrl = getFeedUrl();

        if(layoutId == -1)
            layoutId = LayoutConfig.getLayoutId(this);

        registerStartReceiver();
        loadFeed(false);

        // Without a URL no loader is started, so the list stays empty.
        if (feedUrl != null && !feedUrl.equals("")) {
            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {"_id", "title", "video_id",
                "description", "pubdate", "thumb"};

        String strChannelId = Long.toString(channelId);
        String[] selectionArgs = {strChannelId};
        String selection = "channel_id = ?";

        // Refresh dates are stored under the channel ID as a string. If one exists, the query
        // becomes "channel_id = ? AND last_update >= ?" with the arguments {id, date}, which
        // limits the list to entries updated since then.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev385961.app374169.YouTubeRefreshDates", MODE_PRIVATE);
        if(prefs != null) {
            String strLastRefresh = prefs.getString(strChannelId, null);
            if(strLastRefresh != null){
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{strChannelId, strLastRefresh};
            }
        }

        return new CursorLoader(this, FeedContract.EntryTable.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // Applies a hide request that arrived before the menu was inflated.
        if(refreshPending)
            hideRefreshAction();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data){
        Cursor cursor = (Cursor)data;
        // Only loader 1 feeds the list; a cursor from any other loader is ignored.
        if(loader.getId() == 1) {
            swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader){
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.refresh:
                // Forcing skips the five-minute window, but loadFeed still returns at once if a
                // refresh is already running.
                this.loadFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Receivers are unregistered and the service is stopped while paused. The interrupted
        // refresh left last_update blank, so the loadFeed call in onResume fetches again.
        if(startReceiver != null){
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        // Restores the refresh action and hides progress, because no finished broadcast will be
        // received after this point.
        showRefreshAction();

        // Stop the YouTube service in case it is still running.
        Intent i = new Intent(this, YouTubeService.class);
        stopService(i);
    }

    @Override
    protected void onResume(){
        super.onResume();

        registerStartReceiver();
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
