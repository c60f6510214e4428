/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD reads a saved file
 * and, if it is fresh enough, makes it the static currentPlaylist; EXPAND rebuilds currentPlaylist
 * from string-array resources and can then save it; SAVE writes currentPlaylist to a private file.
 * Each step records a PlaylistStatus both in the instance field and in shared preferences, so
 * other code can poll it through getStatus and the helpers after it. A CANCEL intent is acted on
 * in onStartCommand on the main thread, flagging the running tasks, which the worker checks
 * afterwards.
 */
package com.mivorio.dev385961.app374169;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio44562_PlaylistManager extends IntentService
{
    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio44562_PlaylistManager()
    {
        super("Audio44562_PlaylistManager");
    }

    /**
     * Preferences file holding the last status, so the status outlives this service instance and
     * getStatus can read it from any ContextWrapper.
     */
    private static final String PREFS = "com.mivorio.dev385961.app374169.Audio44562.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // currently loaded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Common prefix for the action and broadcast names below; COMMAND_CANCEL spells out the same
     * prefix followed by action.CANCEL.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.";
    }

    /**
     * Work actions dispatched in onHandleIntent; each runs on the worker thread in the order the
     * intents were queued.
     */
    protected static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    protected static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    protected static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    public static final String COMMAND_CANCEL = "com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_MANAGER_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_MANAGER_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_MANAGER_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_MANAGER_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failed or cancelled operation; EXTRA_PARAM_STATUS says which status caused
     * it.
     */
    public static final String ACTION_PLAYLIST_MANAGER_ERROR = getPrefix() + "broadcast.ERROR";

    public static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev385961.app374169.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_MAX_AGE_MILLISECONDS = "com.mivorio.dev385961.app374169.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_STATUS = "com.mivorio.dev385961.app374169.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev385961.app374169.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev385961.app374169.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev385961.app374169.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app374169.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app374169.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app374169.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read or changed by onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.FileTask fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Last status written by setStatus; broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL command and not cleared again in this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds a LOAD intent addressed to this service, for use with startService.
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio44562_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, playlistFileName);
        // max age of zero disables the staleness check
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Load the playlist from the saved file at the specified file path.
     * The caller has the option of using the default staleness period (which is 24 hours)
     * or completely ignoring the playlist's last modified timestamp.
     *
     * @param playlistFilePath     The file path.
     * @param maxAgeMilliseconds Time in milliseconds after which the saved playlist is considered stale.
     *                           This time is measured since the playlist was last saved.  If a negative or
     *                           zero value is passed, the file's age is ignored and the saved playlist
     *                           is always used.
     * @return The newly loaded Playlist object, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String playlistFilePath, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // check to see if saved playlist file is fresh enough (not stale)

        fileTask = new Playlist.FileTask();
        if (fileTask != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured against the
                // moment the load began.
                long now = System.currentTimeMillis();
                fileTask.load(this, playlistFilePath);
                // When the task was cancelled during load, no status is set and null is returned;
                // onHandleIntent then reports the cancellation.
                if (!fileTask.isCancelled())
                {
                    if (fileTask.state == Playlist.FileTask.State.ERROR)
                    {
                        // An error has occurred loading the playlist from the saved file.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    }
                    // With maxAgeMilliseconds 86400000 and a file saved 90000000 ms before now,
                    // the age is over the limit and the result is STALE; a lastSaved later than
                    // now gives a negative age and is stale too. With zero or a negative maximum
                    // neither test applies.
                    long fileAgeMilliseconds = now - fileTask.lastSaved;
                    if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds))
                    {
                        // playlist was saved too long ago, and is considered stale
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else
                    {
                        // playlist is not too old, so create new playlist from tracks of loaded task
                        playlist = new Playlist(fileTask, this);
                        // at this point, we can consider ourselves fresh
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent checks
                        // for cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than an error; this catch must
                // come before the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }

        return playlist;
    }

    /**
     * Every failure path (null playlist, null or empty path, an IOException on open, write, flush
     * or close) falls through to ERROR_SAVING and an error broadcast; only a complete write
     * returns early after SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistFilePath)
    {
        if (playlist != null && playlistFilePath != null && !"".equals(playlistFilePath))
        {
            // ---------------------------------------------------------------------------
            // Save playlist to file
            // ---------------------------------------------------------------------------
            setStatus(PlaylistStatus.SAVING);
            // The save reuses fileTask, so cancel and onDestroy can see its state.
            fileTask = new Playlist.FileTask(playlist);
            if (fileTask != null)
            {
                try
                {
                    // beginning of saving playlist file
                    DataOutputStream stream = null;
                    // The task's state is moved by hand through RUNNING to DONE or ERROR, so
                    // onStartCommand and onDestroy can see a save in progress.
                    fileTask.state = Playlist.FileTask.State.RUNNING;
                    try
                    {
                        // openFileOutput with MODE_PRIVATE creates or overwrites the file in the
                        // app's private files directory, so playlistFilePath has to be a bare file
                        // name without separators.
                        stream = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(playlistFilePath, MODE_PRIVATE)));
                        fileTask.write(stream);
                        fileTask.state = Playlist.FileTask.State.DONE;
                    } catch (IOException e)
                    {
                        // playlist was not saved
                        fileTask.state = Playlist.FileTask.State.ERROR;
                        // Rethrown so the outer catch skips the SAVED status and the SAVED
                        // broadcast.
                        throw e;
                    } finally
                    {
                        if (stream != null)
                        {
                            try
                            {
                                // Flushing sits in its own try so close still runs if the flush
                                // fails; an exception from either reaches the outer catch.
                                stream.flush();
                            } finally
                            {
                                stream.close();
                            }
                        }
                    }
                    // end of saving playlist file
                    setStatus(PlaylistStatus.SAVED);
                    // send status broadcast
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_MANAGER_SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilePath);
                    localBroadcastManager.sendBroadcast(statusIntent);
                    return; // save completed successfully
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilePath, null);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty name moves the
                // status from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A LOAD intent lacking this extra gets a 24-hour limit; intents from
                // createLoadIntent carry 0 and skip the age test.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECONDS, 86400000L);
                if (playlistFileName == null || "".equals(playlistFileName))
                {
                    // filename is missing or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist;
                // load playlist
                playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
                // A cancel that arrives while loading discards the result: currentPlaylist is not
                // replaced and CANCELLED_LOADING is broadcast as an error instead of LOADED.
                if (cancelled || fileTask != null && fileTask.isCancelled() ||
                        expandTask != null && expandTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Past the cancel check, a null playlist means STALE, NOT_FOUND or ERROR_LOADING,
                // and NOT_LOADED carries that status so receivers can tell them apart.
                if (playlist == null)
                {
                    // send status broadcast
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_MANAGER_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFileName);
                    localBroadcastManager.sendBroadcast(statusIntent);
                } else
                {
                    // send completion broadcast
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_MANAGER_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // save the playlist as a shared global variable
                    currentPlaylist = playlist;
                    statusIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFileName);
                    // Receivers get only the id; the playlist object itself is reached through
                    // getCurrentPlaylist.
                    statusIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(statusIntent);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist;
                // without one it fails at once with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id defaults to 0 when its extra is absent; the four arrays read from these
                // ids are passed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // is still called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                Playlist trackList = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    Resources r = getResources();
                    if (r != null)
                    {
                        expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expandTask != null)
                        {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descrs = r.getStringArray(descrsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // Folder, current index, order, repeat mode and position are copied
                            // from the current playlist so the built track list carries over its
                            // playback state.
                            expandTask.key = playlist.folder;
                            expandTask.currentIndex = playlist.getCurrentIndex();
                            expandTask.order = playlist.order;
                            expandTask.repeatMode = playlist.repeatMode;
                            expandTask.position = playlist.position;
                            trackList = expandTask.addTracks(files, titles, descrs, trackTypes).build();
                        }
                    }
                }

                // The builder can be cancelled from onStartCommand while addTracks or build runs,
                // so this is checked before the result is used.
                if (expandTask != null && expandTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (trackList == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded list before currentPlaylist is replaced and
                // before any save.
                AudioService.onPlaylistExpanded(trackList);

                // send completion broadcast
                if (trackList != null)
                {
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_MANAGER_EXPANDED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded list replaces the shared current playlist, so a later SAVE
                    // writes the expanded tracks.
                    currentPlaylist = trackList;
                    statusIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, trackList.id);
                    localBroadcastManager.sendBroadcast(statusIntent);
                }
                // save the expanded playlist if requested
                if (saveAfterExpanding)
                {
                    // Saving here replaces the EXPANDED status with SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcast after EXPANDED.
                    savePlaylist(trackList, filename);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is stored here and again inside savePlaylist; with no current playlist or
                // no filename the outcome is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(playlist, playlistFileName);
            }
            else if (COMMAND_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy; super then queues it, and it reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (COMMAND_CANCEL.equals(action))
            {
                cancelled = true;
                // just cancel anything that's happening, as the service is about to be stopped
                if (fileTask != null)
                {
                    fileTask.state = Playlist.FileTask.State.CANCELLED;
                }
                if (expandTask != null)
                {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a task still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A file task is marked cancelled only when the status is not SAVING, so a save under way is
     * not interrupted here; a pending or running expand task is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        // if possible, cancel everything and wrap up
        if (status != PlaylistStatus.SAVING &&
                fileTask != null && (fileTask.state == Playlist.FileTask.State.PENDING || fileTask.state == Playlist.FileTask.State.RUNNING))
        {
            fileTask.state = Playlist.FileTask.State.CANCELLED;
        }
        if (expandTask != null &&
                (expandTask.state == Playlist.PlaylistBuilder.BuildState.PENDING || expandTask.state == Playlist.PlaylistBuilder.BuildState.RUNNING))
        {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * currentPlaylist is static, so it is shared by every instance of this service and by other
     * classes in the package.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is stored before the
     * next step or broadcast runs.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers read the failure reason from the status extra; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // send error broadcast
        final Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
        {
            statusIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null)
        {
            statusIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text is parsed with valueOf, so
     * it has to be a PlaylistStatus name, which is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
        {
            returnStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * These helpers compare only the last stored status, so they reflect whatever setStatus wrote
     * most recently from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
}
