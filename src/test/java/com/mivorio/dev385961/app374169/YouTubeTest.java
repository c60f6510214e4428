/*
 * Robolectric tests drive YouTubeActivity against a LocalServer that serves an Atom feed, and
 * count its fetches in server.hits. Each test opens the screen, calls host.deliver() and, where
 * the list fills later, polls until the RecyclerView shows the expected number of rows. The
 * refresh window is steered by rewriting the last_update column of the feed provider before
 * reopening. One test calls YouTubeService.parse and DateUtils directly, without the screen.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The YouTube screen: its feed refreshed by YouTubeService into the feed provider. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private Application app;
    private ServiceHost host;
    private LocalServer server;

    /**
     * Builds one entry per id, with the id placed in yt:videoId, the title "Video <id>" and the
     * description "About <id>". So feed("a1", "c3") yields two rows titled "Video a1" and "Video
     * c3".
     */
    static String feed(String... videos) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Bhajans</title>");
        for (String video : videos) {
            xml.append("<entry><id>yt:video:").append(video).append("</id><yt:videoId>").append(video).append("</yt:videoId><title>Video ")
                    .append(video).append("</title><published>2026-12-01T10:00:00+00:00</published><media:group><media:title>Video ")
                    .append(video).append("</media:title><media:thumbnail url=\"\" width=\"480\" height=\"360\"/><media:description>About ")
                    .append(video).append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new host and server are made for every test, and the server serves three videos unless
        // a test replaces the page.
        host = new ServiceHost();
        // The youtube_feed_url setting points at port 8000 of this machine.
        server = new LocalServer(8000).page("/feed.xml", "application/atom+xml", feed("a1", "b2", "c3"));
    }

    @After
    public void tearDown() {
        // Releases the server after each test, since every setUp opens a new one on the same port.
        server.close();
    }

    /**
     * Reads only the attached child views, so the result counts rows that are laid out rather than
     * the adapter's size.
     */
    private static List<String> rows(YouTubeActivity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.entry_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Polls up to 200 times at 20 ms, about four seconds, and calls host.deliver() between checks.
     * The final assertTrue turns a timeout into a test failure instead of a silent pass.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.deliver();
        }
        assertTrue(done.getAsBoolean());
    }

    private ActivityController<YouTubeActivity> open() throws Exception {
        // setup() takes the activity through create, start and resume before deliver runs whatever
        // the screen queued on the host.
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        host.deliver();
        return controller;
    }

    /**
     * The null selection updates every row of the feed table.
     */
    private void lastUpdate(String when) {
        ContentValues values = new ContentValues();
        values.put("last_update", when);
        app.getContentResolver().update(FeedContract.FeedTable.CONTENT_URI, values, null, null);
    }

    @Test
    public void theScreenListsTheChannelsVideosAndOpensOne() throws Exception {
        YouTubeActivity screen = open().get();
        await(() -> rows(screen).size() == 3);
        assertEquals(java.util.Arrays.asList("Video a1", "Video b2", "Video c3"), rows(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        // A single open fetches the feed exactly once.
        assertEquals(1, server.hits.get());

        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The second row is video b2, so its click must open the watch address for that id.
        recycler.getChildAt(1).performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=b2", video.getDataString());
    }

    @Test
    public void aRefreshWithinFiveMinutesIsSkippedAndLaterItRuns() throws Exception {
        open().pause().stop().destroy();
        assertEquals(1, server.hits.get());
        // A reopen right after the first fetch stays inside the five-minute window, so the hit
        // count stays at 1.
        open().pause().stop().destroy();
        assertEquals(1, server.hits.get());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The stored time is six minutes old and uses the same UTC pattern, which puts it past the
        // window, so the next open fetches.
        lastUpdate(format.format(new Date(System.currentTimeMillis() - 6 * 60000)));
        open();
        assertEquals(2, server.hits.get());
    }

    @Test
    public void refreshForcesAFetchAndHidesItsActionMeanwhile() throws Exception {
        ActivityController<YouTubeActivity> controller = open();
        YouTubeActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // refreshItem is a private field of the activity, so the test reads it by reflection.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
        assertFalse(refresh.isActionViewExpanded());

        server.page("/feed.xml", "application/atom+xml", feed("a1", "c3"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(YouTubeService.class.getName(), started.getComponent().getClassName());
        // The FEED_STARTING broadcast is sent by hand, carrying the started service's URL. The
        // menu item must expand for it and collapse again once host.deliver() runs.
        app.sendBroadcast(new Intent("com.mivorio.dev385961.app374169.intent.action.FEED_STARTING").putExtra("URL", started.getStringExtra("URL")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        assertFalse(refresh.isActionViewExpanded());
        await(() -> rows(screen).size() == 2);
        assertEquals(java.util.Arrays.asList("Video a1", "Video c3"), rows(screen));
    }

    @Test
    public void aFeedThatCannotBeReadEndsTheRefreshWithoutRows() throws Exception {
        // A 404 answer must still hide the progress view and leave the list empty.
        server.page("/feed.xml", 404, "text/html", "gone".getBytes(StandardCharsets.UTF_8));
        YouTubeActivity screen = open().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertTrue(rows(screen).isEmpty());

        // With the server closed the fetch cannot connect, yet the screen must end the refresh the
        // same way.
        server.close();
        lastUpdate("");
        screen = open().get();
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertTrue(rows(screen).isEmpty());
    }

    @Test
    public void anAnswerThatIsNotAFeedLeavesTheListAsItWas() throws Exception {
        YouTubeActivity first = open().get();
        await(() -> rows(first).size() == 3);
        // The first answer is well-formed XML that is not a feed, and the second is an empty body.
        String[] answers = {"<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>Back soon</body></html>", ""};
        for (String answer : answers) {
            server.page("/feed.xml", "text/html", answer);
            lastUpdate("");
            YouTubeActivity screen = open().get();
            // The entry table keeps its three rows after each answer, so an unreadable answer
            // never clears stored entries.
            assertEquals(3, app.getContentResolver().query(FeedContract.EntryTable.CONTENT_URI, null, null, null, null).getCount());
            await(() -> rows(screen).size() == 3);
        }
        // The count is the first open plus one fetch per answer, which shows that each reopen did
        // fetch.
        assertEquals(3, server.hits.get());
    }

    @Test
    public void theFeedParserReadsEachEntryAndTimesSortAsText() throws Exception {
        // parse returns one ContentValues per entry, keyed title, video_id, description and
        // pubdate. The pubdate is kept as the raw text of the feed.
        List<ContentValues> entries = YouTubeService.parse(new ByteArrayInputStream(feed("z9").getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, entries.size());
        ContentValues entry = entries.get(0);
        assertEquals("Video z9", entry.getAsString("title"));
        assertEquals("z9", entry.getAsString("video_id"));
        assertEquals("About z9", entry.getAsString("description"));
        assertEquals("2026-12-01T10:00:00+00:00", entry.getAsString("pubdate"));
        // Text that is not a date gives null rather than an exception.
        assertNull(DateUtils.parseDate("yesterday"));
        assertEquals(1767323045000L, DateUtils.parseDate("2026-01-02 03:04:05").getTime());
        // getCurrentTimeString must round-trip through parseDate to within two seconds of the
        // clock.
        assertTrue(Math.abs(DateUtils.parseDate(DateUtils.getCurrentTimeString()).getTime() - System.currentTimeMillis()) < 2000);
    }
}
