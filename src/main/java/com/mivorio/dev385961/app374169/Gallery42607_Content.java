/*
 * Shows a swipeable pager of bundled photo assets. Each page is a PhotoViewerFragment built from
 * three parallel string arrays (files, titles, captions) indexed by page position. One
 * captionState flag is restored from the saved bundle and toggled from the options menu. It is
 * pushed to the visible and incoming fragments as pages scroll, and to every live cached fragment
 * on toggle. Share sends a chooser with a content URI for the asset. Set-as-wallpaper first passes
 * a WRITE_EXTERNAL_STORAGE check, then either streams the asset to WallpaperManager or copies it
 * to the public Pictures folder, registers it with MediaStore and offers an ATTACH_DATA chooser.
 */
package com.mivorio.dev385961.app374169;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery42607_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static and shared by all instances; in the code shown it is read only by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private int permissionRequestCode;
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once per instance at construction. It gates the wallpaper menu item, the wallpaper
     * context item and both branches of setPhotoAs.
     */
    private boolean canSetWallpaper = !FeatureChecker.isSavingRestricted();
    private boolean canShare = true;
    /**
     * Serves as the starting caption state and decides whether the captions menu item survives
     * onCreateOptionsMenu.
     */
    private boolean captionsByDefault = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set true just before WallpaperManager.setStream and reset on IOException. The receiver
     * clears it after toasting, so the toast appears only for a change this screen started.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initialisation copies captionsByDefault; onCreate and onRestoreInstanceState then
     * overwrite it from the "CaptionState" key, defaulting to true.
     */
    private boolean captionState = captionsByDefault;
    /**
     * Stays null until onCreate. getItem hands it to every new fragment, which is why onCreate
     * assigns it before the adapter is attached.
     */
    private ThumbnailCache thumbnailCache = null;

    /** Shows a confirmation once the wallpaper set by this screen has actually changed. */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // WALLPAPER_CHANGED arrives for any wallpaper change, so the flag decides whether this
            // change is reported.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Creates page fragments on demand. It also keeps a weak reference per position to each
     * fragment it hands out, so the activity can reach live fragments without keeping destroyed
     * ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. Entries are never removed, only cleared, so a present key whose
         * get() returns null means no live fragment.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        @Override
        public final int getCount() {
            // Page count follows the files array alone; titles and captions must be at least as
            // long, since getItem indexes all three with the same position.
            return getResources().getStringArray(R.array.Gallery42607_photo_files).length;
        }

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(int i) {
            Resources resources = Gallery42607_Content.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery42607_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery42607_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery42607_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The path prefix must match the one in getPhotoPath, or sharing and wallpaper
                    // would point at a different asset than the one displayed. The current
                    // captionState is passed so a freshly built page starts in the present caption
                    // mode.
                    return PhotoViewerFragment.newInstance("Gallery42607/gallery_374169_385961_42607/" + files[i],
                            titles[i], captions[i], captionState, thumbnailCache);
                }
            }
            // Reached only when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            // The superclass returns the fragment already added for this position or calls getItem
            // to build one. updateFragmentAt relies on this to fetch a page's fragment.
            Object item = super.instantiateItem(viewGroup, i);
            if (item != null) {
                // The cast holds because getItem only ever builds PhotoViewerFragment instances.
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = this.fragmentCache.get(i);
                if (weakReference != null) {
                    // Clears the previous reference for this position before replacing it, so no
                    // stale entry points at an older fragment.
                    weakReference.clear();
                }
                this.fragmentCache.put(i, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            super.destroyItem(viewGroup, i, obj);
            // The map keeps the position key, but the cleared reference now yields null for any
            // later lookup.
            WeakReference<Fragment> weakReference = this.fragmentCache.get(i);
            if (weakReference != null) {
                weakReference.clear();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery42607_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        // Guards against the pager reporting no current page; in that case the menu item goes to
        // the superclass.
        if (currentItem != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
            // Group 2 is consumed and returns true with no action.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.canSetWallpaper) {
                        checkWritePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (this.canShare) {
                        Intent shareIntent = createShareIntent(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Strips resource items that do not apply: captions when they are off by default, and
        // wallpaper when the feature is disabled.
        if (menu != null) {
            if (!this.captionsByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.canShare) {
            // Share is added in code rather than taken from the menu resource, so it exists only
            // when canShare is true.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // Share stays in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Any item other than captions is dispatched here; captions falls through to the toggle
        // below.
        if (itemId != R.id.captions) {
            if (itemId == R.id.set_as_wallpaper) {
                checkWritePermission();
                return true;
            }
            if (itemId == R.id.share) {
                // Shares whichever page is showing at the moment the item is tapped.
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        }
        // The current page animates its caption change. The loop then updates every other live
        // fragment without animation, skipping the current page and positions with no live
        // fragment.
        this.captionState = !this.captionState;
        int currentItem = this.pager.getCurrentItem();
        updateFragmentAt(currentItem, this.captionState, true);
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            Fragment fragment = null;
            WeakReference<Fragment> reference = this.pagerAdapter.fragmentCache.get(i);
            if (reference != null) {
                fragment = reference.get();
            }
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
            if (!(i == currentItem || photoViewerFragment == null)) {
                photoViewerFragment.setCaptionVisible(this.captionState, false);
            }
        }
        return true;
    }

    @Override
    public final void onPageScrolled(int i, float offset, int offsetPixels) {
        // While scrolling, i is the page on the left and i + 1 the one coming in, and both get the
        // caption state. With 5 pages and i = 4, position 5 is rejected by the bounds check in
        // updateFragmentAt.
        updateFragmentAt(i, this.captionState, false);
        updateFragmentAt(i + 1, this.captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int i) {
        // Covers jumps that skip scroll callbacks, such as setCurrentItem without smooth
        // scrolling.
        updateFragmentAt(i, this.captionState, false);
    }

    /**
     * Maps a page position to its asset path by prefixing the files entry with the gallery folder.
     * It returns an empty string for an out-of-range position or a blank entry, and callers treat
     * that as "no photo".
     */
    private String getPhotoPath(int i) {
        String[] stringArray = getResources().getStringArray(R.array.Gallery42607_photo_files);
        if (i < 0 || i >= stringArray.length || "".equals(stringArray[i])) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Gallery42607/gallery_374169_385961_42607/");
        stringBuilder.append(stringArray[i]);
        return stringBuilder.toString();
    }

    /**
     * Builds an image/jpeg SEND intent whose stream extra is a content URI made of the
     * FileAssetProvider authority followed by the asset path. It returns a chooser, or null when
     * sharing is off or the position has no photo.
     */
    private Intent createShareIntent(int i) {
        if (this.canShare) {
            Intent intent = null;
            if (this.canShare) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(i);
                if (photoPath != "") {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("content://com.mivorio.dev385961.app374169.provider.FileAssetProvider/");
                    stringBuilder.append(photoPath);
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse(stringBuilder.toString()));
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    private void checkWritePermission() {
        // Stored so the rationale dialog's listener uses the same code that
        // onRequestPermissionsResult checks.
        this.permissionRequestCode = 2;
        // There are three outcomes. With the permission already granted, the wallpaper action runs
        // now. If a rationale is due, a dialog asks first. Otherwise the system prompt is shown
        // directly, and the grant result arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            setPhotoAs(this.pager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Only the positive button asks for the permission again
                    if (which != DialogInterface.BUTTON_POSITIVE) {
                        return;
                    }
                    ActivityCompat.requestPermissions(Gallery42607_Content.this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                }
            };
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
        } else {
            // Uses the literal 2, the same code the rationale path takes from
            // permissionRequestCode.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        }
    }

    /**
     * Takes one of two paths for the page at position i. The direct path streams the asset into
     * WallpaperManager. The chooser path copies the asset to shared storage and lets the user pick
     * an app through ATTACH_DATA.
     */
    private void setPhotoAs(int i) {
        if (this.canSetWallpaper) {
            // The direct path runs only below Gingerbread and only when IntentFallback reports no
            // attach support; every other case uses the chooser path below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !IntentFallback.isAttachSupported()) {
                String wallpaperPath = getPhotoPath(i);
                if (wallpaperPath != "") {
                    try {
                        // Set before the write so the flag is already true when the
                        // WALLPAPER_CHANGED broadcast arrives.
                        this.wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(wallpaperPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            stream.close();
                        }
                        // The returned title is discarded; only the analytics calls use the event
                        // data.
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Photo", "Set as wallpaper", wallpaperPath);
                        Analytics.logSecondaryEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // Returning here keeps the direct path from also running the chooser path.
                return;
            }
            if (this.canSetWallpaper) {
                String photoPath = getPhotoPath(i);
                if (photoPath != "") {
                    // Passing canSetWallpaper, which is true here, names the copy "wallpaper" plus
                    // the asset's extension.
                    Uri copy = copyToPictures(i, this.canSetWallpaper);
                    File file = new File(copy.getPath());
                    String absolutePath = file.getAbsolutePath();
                    Uri uri = null;
                    // Looks up an existing MediaStore row by file path so repeated copies reuse
                    // its id. A new row is inserted only when no row matches and the copied file
                    // exists.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    } else if (file.exists()) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_data", absolutePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    }
                    // Closed after both branches, since the cursor is still open whether or not a
                    // row was found.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (uri != null) {
                        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grants let the chosen app open the image URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent createChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // The new-task flag lets the chooser start as its own task.
                        createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Photo", "Set picture as", photoPath);
                        Analytics.logSecondaryEvent("Photo", "Set picture as", null);
                        try {
                            startActivity(createChooser);
                        } catch (ActivityNotFoundException e) {
                            // When no app can handle the chooser, IntentFallback's dialog is shown
                            // if it has one. Otherwise the asset is streamed straight into
                            // WallpaperManager, as on the direct path.
                            if (IntentFallback.hasFallbackDialog()) {
                                IntentFallback.showFallbackDialog(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            this.wallpaperPending = true;
                                            InputStream stream = getResources().getAssets().open(photoPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                            Analytics.logEvent("Photo", "Set as wallpaper", photoPath);
                                            Analytics.logSecondaryEvent("Photo", "Set as wallpaper", null);
                                        } catch (IOException e2) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e2) {
                                    // Falling back to the wallpaper manager is best effort only
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With asWallpaper true the copy is named "wallpaper" plus the original extension, else it
     * keeps the asset's file name; "dir/photo3.png" becomes "wallpaper.png", or "wallpaper1.png"
     * if that exists.
     */
    private Uri copyToPictures(int i, boolean asWallpaper) {
        File file = null;
        String photoPath = getPhotoPath(i);
        if (photoPath == "") {
            return null;
        }
        // Parsing the asset path as a URI lets getLastPathSegment return the file name after the
        // last slash.
        Uri source = Uri.parse(photoPath);
        if (source == null) {
            return null;
        }
        String lastPathSegment = source.getLastPathSegment();
        String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
        if (asWallpaper) {
            if (lastPathSegment == null || "".equals(lastPathSegment)) {
                lastPathSegment = "wallpaper";
                extension = ".jpg";
            } else {
                extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                lastPathSegment = "wallpaper";
            }
        } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
            lastPathSegment = "image";
            extension = ".jpg";
        }
        File directory;
        // Below Froyo the Pictures path is built by hand under the external storage root. Later
        // versions ask for the public Pictures directory. Both place the copy in the same fixed
        // subfolder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Environment.getExternalStorageDirectory());
            stringBuilder.append(File.separator);
            stringBuilder.append("Pictures");
            stringBuilder.append(File.separator);
            stringBuilder.append("Hanuman Ji Bhajan");
            directory = new File(stringBuilder.toString());
        } else {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hanuman Ji Bhajan");
        }
        // The subfolder is created on first use, including any missing parents.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String absolutePath = directory.getAbsolutePath();
        if (absolutePath != null) {
            // Picks the first free name in the folder, so earlier copies are never overwritten.
            absolutePath = uniqueFilePath(absolutePath, lastPathSegment, extension);
        }
        Uri uri;
        if (absolutePath != null) {
            uri = Uri.parse(absolutePath);
            if (uri != null) {
                file = new File(uri.getPath());
            }
        } else {
            uri = null;
        }
        if (file != null) {
            try {
                // AssetManager.openFd works only for assets stored uncompressed in the APK; a copy
                // failure is logged, its partial file deleted, and the URI is still returned.
                copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
                // Asks the media scanner to index the new file so gallery apps and MediaStore can
                // see it.
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
        return uri;
    }

    /** Returns a file URI in the directory whose name does not clash with an existing file. */
    private static String uniqueFilePath(String directory, String baseName, String extension) {
        // Tries the plain name first, then appends 1, 2 and so on. With wallpaper.jpg and
        // wallpaper1.jpg present, the result ends in wallpaper2.jpg.
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int counter = 0;
        while (file.exists()) {
            counter++;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copies an asset into a file through buffered streams in 8 KB chunks until read returns -1. A
     * failure is printed and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes input before output. Closing the buffered output flushes its remaining bytes,
            // so an error at that point is also printed and rethrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when ThemeChecker reports the "material"
        // theme for this activity.
        return themeChecker.matchesTheme(this, "material");
    }

    private void updateFragmentAt(int i, boolean captionVisible, boolean animate) {
        // Out-of-range positions are ignored, which lets onPageScrolled ask for i + 1 on the last
        // page.
        if (i >= 0 && i < this.pagerAdapter.getCount()) {
            // instantiateItem returns the fragment already attached at this position or creates
            // one, so the target page always exists before its caption is set.
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, i);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(captionVisible, animate);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected int getDetailOverridesResId() {
        // Turns the two unpinned detail styles into their pinned counterparts; any other style
        // passes through unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Uses the same key and default as onSaveInstanceState and onCreate.
            this.captionState = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            // Group id 1 marks the wallpaper item and group 3 the share item;
            // onContextItemSelected dispatches on these group ids.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the superclass. For code 2, a denial or empty result does
        // nothing, and a grant acts on the page current when the result arrives.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setPhotoAs(this.pager.getCurrentItem());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionState);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery42607_activity_title);
        // The saved "CaptionState" wins over the default when the activity is recreated.
        boolean showCaptions = this.captionsByDefault;
        if (bundle != null) {
            showCaptions = bundle.getBoolean("CaptionState", true);
        }
        this.captionState = showCaptions;
        // Both thumbnailCache and captionState are set before the adapter is attached, because
        // getItem reads them when the first pages are built.
        this.thumbnailCache = ThumbnailCache.getInstance(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp in pixels; at density 2.0 the margin is 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            // -1 means the extra is absent; a present index is applied without smooth scrolling.
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }
        // The same banner call is repeated in onDelayedAdLoad.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.UP);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.UP);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
