/*
 * Shows a grid of photos bundled as app assets and lets the user open one in a detail screen, set
 * it as wallpaper, or share it from a long-press menu. PhotoAdapter reads the asset names from a
 * string array and loads thumbnails through a shared cache. Its view holders pass taps to
 * onItemClick and build a context menu whose group id picks the action (1 wallpaper, 3 share) and
 * whose item id is the adapter position. Setting a wallpaper needs write-storage permission, so
 * the position is kept in pendingItemId until onRequestPermissionsResult calls setAsImage.
 * setAsImage copies the asset to the public Pictures folder, finds or adds its media store row,
 * and offers an attach-data chooser, writing through WallpaperManager on old API levels or when no
 * app handles it. A receiver registered in onCreate and removed in onDestroy shows a toast when a
 * wallpaper change started here completes.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery42607 extends MivorioActivity implements ItemClickListener {

    /**
     * Static flag that shows or hides the share menu entry; together with canSaveImages it also
     * decides whether cells get a long-press menu at all.
     */
    private static boolean canShare = true;
    /**
     * Evaluated once, when the class is loaded. It shows or hides the wallpaper menu entry and
     * makes setAsImage return at once when false.
     */
    private static boolean canSaveImages = !FeatureChecker.isSavingRestricted();

    /**
     * Used only by isParentReachable to test the current theme.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

    /**
     * -1 means the colour has not been resolved yet; onCreate fills it from the theme.
     */
    int themeColor = -1;
	private int lastIndex = -1;

	/**
	 * Set just before this screen writes the wallpaper and cleared by the receiver or on failure,
	 * so the success toast appears only for changes made here and not for changes made by other
	 * apps.
	 */
	private boolean wallpaperPending = false;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	/**
	 * Registered for ACTION_WALLPAPER_CHANGED in onCreate; the broadcast arrives after the system
	 * has applied a new wallpaper.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
		        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Cleared so that a later wallpaper change made elsewhere does not show the toast
				// again.
				wallpaperPending = false;
			}
		}
	}
	
    /**
     * Copies the asset at position into the public Pictures folder and returns its file URI. It
     * returns null when the position has no photo.
     */
    private Uri saveToGallery(int position, boolean asWallpaper) {

    	// Get source file
    	String photoPath = getPhotoPath(position);
    	Uri source = null;
    	
    	if (photoPath != "") {
        	// The asset path is parsed only so that its last segment can serve as the file name.
        	source = Uri.parse(photoPath);
    	} else {
        	return null; // No photo at this position
    	}

    	if (source != null) {
        	// Determine destination
	    	String sourceName = source.getLastPathSegment();
        	String path;
        	String filename;
        	String ext = sourceName.substring(sourceName.lastIndexOf("."));
        	// For a wallpaper the base name is fixed and only the source extension is kept. For
        	// example, an asset ending in sunset.png is saved as wallpaper.png, or as
        	// wallpaper1.png if that name is taken.
        	if (asWallpaper) {
        		filename = "wallpaper";
        		if (sourceName == null || "".equals(sourceName)) {
        			ext = ".jpg";
        		} else {
        			ext = sourceName.substring(sourceName.lastIndexOf("."));
        		}
        	} else {
	        	filename = "image";
	        	if (sourceName == null || "".equals(sourceName)) {
	        		ext = ".jpg";
	        	} else { 
	        		filename = sourceName;
	        		ext = sourceName.substring(sourceName.lastIndexOf("."));
	        	}
        	}

        	File destDir;
        	// FROYO (API 8) added the lookup of the public Pictures directory; older versions
        	// build the same location by hand under the external storage root.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        		destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hanuman Ji Bhajan");
        	} else {
        		destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hanuman Ji Bhajan");
        	}
            // mkdirs also creates any missing parent folders.
            if (!destDir.exists()) {
            	destDir.mkdirs();
            }

            path = destDir.getAbsolutePath();
            if (path != null) {
	            path = uniqueFileUri(path, filename, ext);
	        }

    	    Uri dest = null; 
	        if (path != null) {
	        	dest = Uri.parse(path); 
	        }

	        File destFile = null;
	        if (dest != null) {
	        	destFile = new File(dest.getPath());
	        }
	        
	        if (destFile != null) {
    	    	try {
					AssetManager assets = getResources().getAssets();
					// openFd opens only assets stored uncompressed in the APK. A compressed asset
					// throws an IOException here, which is handled like a failed copy.
					AssetFileDescriptor assetFd = assets.openFd(photoPath);
					copyAsset(assetFd, destFile);
					// Asks the media scanner to index the new file so it can show up in gallery
					// apps and in the media store lookup in setAsImage.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dest));
					return dest;

				} catch (IOException e) {
					e.printStackTrace();
					// A partial copy is not left to be registered as the photo.
					destFile.delete();
				}
	        }
	        // After a failed copy the URI is still returned but the file has been deleted;
	        // setAsImage checks that the file exists before adding a media store row for it.
	        return dest;
    	}
    	return null;
    }
    
	private static String uniqueFileUri( String dir, String filename, String ext ) {
		String candidate = filename + ext;
		File file = new File(dir, candidate);
		int i = 0;
		while ( file.exists() ) {
			i++;
			candidate = filename + Integer.toString(i) + ext;
			file = new File(dir, candidate);
		}
		return "file://" + dir + File.separator + candidate;
	}

	/**
	 * Streams the asset into output in 8 KB chunks, replacing any existing file content.
	 * Exceptions are logged and rethrown so that saveToGallery can delete the partial file, and
	 * both streams are closed in finally whether the copy succeeds or fails.
	 */
	private static void copyAsset( final AssetFileDescriptor input, File output) throws IOException {
		InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new BufferedInputStream( input.createInputStream() );
	        os = new BufferedOutputStream( new FileOutputStream( output ));
	        byte[] buffer = new byte[ 8192 ];

	        int length;
	        // read returns -1 at end of stream. Only the bytes actually read are written, so a
	        // short final chunk is copied without stale buffer content.
	        while (( length = is.read(buffer)) != -1 ) {
	           os.write(buffer, 0, length );
	        }
	    } catch ( IOException e ) {
	        e.printStackTrace();
	        throw e;
	    } finally {
	        try {
	        	if (is != null) {
	                is.close();
	            }
	            if (os != null) {
	                os.close();
	            }
	        } catch ( IOException e ) {
	            e.printStackTrace();
	            throw e;
	        }
	    }
	}

	/**
	 * Returns an asset-relative path, or an empty string when the entry is empty. position must be a
	 * valid index into photo_files.
	 */
	private String getPhotoPath( int position) {
		// The array is read from resources on every call, and the caller's position indexes it
		// directly.
		String [] files = getResources().getStringArray(R.array.Gallery42607_photo_files);
		String path = "";
		String fullPath = "";
		// An empty entry returns the empty path, which callers treat as no photo. An entry a.jpg
		// becomes Gallery42607/gallery_374169_385961_42607/a.jpg, relative to the asset root.
		if (!"".equals(files[position])) {
			path = files[position];
	        fullPath = "Gallery42607/" + "gallery_374169_385961_42607" + "/" + path;
		}
		return fullPath;
	}
	
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PHOTO_WALLPAPER_REQUEST_CODE = 2;
    
    /**
     * Below API 9, when attach is not supported, writes the asset straight to WallpaperManager.
     * Otherwise it copies the asset to Pictures, gets a media store content URI for the copy and
     * offers an ACTION_ATTACH_DATA chooser. If no app handles that, it shows the fallback dialog
     * when one exists, or else writes the wallpaper directly.
     */
    private void setAsImage(int position) {
    	String path;
    	
    	if (!canSaveImages) return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !IntentFallback.isAttachSupported()) {
			// Set the image directly as wallpaper on API < 9
			path = getPhotoPath( position);
	    	if (path != "") { 
	    		try {
					InputStream is = getResources().getAssets().open(path);
					// Set before setStream so that the wallpaper-changed broadcast that follows
					// shows the success toast.
					wallpaperPending = true;
					try {
						WallpaperManager.getInstance(Gallery42607.this).setStream(is);
					} finally {
						is.close();
					}
					getActivityTitleForAnalytics();
					Analytics.logEvent("Photo", "Set as wallpaper", path);
					Analytics.logSecondaryEvent("Photo", "Set as wallpaper", null);
				} catch (IOException e) {
					// Reset so that a later, unrelated wallpaper change does not show the success
					// toast.
					wallpaperPending = false;
					Toast.makeText(Gallery42607.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
	    	}
	    	return;
		}
		
		// Go through intermediate copy of image.
		if (!canSaveImages) return;
		Uri src = null;
		String path2;
    	path2 = getPhotoPath( position);
    	if (path2 != "") { 

			// canSaveImages is true past the check above, so the copy is always named as a
			// wallpaper.
			Uri dest = saveToGallery(position, canSaveImages);
			File destFile = new File(dest.getPath());
			String filePath = destFile.getAbsolutePath();

			// Looks for a media store row whose DATA column equals the copied file's path, for
			// example one the scanner has already made, and takes only its _ID.
			String [] filter = new String [] { MediaStore.Images.ImageColumns._ID };
			String filterSql = MediaStore.Images.ImageColumns.DATA + "=? ";
			String [] filterArgs = new String [] { filePath };
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filter, filterSql, filterArgs, null);
			if (cursor != null && cursor.moveToFirst()) { 
				 int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)); 
				 // The content URI is the images collection URI with the row id appended.
				 Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)); 
				 src = uri;
			} else {
				// When no row exists yet, a row is added pointing at the file, but only if the
				// copy left a file behind.
				if (destFile.exists()) {
			        ContentValues values = new ContentValues(); 
			        values.put(MediaStore.MediaColumns.DATA, filePath); 
			        src = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
			} 
			if (cursor != null) {
				cursor.close();
			}

			if (src != null) {
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA); 
				intent.setDataAndType(src, "image/*"); 
				intent.putExtra("mimeType", "image/*"); 
				// Grants the chosen app, such as a wallpaper picker, access to the content URI for
				// this request.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Photo", "Set picture as", path2);
				Analytics.logSecondaryEvent("Photo", "Set picture as", null);
				try {
					startActivity(chooser); 
				} catch (ActivityNotFoundException e) {
					// Reached when no app handles ATTACH_DATA.
					if (IntentFallback.hasFallbackDialog()) {
						IntentFallback.showFallbackDialog(Gallery42607.this);
					} else {
			    		try {
			    			// Fall back to setting the image directly as wallpaper
			    			if (path2 != "") {
					    		try {
									InputStream is = getResources().getAssets().open(path2);
									wallpaperPending = true;
									try {
										WallpaperManager.getInstance(Gallery42607.this).setStream(is);
									} finally {
										is.close();
									}
									getActivityTitleForAnalytics();
									Analytics.logEvent("Photo", "Set as wallpaper", path2);
									Analytics.logSecondaryEvent("Photo", "Set as wallpaper", null);
								} catch (IOException e2) {
									wallpaperPending = false;
									Toast.makeText(Gallery42607.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
			    			}
						} catch (NullPointerException e1) {
						}
					}
				}
			}
    	}
	}

    /**
     * Supplies one square thumbnail cell for each entry of photo_index_files. As a static nested
     * class it reaches the activity only through the listener it is given.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private ThumbnailCache thumbnailCache = null;
        private final LayoutInflater inflater;
        /**
         * Positions in this array are the ones passed to onItemClick and the context menu, where
         * getPhotoPath looks them up in photo_files.
         */
        int photoArrayRes = R.array.Gallery42607_photo_index_files;
        Resources resources;
		String[] photoFiles;
        private ItemClickListener listener;
        private int thumbnailSize;

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener listener){
            inflater = LayoutInflater.from(context);
            thumbnailCache = ThumbnailCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayRes);
            this.thumbnailSize = thumbnailSize;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            PhotoViewHolder itemHolder = (PhotoViewHolder) holder;
            if (itemHolder != null && itemHolder.thumbnail != null) {
                // The same path serves as the cache key and as the view tag.
                String path = "Gallery42607" + "/" + "gallery_374169_385961_42607" + "/" + photoFiles[pos];
                ThumbnailTask task = new ThumbnailTask(itemHolder.thumbnail, path);
                // If getDrawable returns a drawable, it is shown at once and the tag is cleared.
                // Otherwise the tag stays set to the path and the task is left with the cache.
                itemHolder.thumbnail.setTag(path);
                BitmapDrawable b = thumbnailCache.getDrawable(path, task);
                if (b != null) {
                    itemHolder.thumbnail.setImageDrawable(b);
                    itemHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(v, thumbnailSize, listener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private ItemClickListener listener;

            public PhotoViewHolder(View v, int thumbSize, ItemClickListener listener){
                super(v);
                this.listener = listener;
                v.setOnClickListener(this);
                // With both actions disabled, cells have no long-press menu.
                if (canSaveImages||canShare) {
                    v.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces every thumbnail to a thumbSize square, whatever size the layout file
                    // gives it.
                    LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    thumbnail.setLayoutParams(thumbParams);
                }
            }

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while the layout changes; that
                    // value is passed on unchanged.
                    int pos = getAdapterPosition();
                    listener.onItemClick(pos);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id and the group id selects the action;
                // onContextItemSelected reads both back.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSaveImages) {
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }

        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            // Loads the detail activity by name, so a missing class makes a tap do nothing instead
            // of failing.
            Class c = Class.forName("com.mivorio.dev385961.app374169" + 
                    ".Gallery42607_Content");
            Intent goToIntent = new Intent(this, c);
            // CLEAR_TOP returns to an existing detail screen in the task, closing screens above
            // it, instead of stacking another copy.
            goToIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToIntent.putExtra("index_position", position);
            Navigator.navigate(this, goToIntent);
        } catch (ClassNotFoundException e) {}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery42607_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the material theme.
        return activityHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean used = false;
        // The item id carries the adapter position set in onCreateContextMenu; -1 is the
        // NO_POSITION case.
        int position = item.getItemId();
        if (position == -1) {
            // Items without an id are left to the default handling
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 2 is marked as handled but does nothing.
            case 2: {
                used = true;
                break;
            }
            case 1:
                used = true;
                if (!canSaveImages) return used;
                // The request code and position are kept so that the permission callback, or the
                // dialog's OK button, can carry on with the same photo.
                permissionRequestCode = PHOTO_WALLPAPER_REQUEST_CODE;
                pendingItemId = position;
                if (ContextCompat.checkSelfPermission(Gallery42607.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery42607.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        // Rationale path: the dialog is shown first, and only its OK button
                        // requests the permission; Cancel closes it and nothing is saved.
                        String permissionMessage = getString(R.string.file_save_permission_request);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Gallery42607.this);
                        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both buttons share this listener, and it acts only on
                                // BUTTON_POSITIVE.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Gallery42607.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        };
                        AlertDialog dialog = builder
                                .setMessage(permissionMessage)
                                .setPositiveButton(android.R.string.ok, positiveClick)
                                .setNegativeButton(android.R.string.cancel, positiveClick)
                                .create();
                        dialog.show();
                        used = true;
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Gallery42607.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PHOTO_WALLPAPER_REQUEST_CODE);
                        // PHOTO_WALLPAPER_REQUEST_CODE is an
                        // app-defined int constant. The callback method gets the
                        // result of the request.
                        used = true;
                    }
                } else {
                    // Permission is already granted, so go straight to the copy and the chooser.
                    setAsImage(position);
                    used = true;
                }
                break;

            case 3:
                used = true; // Share this image
                if (!canShare) return used;
                Intent intent = null;
                Uri shareContent = null;

                if (canShare) {
                // Get intent (if any) with stream URI to image
                intent = new Intent(Intent.ACTION_SEND);
                // The type is declared as JPEG whatever the asset's extension.
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // Share uses a content URI made of the provider authority followed by the
                    // asset path, so, unlike wallpaper, it copies no file and asks for no storage
                    // permission.
                    shareContent = Uri.parse(
                            "content://com.mivorio.dev385961.app374169.provider.FileAssetProvider/"
                                    + photoPath);
                    intent.putExtra(Intent.EXTRA_STREAM, shareContent);
                    intent = Intent.createChooser(intent, getString(R.string.share_using));
                } else {
                    intent = null;
                }

                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
        }

        // Groups other than 1, 2 and 3 fall through to the base class.
        if (!used) {
            used = super.onContextItemSelected(item);
        }
        return used;
    }

    /**
     * The rationale dialog's OK button reads this request code; it is set before the dialog can be
     * shown.
     */
    int permissionRequestCode;
    private int pendingItemId;

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Only the wallpaper request is handled here. When it is granted, it carries on with the
        // stored position; when denied, nothing happens.
        if (requestCode == PHOTO_WALLPAPER_REQUEST_CODE ) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsImage(pendingItemId);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Get notifications of wallpaper change
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, filter);
		
		if (this.themeColor == -1) {
		    this.themeColor = ThemeResolver.getThemeColor(this);
		}
		setToolbarTitle(R.string.Gallery42607_activity_title);        

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            WindowManager wm  = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The side starts at a third of the smaller screen dimension. The column count is the
            // width divided by it, rounded up, and the side is then shrunk so the columns fill the
            // width exactly. A 1920x1080 screen gives side 360, 1920/360 = 5.33, so 6 columns of
            // 320; a 1080x1920 screen gives 3 columns of 360.
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            spanCount = display.getWidth() / thumbnailSize;
            if (spanCount < (double) display.getWidth() / thumbnailSize) {
                spanCount++;
            }
            thumbnailSize = display.getWidth() / spanCount;
            recyclerView.setHasFixedSize(true);
            // layoutMode is assigned only in its declaration, so the grid branch is the one taken.
            switch (layoutMode) {
                case LINEAR: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case GRID: {
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                }
                default: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutMode == GRID) {
                // Spacing is given to GridSpacingDecoration and applies only in grid mode.
                float spacing = 4.0F;
                GridSpacingDecoration itemDecoration = new GridSpacingDecoration(this, spacing);
                recyclerView.addItemDecoration(itemDecoration);
            }
            recyclerView.setAdapter(adapter);
        }

        // Fills the content ad container; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so that it does not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	protected void setContentView() {
		// The layout must contain the recycler and contentAdLayout views that onCreate looks up;
		// if the recycler is missing, onCreate skips the grid.
		setContentView(R.layout.photo_index_main);
	}

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * LINEAR gives a single-column list and GRID a grid of spanCount columns.
     */
    private int layoutMode = GRID;
    private static final int LINEAR  = 0;
    private static final int GRID    = 1;
    /**
     * Computed in onCreate from the display width, together with thumbnailSize.
     */
    private int spanCount = 0;

    private int thumbnailSize = 0;

}
