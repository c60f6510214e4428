/*
 * Shows a playlist screen that drives a bound AudioService. The list is built from resource arrays
 * in onCreate or loaded from Audio44562_playlist.json by Audio44562_PlaylistManager, whose
 * broadcasts replace it later. onStart binds the playback and cache services and registers three
 * local receivers; onStop may save the playlist, then unbinds and unregisters them, so all
 * service-driven updates happen between those two calls. The playlist field is shared with the
 * service, and isServiceOnThisPlaylist gates most control updates and every playback broadcast, so
 * another screen's playback leaves these controls reset. Context menu choices play, share or cache
 * tracks, open a track info dialog filled by background tasks, or set a ringtone after a
 * permission flow parked in pendingRequestCode and pendingTrackIndex, while shuffle and repeat
 * modes persist in shared preferences and are reapplied to each playlist that arrives.
 */
package com.mivorio.dev385961.app374169;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio44562 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean fallbackEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether this
     * activity matches the "material" theme.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();
    /**
     * Set by onToolbarSwatchReady only when the swatch gives a colour other than -1, and used at
     * that moment as the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and several handlers compare it with the no_track string to decide whether
     * the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy.
     * Clicks, menu items and broadcasts can arrive before the connection does, so each use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so a second onStart does not register a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, so a bind that failed is not unbound in
     * onStop; the connection callbacks also set and clear it.
     */
    private boolean cacheBound;
    /**
     * Cache service from the binder. The context menu and the sync task call it directly when
     * present, and fall back to start intents aimed at AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass over the playlist's cache entries; onStop cancels it and clears the field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog for dialog 2. onPrepareDialog
     * fills it from the trackInfo fields and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved and restored across recreation, reset to 0
     * whenever new info is shown, and applied by a post after the dialog's layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog sections. A null or empty one hides its heading,
     * divider and text in onPrepareDialog; all six are saved in onSaveInstanceState and read back
     * in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved under GettingTrackInfo, and in onCreate a
     * non-null one counts as info in progress, which makes the saved playlist load with a max age
     * of 0.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog,
     * cancelTrackInfoRequest and onDestroy each cancel it and clear the field.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the single stream that isNotKnownBad rejects. Being volatile, a write from any thread
     * is seen by the next read. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadStreamUri;
    /**
     * True when Playlist.isSaved reported a stored playlist at creation. It decides whether
     * onRestart reloads or re-expands the list and whether onStop asks the manager to save it.
     */
    private boolean playlistExpandable;
    /**
     * When set and autoPlayTrack is -1, the first track is played once both the playlist and the
     * service are ready, in onServiceConnected or refreshAdapter; whichever acts clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu has not been built or the
     * refresh item was removed; the refresh animation is an expanded action view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set when a saved playlist exists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up. onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After the service connects it may be replaced by the service's
     * own instance, so index changes made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingLoader;
    /**
     * Views below are cached lazily by findViewById. onStop clears seekBar and trackTitleView, and
     * playTrackAt clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from the theme. It is passed to ThemeResolver.resolveString to
     * build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * -1 means no permission flow is pending. pendingRequestCode holds 1, 2 or 3 from the context
     * menu group, and pendingTrackIndex holds the chosen track's playlist index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * normalColor tints the player buttons and texts; accentColor tints the shuffle and repeat
     * indicators after applyTheme and while their mode is off. Both start as the ARGB value
     * 0xdfffffff and are replaced in applyTheme.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * audioServiceBound is true between onServiceConnected and a disconnect or onStop.
     * serviceBinding is set when bindService is called and stays set until onStop unbinds, which
     * keeps onStart from binding a second time while a connection is pending.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the menus: each one both adds its entry and lets the matching handler
     * act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkShowsTime = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
     * and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded near the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is played once, by
     * whichever of onServiceConnected and refreshAdapter finds both playlist and service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it syncs the controls, then reconciles the two
     * playlists and runs any pending auto play; a disconnect only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder is a LocalBinder; its service reference is read and cast to AudioService.
            audioService = (AudioService) ((LocalBinder) ibinder).service.get();
            audioServiceBound = true;
            // Syncs the controls before touching playlists so the seek bar and buttons show the
            // service's state at once.
            syncPlayerUi();
            isProgressLoggingEnabled();
            // A paused track on this playlist starts the time label blinking, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startProgressBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same playlist: the activity adopts the service's instance, resets the start
                    // position and points the adapter at it. A different non-empty playlist in the
                    // service is left alone here.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A requested track wins over the plain auto play flag; both are consumed here so
                // refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the flag changes. serviceBinding stays set, so onStop still unbinds and a later
            // onStart binds afresh.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it makes audio_cache.dat the active cache file
     * and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) ibinder).service.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // Switching to the shared file: a cache already loaded under another name is
            // registered and saved under that name before the switch, so its entries are kept.
            // With a cache but no file name the switch passes true; with no cache at all it passes
            // false.
            if ("audio_cache.dat".length() > 0)
            {
                if (cacheService.cache != null)
                {
                    if (!"audio_cache.dat".equals(cacheService.currentFile))
                    {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                        {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else
                        {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else
                {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }
            // The merge is skipped when the per-activity file is not found or is already the
            // active one, which would merge a file into itself.
            // Merge the activity's own cache file into the shared one once
            if ("Audio44562_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio44562_cache.dat")
                    && !"Audio44562_cache.dat".equals(cacheService.currentFile))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev385961.app374169.extra.FILENAME", "Audio44562_cache.dat");
                intent.putExtra("com.mivorio.dev385961.app374169.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Clears the bound flag and the pending loader, so onStop then skips unbinding.
            cacheBound = false;
            pendingLoader = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Each run flips the elapsed time between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * view's space, so the layout does not jump. blinkShowsTime tells what the next run does: true
     * means show.
     */
    private DelayedHider blinkHelper = new DelayedHider(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkShowsTime ? View.VISIBLE : View.INVISIBLE);
                blinkShowsTime = !blinkShowsTime;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms while the
     * service is playing. When playback stops the chain ends, and syncPlayerUi starts it again. A
     * position of -1 means the service has none, and the label then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here skips isProgressLoggingEnabled, which runs only when there is
                    // no seek bar.
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share sentence for one item. The bracketed details are the non-empty artist,
     * album and year, comma separated: title Song, artist Ann and year 1999 give Song (Ann, 1999),
     * album Hits alone gives Song (Hits). A link item gets its uri after a space. Without a title
     * the uri alone is used, and the result is put into the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail is present, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode is 1, 2 or 3 and trackIndex the playlist index of the chosen track. Both are
     * parked in the pending fields until the permission answer arrives, and cleared when the flow
     * ends or is declined.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage write permission the request code goes to the system, and the answer
        // comes back in onRequestPermissionsResult with the parked values.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal the user first sees the explanation dialog; only OK goes on
            // to the system request, and every other outcome drops the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio44562.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // The permission is already granted: request codes 1, 2 and 3 map to TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM, the only types getRingtoneTypeName accepts.
        switch (requestCode)
        {
        case 1:
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // The direct path ends the flow here, so the parked values are cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The file name matches the one savePlaylist and expandPlaylist pass, so all three work on
        // Audio44562_playlist.json.
        Intent intent = new Intent("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.action.LOAD", null, this, Audio44562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.FILENAME", "Audio44562_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream or plain item. With metadata other than the empty
     * instance, the title gets the current song after a blank line, for example Radio, a blank
     * line, then Tune, and the status block lists status, listeners, peak, maximum and bitrate,
     * one per line. Artist, album and year are set empty so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcast;
        // The empty instance is compared by identity, so only that object counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A streamStatus of 0 reads as offline, any other value as online.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch has finished. It clears the task and item at once, then on the main
     * thread removes the progress dialog, fills the fields and shows dialog 2. showingTrackInfo is
     * set before showDialog because onPrepareDialog fills the views only when it is true.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri is the one recorded in
                    // lastBadStreamUri.
                    Analytics.logEvent("Audio", "Show Track Info", isNotKnownBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the pending info fetch: a running task is cancelled and the pending item cleared.
     */
    void cancelTrackInfoRequest()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
    }

    /**
     * Readies the info dialog for new contents: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The dialog's views take the trackInfo fields in onPrepareDialog, which showDialog(2) runs
     * after every change of them, so there is nothing to push before that.
     */
    void updateTrackInfoText()
    {
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint and SHUFFLE in the normal tint, keeping
     * whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistorder)
    {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            int color;
            switch (playlistorder)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = normalColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to both the activity's and the service's playlist, reshuffling for
     * SHUFFLE. It then updates the button, stores the choice, and shows message unless it is empty.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistorder, String message)
    {
        if (playlist != null)
        {
            playlist.order = playlistorder;
            if (playlistorder == Playlist.PlaylistOrder.SHUFFLE)
            {
                // The activity's list is reshuffled first so its order can be copied to the
                // service below.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.order = playlistorder;
            if (playlistorder == Playlist.PlaylistOrder.SHUFFLE)
            {
                boolean copied = false;
                if (playlist != null)
                {
                    // Reuse the activity's shuffle order when both lists hold the same tracks
                    if (playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffledItems.size() == servicePlaylist.items.size()))
                    {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        copied = true;
                    }
                }
                // With a different track count, or no shuffled list here, the service shuffles its
                // own list, so the two orders may differ.
                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistorder);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistorder.name());
                // commit writes synchronously; getShuffleMode reads the stored name back, and the
                // builders in onCreate and expandPlaylist take their order from it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF keeps the plain repeat icon in the accent tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both ending in the normal tint that the final
     * setColorFilter applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            int color;
            switch (repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = normalColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the indicator, stores
     * the name under REPEAT_MODE and shows message when it is non-empty. The options menu passes
     * null, so its changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back or a touch outside, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist. Exactly
     * one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The argument is forced to false when the service holds another playlist, so another
        // screen's playback does not show a pause button here.
        if (playing && isServiceOnThisPlaylist())
        {
            playing = true;
        } else
        {
            playing = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            } else
            {
                pauseButton.setVisibility(View.GONE);
                return;
            }
        }
    }

    private static boolean shouldSyncOnPlay()
    {
        return true;
    }

    /**
     * False without a cache service or for a null or empty path; otherwise it asks the service for
     * the stored file's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * False for a null uri. True for any other uri except the single one last stored in
     * lastBadStreamUri.
     */
    private boolean isNotKnownBad(String uri)
    {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Parks the request, then offers the system write-settings screen for this package with
     * request code 50. onActivityResult picks the flow up from there; Negative, any other button
     * and cancel drop the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev385961.app374169"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it is on.
     * If the service's playlist differs in any field from this screen's list and is not the same
     * playlist as the new one, the service is left alone. Otherwise the service's current track is
     * looked up in the new list and the player state is copied before the new list replaces the
     * service's. With no service playlist the new list is simply handed over.
     */
    private void updatePlaylistAndService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.flush();
                Playlist current = playlist;
                // equal stays true when both references are the same object; otherwise every field
                // is compared with Equality.equal.
                boolean equal = true;
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        Playlist other = (Playlist) current;
                        if (!Equality.equal(servicePlaylist.name, other.name) || !Equality.equal(servicePlaylist.id, other.id)
                                || !Equality.equal(servicePlaylist.source, other.source) || !Equality.equal(servicePlaylist.folder, other.folder)
                                || !Equality.equal(servicePlaylist.order, other.order) || !Equality.equal(servicePlaylist.buildState, other.buildState)
                                || !Equality.equal(servicePlaylist.repeatMode, other.repeatMode) || !Equality.equal(servicePlaylist.shuffleSeed, other.shuffleSeed)
                                || !Equality.equal(servicePlaylist.items, other.items) || !Equality.equal(servicePlaylist.shuffledItems, other.shuffledItems))
                        {
                            equal = false;
                        }
                    } else
                    {
                        equal = false;
                    }
                }
                // Lists that already match skip the index search; only the player state is copied
                // over.
                if (!equal)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Starts from the service's index and keeps it when that slot still holds the
                    // service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Find the service's current track in the new list, first by item, then by uri
                    found:
                    {
                        // The search runs only when the index is -1 or now points at another item.
                        // If the service plays b.mp3 and the new list is a.mp3, c.mp3, b.mp3,
                        // equals finds index 2; if the items differ in other fields but a uri
                        // matches B.MP3 ignoring case, the uri pass still finds 2.
                        if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                byItem:
                                {
                                    if (newPlaylist.items != null && currentItem != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (currentItem.equals(newPlaylist.items.get(index)))
                                            {
                                                // Leaves index at the match and skips the reset to
                                                // -1 below.
                                                break byItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1)
                                {
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                                            {
                                                // Leaves both blocks with index at the uri match.
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else
                                    {
                                        index = -1;
                                    }
                                }
                            } else
                            {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1, or one the new list cannot play, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.canPlayIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isProgressLoggingEnabled()
    {
        return false;
    }

    /**
     * i is a text colour, or -1 to derive one. With -1 the contrast colour of the toolbar theme
     * becomes normalColor; if that attribute resolves to 0, normalColor keeps its old value.
     * accentColor is normalColor blended with the theme style when that theme exists. Buttons and
     * texts then take normalColor and both indicators accentColor, whatever the modes, until
     * updateModeIndicators runs again.
     */
    private void applyTheme(int i)
    {
        if (i == -1)
        {
            i = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (i != 0)
            {
                normalColor = ThemeUtils.contrastColor(ThemeUtils.resolveStyle(this, i));
            }
        } else
        {
            normalColor = i;
        }
        accentColor = normalColor;
        i = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (i != 0)
        {
            accentColor = ThemeUtils.blendColor(ThemeUtils.resolveStyle(this, i), normalColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * trackIndex is a playlist index and ringtoneType a RingtoneManager type. The checks run in
     * order: external storage mounted, playlist present, index playable, not a live stream, and
     * telephony for a ringtone. Each failure shows a long toast and stops.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType)
    {
        // Read-only storage is refused too.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item;
            if (playlist.canPlayIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            } else
            {
                item = null;
            }
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
            // devices without a phone.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else
            {
                // SetRingtoneService does the work from the item and its folder; its outcome comes
                // back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev385961.app374169.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev385961.app374169.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev385961.app374169.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Finds the label on first use; a missing view is skipped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Plays the track at index: the activity's current index moves first, the item is read through
     * the adapter's playlist, and the service gets the playlist with auto play off plus a play
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no playlist, the index
     * gives no item, or the service is not connected.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev385961.app374169.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                serviceBinding = true;
                // The controls are then synced in onServiceConnected rather than here.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated before the view check, so the saved state and the no_track comparisons
     * follow the latest text even without a title view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The descriptor, with the same key, modes and id as the onCreate builder, is
     * stored through setCurrentPlaylist before the service starts. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44562_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.key = "Audio44562/playlist_374169_385961_44562";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.order = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.id = getClass().getName();
        Audio44562_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44562_track_files);
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44562_track_titles);
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44562_track_descriptions);
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44562_track_types);
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.FILENAME", "Audio44562_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at playlist, creating the adapter on the first call, and scrolls to the
     * listIndex saved by savePlaylistState, 0 when none. A pending auto play starts only when the
     * service is streaming, or is paused on a different playlist, since && binds tighter than ||;
     * autoPlayTrack and autoPlayPending are consumed even when nothing starts.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
            {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStreaming() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStreaming() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat mode, apart from getPreferences, which holds
     * this activity's listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev385961.app374169.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never yields null and throws for an unknown
     * stored name, so the playlist, service and OFF fallbacks apply only when there are no
     * preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null)
        {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else
        {
            repeatmode = null;
        }
        if (repeatmode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.PlaylistOrder order;
        if (sharedpreferences != null)
        {
            order = Playlist.PlaylistOrder.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else
        {
            order = null;
        }
        if (order == null)
        {
            if (playlist != null)
            {
                return playlist.order;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible, and with a
     * playlist its player state name and current index. refreshAdapter scrolls back to listIndex.
     * Nothing is written without a layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds a playlist that isSameAs this one, whatever its playback
     * state. Most control updates and every service broadcast are gated on it.
     */
    private boolean isServiceOnThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to change system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action now, or, when the menu does not exist yet, sets
     * startProgressWhenActionReady so onCreateOptionsMenu does it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Puts the bar and the elapsed time back to the start, 0 and 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears the deferred flag, so a later menu build does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings every player control in line with the service. When the service holds this playlist
     * the bar is enabled, sized to the duration, set to the position and, while playing, kept
     * moving by progressUpdater; the title is replaced only when none is shown or it reads
     * no_track. Otherwise the controls reset to 0:00 and no_track, the blink stops and the list
     * redraws.
     */
    private void syncPlayerUi()
    {
        // Looked up on each call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServiceOnThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // Seeks only for drags by the user, and only while the service still holds this
                // playlist; setProgress calls from the code pass fromUser false and do not feed
                // back into a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServiceOnThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager through the static setCurrentPlaylist before starting
     * the save, and names the same file loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.action.SAVE", null, this, Audio44562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.FILENAME", "Audio44562_playlist.json");
        Audio44562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting the blink task twice.
     */
    private void startProgressBlink()
    {
        if (blinkHelper != null)
        {
            DelayedHider hider = blinkHelper;
            if (!hider.running)
            {
                hider.handler.postDelayed(hider.task, hider.interval);
                hider.running = true;
            }
        }
    }

    /**
     * Removes any pending blink and makes the time visible, so stopping during a hidden phase
     * leaves it shown. Nothing happens while currentTimeView is still null.
     */
    private void stopProgressBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            DelayedHider hider = blinkHelper;
            hider.handler.removeCallbacks(hider.task);
            hider.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints both indicators from the stored modes, as after a theme or playlist change.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Row tap from the adapter: plays that track and logs a Play event; a negative position is
     * ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio44562");
    }

    /**
     * The group id names the action and the item id carries the playlist position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * info entry needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.canPlayIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio44562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks parentHelper whether this activity matches the "material" theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. canWriteSettings decides the outcome, not resultCode: on
     * success the parked request goes on into the storage-permission step, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player buttons and mode indicators. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist. Prev and next go through the service when it holds
     * this playlist; otherwise only the local current index moves and the list redraws.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev385961.app374169.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev385961.app374169.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio44562");
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.prev)
        {
            if (isServiceOnThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if (id == R.id.next)
        {
            if (isServiceOnThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between the two orders with a toast.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Runs the context menu choice. The group id picks the action and the item id is the playlist
     * position set in onCreateTrackContextMenu. Breaking out of the inner switch ends in a Play
     * analytics event, while break handled and the early returns skip it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items without a position are left to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info: the item is parked in pendingItem and dialog 3 is shown, whose onPrepareDialog
        // starts the fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean changed = false;
        handled:
        switch (groupId)
        {
        // Ringtone, notification and alarm share one flow: with write-settings access it goes
        // straight to the storage-permission step, otherwise it first sends the user to the system
        // settings screen.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, itemId);
                    return true;
                }
                requestWriteSettingsPermission(1, itemId);
                return true;
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, itemId);
                    return true;
                }
                requestWriteSettingsPermission(2, itemId);
                return true;
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, itemId);
                    return true;
                }
                requestWriteSettingsPermission(3, itemId);
                return true;
            }
            break;

        case 4:
            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String text = buildShareText(audioItem);
                        String shareText = text.length() == 0
                                ? getString(R.string.listening_to, ThemeResolver.resolveString(this, defaultColor)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Groups 11 to 19 act on the cache and the player.
        default:
            switch (groupId)
            {
            // Download, then play. Both pending intents take fresh request codes from
            // IdGenerator.next so they do not match earlier ones. The play intent carries the
            // index, playlist id, manager prefix, title and a pending intent that reloads the
            // playlist file, and is handed over as the autoplay intent of the download.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev385961.app374169.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev385961.app374169.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev385961.app374169.extra.PLAYER_TYPE", 0);
                        if (current != null)
                        {
                            playIntent.putExtra("com.mivorio.dev385961.app374169.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev385961.app374169.extra.PLAYLIST_MANAGER_PREFIX", Audio44562_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev385961.app374169.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio44562_PlaylistManager.createLoadIntent(this, "Audio44562_playlist.json");
                        playIntent.putExtra("com.mivorio.dev385961.app374169.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the AUTOPLAY extras starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev385961.app374169.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break handled;

            // Queues a download of a downloadable, non-stream item, directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev385961.app374169.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break handled;

            // Cancels a download only while its entry is QUEUED or DOWNLOADING; FileDownloader
            // gets the uri, the current time and the active cache file name.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.mivorio.dev385961.app374169.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev385961.app374169.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev385961.app374169.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break handled;

            // Both play the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break handled;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break handled;

            // Resets the saved position to 0. For the current track of this playlist the service
            // also seeks to 0; for any other row only the cache service's record changes. The list
            // redraws when something changed and an adapter exists.
            case 18:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.savePosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.savePosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break handled;

            // Deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev385961.app374169.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break handled;

            default:
                return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio44562");
            return true;
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the music controls, wires buttons and list, restores dialog and
     * refresh state, then gets a playlist. A saved playlist is loaded through the manager,
     * otherwise one is built from resource arrays at once; when the manager is already busy its
     * broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio44562_activity_title);
        // The stub is replaced by the music_controls layout; if inflation yields nothing the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its layout file instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not force a
        // relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
        {
            defaultColor = ThemeResolver.getThemeColor(this);
        }
        boolean gettingInfo;
        if (bundle != null)
        {
            // gettingInfo starts from the saved dialog flag and becomes true if a fetch was in
            // flight.
            gettingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadStreamUri = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            gettingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, a saved playlist is loaded with a max age of one day, 86400000
        // ms, or of 0 while info is showing or being fetched; without one the list is built here.
        if (!Audio44562_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.key = "Audio44562/playlist_374169_385961_44562";
                playlistbuilder.state = Playlist.PlaylistBuilder.BuildState.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio44562_track_files);
                String[] titles = resources.getStringArray(R.array.Audio44562_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio44562_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio44562_track_types);
                playlistbuilder.items = null;
                playlistbuilder.state = Playlist.PlaylistBuilder.BuildState.RUNNING;
                build:
                {
                    // The four arrays must all exist and have equal length; otherwise items stays
                    // null and the playlist is built with no items but marked DONE. Item i takes
                    // files[i], titles[i], descriptions[i] and types[i]. valueOf throws for a type
                    // name the enum does not have.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length)
                    {
                        playlistbuilder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++)
                        {
                            // A CANCELLED state leaves the block before the timestamp and DONE are
                            // set.
                            if (playlistbuilder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED)
                            {
                                break build;
                            }
                            String file = files[i];
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            playlistbuilder.items.add(audioItem);
                        }
                    }
                    playlistbuilder.timestamp = System.currentTimeMillis();
                    playlistbuilder.state = Playlist.PlaylistBuilder.BuildState.DONE;
                }
                playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistbuilder.order = getShuffleMode();
                playlistbuilder.repeatMode = getRepeatMode();
                playlistbuilder.id = getClass().getName();
                playlist = playlistbuilder.build();
                refreshAdapter();
            }
        } else
        {
            // Busy manager: on a fresh start the flags come from Playlist.isSaved, while a
            // restored bundle already carried them; an expansion in progress restarts the refresh
            // animation.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isSaved(this);
            }
            if (Audio44562_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 lets applyTheme derive colours from the toolbar theme until onToolbarSwatchReady
        // passes its own.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 a spinner while it is fetched. Each is created on
     * first show and prepared in onPrepareDialog every time it is shown; removeDialog(3) makes the
     * next show create a fresh progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialoginterface, int which)
                        {
                            // Closing by OK or cancel clears the flag, so the dialog is not
                            // rebuilt after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialoginterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancel stops the fetch and removes the dialog so the next request creates a
                    // fresh one; with no task running nothing happens.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon when enabled and removed
        // otherwise.
        if (shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a saved playlist exists; a refresh started before the
        // menu existed begins its animation now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into contentAdLayout again once the superclass reports a delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any fetch still running and drops the service reference; the binding itself is
        // released in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        // Scrolls to the current track, or shows no_current_track when there is none.
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentItem() != null && layoutManager != null)
            {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        // Saves the scroll position first so refreshAdapter restores it once the expanded playlist
        // arrives.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio44562");
            Analytics.logSecondaryEvent("Audio", "Refresh", null);
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // With a service track the text is listening_to with its title, unless that is empty or
        // no_track, plus a link uri; the service is used whatever playlist it holds. Otherwise the
        // playlist's current item goes through buildShareText. An empty result falls back to
        // listening_to with the string ThemeResolver gives for defaultColor.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isLink())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildShareText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, ThemeResolver.resolveString(this, defaultColor)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            // handled stays false, so the superclass also receives the shuffle items after the
            // mode changes.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves scroll and track state on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each optional section, with its heading and divider, is shown when its text is non-empty
        // and hidden otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else
        if (id == 3)
        {
            // Starts the fetch for pendingItem each time dialog 3 is shown. Streams go to
            // StreamInfoTask unless the uri is the known bad one, which shows the dialog at once
            // with empty metadata. Assets are opened under the playlist folder, and other items go
            // to FileInfoTask by uri. Without an item a toast is posted and an error logged.
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isStream())
                {
                    if (isNotKnownBad(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoStreamListener callback = new TrackInfoStreamListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoMetadataListener callback = new TrackInfoMetadataListener(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try
                    {
                        String uri = item.uri;
                        // A dialog restored before the saved playlist has loaded reads from the
                        // folder that this screen's playlists use.
                        String folder = playlist != null ? playlist.folder : "Audio44562/playlist_374169_385961_44562";
                        // For folder music and uri a.mp3 the asset path is music/a.mp3; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // A missing asset ends the fetch: the task and item are cleared and an
                        // error runnable is posted instead of the dialog.
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(callback);
                infoTask = task;
                task.execute(new String[] {
                    item.uri
                });
                return;
            }
            if (handler != null)
            {
                handler.post(new ToastUnavailableRunnable(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio items that match the stored shuffle and repeat modes each time the menu
        // opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatmode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission and map to TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM. An empty grantResults means the request was interrupted. The pending
     * values are cleared for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The callback carries only the request code, so the track comes from the parked
                // pendingTrackIndex.
                setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // On return to the screen a stored playlist is refreshed: EXPANDED re-expands from
        // resources, SAVED reloads the file with a one-day max age, and other states do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio44562_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when set, so onCreate reads null for GettingTrackInfo and
        // treats no fetch as running.
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE. The receivers go through LocalBroadcastManager, so only
     * broadcasts from this process arrive. Each is registered once, then unregistered and cleared
     * in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding; the START action and player type 0 go
        // along in the bind intent.
        if (!audioServiceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev385961.app374169.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev385961.app374169.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app374169.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app374169.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app374169.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app374169.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev385961.app374169.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.mivorio.dev385961.app374169.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter2);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter3 = new IntentFilter("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter3);
            }
        }
        // Syncs now; until the connection arrives this shows the reset state.
        syncPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio44562_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding clears both flags, so the next onStart binds again. A binding whose
        // connection has not arrived yet, or was lost, is released too.
        if (serviceBinding)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so the next lookup after onStart finds the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * toolbarColor is a colour, or -1 for none. textColor goes to applyTheme, where -1 means
     * derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * The empty override keeps the superclass version from running when the user leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app374169.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }
            "com.mivorio.dev385961.app374169.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the stored repeat and shuffle modes over it, merge it into the service and redraw;
     * LOADED also saves it back and syncs the controls. NOT_LOADED falls back to expanding from
     * resources, and an ERROR with ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean shareWithService = true;
            if ("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // shareWithService is decided against the old playlist: false when there is no
                // service, which guards the setPlaylist call below, or when the service holds a
                // different playlist. A service with no playlist still gets the new one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio44562_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored modes win over whatever the file held.
                    playlist.repeatMode = repeatmode;
                    playlist.order = order;
                    updatePlaylistAndService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (shareWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldSyncOnPlay();
                    syncPlayerUi();
                    isProgressLoggingEnabled();
                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startProgressBlink();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            if ("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist expandedPlaylist = Audio44562_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.order = order;
                    updatePlaylistAndService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (shareWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The refresh animation stops even when the manager had no playlist.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev385961.app374169.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING changes the screen, by ending the refresh animation.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    /**
     * Receives playback broadcasts from the service, ignoring all of them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServiceOnThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev385961.app374169.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name maps onto PlaybackState: Preparing shows the new title and the
                // pause button with progress at 0:00, Stopped resets progress and blanks the title
                // unless it reads no_track, Playing resyncs all controls, and Paused starts the
                // blink. The list redraws after each state.
                String state = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.STATE");
                intent.getIntExtra("com.mivorio.dev385961.app374169.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopProgressBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopProgressBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    shouldSyncOnPlay();
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    stopProgressBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startProgressBlink();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev385961.app374169.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev385961.app374169.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isProgressLoggingEnabled();
                return;
            }
            if ("com.mivorio.dev385961.app374169.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A text arriving while the service is
                // stopped becomes blank, unless the title already reads no_track.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is left alone; ERROR shows its message in the title.
            if (!"com.mivorio.dev385961.app374169.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev385961.app374169.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; doInBackground runs on a worker thread
         * and reads these fields from there.
         */
        Audio44562 activity;

        /**
         * Reconciles each playlist item's cache entry: retained files that vanished lose the
         * retained mark, downloaded files found on storage gain it or fall back to NONE, queued
         * entries are enqueued when auto download is allowed, and stale PLAYING or STREAMING marks
         * become STOPPED. With a service on this playlist the current item then gets STREAMING,
         * PLAYING or PAUSED. It returns whether anything changed and stops early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since checking a cached file only needs to read
                // it.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean autoDownload = NetworkUtils.isAutoDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        // On another playlist every PLAYING or STREAMING entry is stopped, because
                        // the samePlaylist test fails for each item.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null)
                            {
                                // Uris are compared through AudioItem.normalizedKey, ignoring
                                // case.
                                isCurrent = AudioItem.normalizedKey(item.uri).equalsIgnoreCase(AudioItem.normalizedKey(currentItem.uri));
                            } else
                            {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.retained)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheitem.filePath)))
                                    {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheitem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheitem.filePath))
                                    {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cachestatus = cacheitem.status;
                                if (autoDownload && cachestatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else
                                if ((cachestatus == CacheItem.CacheStatus.PLAYING || cachestatus == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // Paused sets PAUSED; neither playing nor paused leaves the entry as
                            // it is.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheStatus playingStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreamingTrack())
                                    {
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    } else
                                    {
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the retained and downloaded marks are reconciled;
                    // playback marks are left alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.retained)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheitem.filePath))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(uri, false);
                                } else
                                {
                                    if (cacheitem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheitem.filePath))
                                    {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * AsyncTask does not call onPostExecute after a cancel, so nothing is redrawn for a
         * cancelled run.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Redraws only for a run that changed something and was not cancelled.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
