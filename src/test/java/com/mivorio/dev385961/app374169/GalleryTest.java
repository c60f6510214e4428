/*
 * Robolectric tests of the photo grid Gallery42607, the photo viewer Gallery42607_Content and its
 * pager of PhotoViewerFragment pages, the wallpaper and share actions, the FileAssetProvider
 * content provider and the Glide module. Photos come from the assets under FOLDER, and tests
 * compare copies and provider output with those bytes. setUp makes AsyncTasks run inline and
 * grants the storage write permission, so a copy has been written by the time the action returns.
 * The fake media provider is turned off for the whole class, so the content resolver's shadow
 * records inserts with their _data paths. Context menus are built and picked through
 * AudioPlaybackTest.pick.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The photo grid, the photo viewer, set as wallpaper, share, and the asset provider. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder of the photos; it also forms the path of the provider URIs.
     */
    private static final String FOLDER = "Gallery42607/gallery_374169_385961_42607/";
    private Application app;

    /**
     * The app targets API 28 and so writes the media store's file paths (_data) as legacy
     * storage allows; Robolectric's fake media store models a newer app that may not.
     */
    @BeforeClass
    public static void legacyMediaStore() {
        // Set before any test in the class builds its environment, and cleared afterwards so other
        // classes get the default.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void defaultMediaStore() {
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread at once, so their results are in place when the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Wallpaper copies are written to public external storage, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Reads an asset's bytes so they can be compared with copies and with provider streams.
     */
    private static byte[] asset(String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + name);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    private static View cell(Gallery42607 grid, int index) {
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    /**
     * Idles after picking so that work posted by the menu action has run.
     */
    private static void gridMenu(Gallery42607 grid, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(grid);
        cell(grid, index).createContextMenu(menu);
        AudioPlaybackTest.pick(menu, group, grid);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PhotoViewerFragment page(Gallery42607_Content viewer) {
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Asks the adapter for the item at the current position to reach that page's fragment.
        return (PhotoViewerFragment) viewer.pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
    }

    private static String caption(Gallery42607_Content viewer) {
        View view = page(viewer).getView();
        View panel = view.findViewById(R.id.caption_panel);
        // Returns null when the caption panel is not visible, so a hidden caption is asserted as
        // null.
        return panel.getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(R.id.photo_caption)).getText().toString() : null;
    }

    /**
     * Opens the viewer with the exact intent the grid started, so it starts from the grid's own
     * extras.
     */
    private ActivityController<Gallery42607_Content> openViewer(int index) {
        Gallery42607 grid = Robolectric.buildActivity(Gallery42607.class).setup().get();
        cell(grid, index).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        ActivityController<Gallery42607_Content> controller = Robolectric.buildActivity(Gallery42607_Content.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void theGridShowsTheThumbnailsSpaced() throws Exception {
        Gallery42607 grid = Robolectric.buildActivity(Gallery42607.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // The asset folder holds three photos.
        assertEquals(3, recycler.getAdapter().getItemCount());
        ImageView thumbnail = cell(grid, 2).findViewById(R.id.thumbnail);
        // Expects the thumbnail bitmap of cell 2 to be 48 px wide.
        assertEquals(48, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        Rect gap = new Rect();
        recycler.getItemDecorationAt(0).getItemOffsets(gap, thumbnail, recycler, new RecyclerView.State());
        // The decoration's left gap is 2 dp in pixels, rounded: at density 1.0 that is 2 px, at
        // 1.5 it is 3 px.
        assertEquals(Math.round(2 * app.getResources().getDisplayMetrics().density), gap.left);
    }

    @Test
    public void aThumbnailOpensTheViewerAtItsPhotoAndSwipingMoves() throws Exception {
        Gallery42607_Content viewer = openViewer(1).get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Opening from cell 1 starts the pager at page 1.
        assertEquals(1, pager.getCurrentItem());
        View view = page(viewer).getView();
        assertEquals("Green", ((TextView) view.findViewById(R.id.photo_title)).getText().toString());
        assertEquals("A green circle.", caption(viewer));
        assertNotNull(((ImageView) view.findViewById(R.id.photo)).getDrawable());

        // Jumps without smooth scrolling; the idle lets the new page load.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A blue triangle.", caption(viewer));

        // A photo capped by an ancestor id that none of its ancestors has is measured uncapped.
        AspectRatioImageView capped = new AspectRatioImageView(viewer, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arParent, "@id/recycler").addAttribute(R.attr.arWidthRatio, "0.5").build());
        ((android.view.ViewGroup) page(viewer).getView()).addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Both sides are EXACTLY 400, and the width stays 400 because no ancestor caps it.
        assertEquals(400, capped.getMeasuredWidth());
    }

    @Test
    public void captionsHideAndTheChoiceSurvivesRecreation() throws Exception {
        ActivityController<Gallery42607_Content> controller = openViewer(0);
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        // One second lets the hide animation finish before the caption is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(null, caption(controller.get()));
        // Recreating the activity keeps the caption hidden.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, caption(controller.get()));
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A red square.", caption(controller.get()));

        // A hide still running when the panel is shown again without animation leaves it shown.
        SlidingPanel panel = page(controller.get()).getView().findViewById(R.id.caption_panel);
        // Starts an animated hide, then shows the panel at once without animation.
        panel.setPanelShown(false, true);
        Animation hide = panel.getAnimation();
        panel.setPanelShown(true, false);
        // Steps the animation by hand, to the current time and then past its end, because nothing
        // draws in the test.
        hide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        hide.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, new Transformation());
        assertEquals("A red square.", caption(controller.get()));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOpensTheChooserWithItsMediaEntry() throws Exception {
        Gallery42607 grid = Robolectric.buildActivity(Gallery42607.class).setup().get();
        // The grid menu entry in group 1 copies photo1.jpg to a file in the public pictures
        // folder.
        gridMenu(grid, 0, 1);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hanuman Ji Bhajan/wallpaper.jpg");
        assertArrayEquals(asset("photo1.jpg"), Files.readAllBytes(copy.toPath()));
        ContentResolver resolver = app.getContentResolver();
        // The media store insert records the copy's absolute path in _data.
        assertEquals(copy.getAbsolutePath(), shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsString("_data"));
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Drops the trailing numeric id to check that the data is an entry of the external images
        // table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), attach.getData().toString().replaceAll("/\\d+$", ""));

        // A photo already in the media store is found, not inserted again.
        shadowOf(resolver).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public int getInt(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });
        Gallery42607_Content viewer = openViewer(0).get();
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        attach = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The existing entry with id 7 is used and nothing new is inserted.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), attach.getData());
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
        // The second copy is written as wallpaper1.jpg next to the first rather than over it.
        assertTrue(new File(copy.getParentFile(), "wallpaper1.jpg").exists());
    }

    @Test
    public void withoutAnAppForThePictureTheWallpaperIsSetDirectly() throws Exception {
        // Makes starting an activity that nothing resolves fail, which sends the wallpaper action
        // down its direct path.
        shadowOf(app).checkActivities(true);
        Gallery42607_Content viewer = openViewer(2).get();
        ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
        page(viewer).getView().findViewById(R.id.photo).createContextMenu(menu);
        AudioPlaybackTest.pick(menu, 1, viewer);
        // The bitmap went to the system wallpaper slot.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The toast appears only after the wallpaper-changed broadcast has been delivered.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersThePhotoThroughTheAssetProvider() throws Exception {
        Gallery42607 grid = Robolectric.buildActivity(Gallery42607.class).setup().get();
        // The grid menu entry in group 3 shares the photo through a chooser.
        gridMenu(grid, 1, 3);
        Intent send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is the provider's authority followed by the asset path.
        assertEquals("content://com.mivorio.dev385961.app374169.provider.FileAssetProvider/" + FOLDER + "photo2.jpg", photo.toString());
        InputStream in = app.getContentResolver().openInputStream(photo);
        // Reads as many bytes as the asset has, to compare the provider's stream with it.
        byte[] bytes = new byte[asset("photo2.jpg").length];
        in.read(bytes);
        in.close();
        assertArrayEquals(asset("photo2.jpg"), bytes);
        // What the share intent calls image/jpeg is a JPEG file.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(bytes, 3));

        Gallery42607_Content viewer = openViewer(2).get();
        shadowOf(viewer).clickMenuItem(R.id.share);
        send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The viewer's share sends the photo of its current page, here photo3.jpg.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("photo3.jpg"));
    }

    @Test
    public void theAssetProviderDescribesAssetsAndRefusesMissingOnes() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri photo = Uri.parse("content://com.mivorio.dev385961.app374169.provider.FileAssetProvider/" + FOLDER + "photo3.jpg");
        Cursor cursor = resolver.query(photo, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The display name is the asset's file name, and the size is its length in bytes.
        assertEquals("photo3.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(asset("photo3.jpg").length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        // The type is image/jpeg for this .jpg asset.
        assertEquals("image/jpeg", resolver.getType(photo));

        Uri missing = Uri.parse("content://com.mivorio.dev385961.app374169.provider.FileAssetProvider/none.png");
        // For a missing asset the query's cursor has no SIZE column.
        assertEquals(-1, resolver.query(missing, null, null, null, null).getColumnIndex(OpenableColumns.SIZE));
        try {
            resolver.openInputStream(missing);
            throw new AssertionError("opened a missing asset");
        } catch (FileNotFoundException e) {
            // Opening a missing asset throws FileNotFoundException naming the URI.
            assertEquals("Unable to open file " + missing, e.getMessage());
        }
    }

    @Test
    public void glideDecodesWithFullColourFromTheManifestModule() {
        // ManifestParser reads the GlideModule entries declared in the manifest; the first must be
        // GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // The builder's decode format is private, so it is read through reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
