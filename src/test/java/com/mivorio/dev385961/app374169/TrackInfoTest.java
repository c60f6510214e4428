/*
 * Opens the track info dialog from a track's context menu (group 6) and checks what it shows. The
 * cases are asset tracks with and without tags, streams whose server offers a statistics page, and
 * assets that cannot be opened. Tags come from ShadowMediaMetadataRetriever, keyed by each asset's
 * offset through the descriptor transform set in setUp. Stream statistics come from a LocalServer
 * page at /7.html. Background work of AsyncTasks runs on the calling thread unless a test replaces
 * the executor, and the last test checks the statistics parser and URL rule directly.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The Track info entry of a track's context menu: file tags, stream statistics and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The asset folder of the playlist; tag opens files under it to find their offsets.
     */
    private static final String FOLDER = "Audio44562/playlist_374169_385961_44562/";
    private ServiceHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        AppStartTest.bindAudioServices(host);
        // A fresh server on a free port for each test, closed in tearDown.
        server = new LocalServer();
        // Asset descriptors are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Background work runs on the calling thread, so a fetch has finished before trackInfo
        // idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.close();
        // Clears the transform and the tags added through DataSource, so they do not reach the
        // next test.
        DataSource.reset();
    }

    private ActivityController<Audio44562> open() throws Exception {
        ActivityController<Audio44562> controller = Robolectric.buildActivity(Audio44562.class).setup();
        host.deliver();
        return controller;
    }

    private static void tag(String asset, int key, String value) throws Exception {
        // The asset's start offset inside the package, turned into the same "asset@" string the
        // transform gives the app's retriever, so the metadata added here is what the app reads.
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + asset).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), key, value);
    }

    private static Dialog trackInfo(Audio44562 activity, int row) {
        AudioPlaybackTest.contextMenu(activity, row, 6);
        // Runs the menu's posted work and the fetch result, so the latest dialog is the one being
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE yields null, so null means hidden rather than empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void streamPlaylist(String uri, String descriptionOfMissingAsset) throws Exception {
        // Row 0 is a stream at the given URI and row 1 an asset "missing.wav"; each gets its own
        // description.
        AudioPlaylistTest.saveTracks(host, 1, new String[]{uri, "missing.wav"}, new String[]{"Live", "Lost"},
                new String[]{"On air", descriptionOfMissingAsset}, new String[]{"STREAM", "ASSET"});
    }

    @Test
    public void anAssetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        tag("hanuman_chalisa.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hariharan");
        tag("hanuman_chalisa.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bhakti");
        tag("hanuman_chalisa.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1992");
        Dialog dialog = trackInfo(open().get(), 0);
        assertEquals("Hanuman Chalisa", shown(dialog, R.id.title_text));
        assertEquals("Hariharan", shown(dialog, R.id.artist_text));
        assertEquals("Bhakti", shown(dialog, R.id.album_text));
        assertEquals("1992", shown(dialog, R.id.year_text));
        assertEquals("The forty verses in praise of Hanuman.", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aTrackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        Dialog dialog = trackInfo(open().get(), 0);
        assertEquals("Hanuman Chalisa", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_line).getVisibility());
        assertEquals("The forty verses in praise of Hanuman.", shown(dialog, R.id.description_text));
    }

    @Test
    public void aStreamShowsItsServersStatistics() throws Exception {
        // Traced against the assertions below: "3,1,10,100,2,128,Shri Ram Bhajan, live" gives 3
        // listeners, 10 peak, 100 max, 2 unique and 128 kbps. The title keeps its inner comma, and
        // the 1 is shown as "Stream is online".
        server.page("/7.html", "text/html", "<html><body>3,1,10,100,2,128,Shri Ram Bhajan, live</body></html>");
        streamPlaylist(server.url("/stream"), "");
        Dialog dialog = trackInfo(open().get(), 0);
        // The expected text uses the same line separator property, so it matches on any platform.
        String nl = System.getProperty("line.separator");
        assertEquals("Live" + nl + nl + "Shri Ram Bhajan, live", shown(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aServerWithoutStatisticsIsSkippedTheNextTime() throws Exception {
        // A page without the comma line has no statistics, so the dialog falls back to the track's
        // name and description.
        server.page("/7.html", "text/html", "<html><body>Icecast</body></html>");
        streamPlaylist(server.url("/stream"), "");
        Audio44562 activity = open().get();
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Live", shown(dialog, R.id.title_text));
        assertEquals("On air", shown(dialog, R.id.description_text));
        dialog.dismiss();
        trackInfo(activity, 0);
        // One hit after two openings shows that the second opening never asked the server again.
        assertEquals(1, server.hits.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheFallback() throws Exception {
        // Row 1's asset is not in the package, so opening it fails and the saved title and
        // description are shown.
        streamPlaylist(server.url("/stream"), "Gone from the package");
        Dialog dialog = trackInfo(open().get(), 1);
        assertEquals("Lost", shown(dialog, R.id.title_text));
        assertEquals("Gone from the package", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // Resetting drops the inline executor from setUp, so the fetch runs off the test thread.
        // While the shut gate holds the server's answer, the test can cancel.
        ShadowPausedAsyncTask.reset();
        server.gate = new CountDownLatch(1);
        server.page("/7.html", "text/html", "3,1,10,100,2,128,Song");
        streamPlaylist(server.url("/stream"), "");
        Audio44562 activity = open().get();
        Dialog progress = trackInfo(activity, 0);
        // Cancelling the progress dialog must clear both the running task and the pending item.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.infoTask);
        assertNull(activity.pendingItem);
        server.gate.countDown();
        // After the gate opens, the short sleep lets the background fetch finish, and idling runs
        // anything it posted. The progress dialog must stay the latest, with no track info shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.showingTrackInfo && ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void theDialogContentSurvivesRecreation() throws Exception {
        tag("hanuman_chalisa.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hariharan");
        ActivityController<Audio44562> controller = open();
        trackInfo(controller.get(), 0);
        // Recreation must rebuild the dialog from saved state, with both title and tag still
        // shown.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hanuman Chalisa", shown(dialog, R.id.title_text));
        assertEquals("Hariharan", shown(dialog, R.id.artist_text));
    }

    @Test
    public void aFetchUnderWayResumesAfterRecreationBeforeTheSavedPlaylistLoads() throws Exception {
        tag("hanuman_chalisa.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hariharan");
        AudioPlaylistTest.saveTracks(host, 1, new String[]{"hanuman_chalisa.wav"}, new String[]{"Hanuman Chalisa"},
                new String[]{""}, new String[]{"ASSET"});
        List<Runnable> fetches = new ArrayList<>();
        // Fetches are queued instead of run, so the one started before recreation is still pending
        // afterwards.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<Audio44562> controller = open();
        trackInfo(controller.get(), 0);
        controller.recreate();
        // Android restores the progress dialog that was showing, and prepares it again.
        controller.get().showDialog(3);
        // Runs only the newest queued fetch, the one prepared again for the recreated activity.
        // Only then does it deliver the service intents that load the saved playlist.
        fetches.get(fetches.size() - 1).run();
        host.deliver();
        assertEquals("Hariharan", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void statisticsPagesAreParsedFromTheirCommaSeparatedLine() {
        // The comma line is taken from inside an HTML body. Status 0 and bitrate 64 come from the
        // first and sixth fields, and the empty seventh field gives "" as the title.
        StreamMetadata metadata = StreamMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>0,0,4,50,0,64,</body></html>");
        assertEquals(0, metadata.streamStatus);
        assertEquals(64, metadata.bitrate);
        assertEquals("", metadata.getSongTitle());
        // A non-numeric field, or a line with too few fields such as "1,1,100", yields null.
        assertNull(StreamMetadata.parse("1,1,x,100,2,128,Song"));
        assertNull(StreamMetadata.parse("1,1,100"));
        // The stream's path ";stream.mp3" is replaced by "/7.html", while scheme, host and port
        // are kept.
        assertEquals("http://radio.local:8000/7.html", StreamInfoTask.statsUrl("http://radio.local:8000/;stream.mp3"));
    }
}
