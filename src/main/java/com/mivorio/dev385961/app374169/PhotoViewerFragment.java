/*
 * Builds one photo page from its arguments: the asset path, title, caption and whether the caption
 * panel shows. The photo comes from a ThumbnailCache, either at once as a drawable or later
 * through the ThumbnailTask given the ImageView and path. setCaptionVisible writes the choice back
 * into the arguments, so a page whose view is rebuilt shows the latest choice, without animation.
 */
package com.mivorio.dev385961.app374169;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, and its title and caption in a panel that slides in
 * and out. A long press on the photo opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String PATH = "path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTION_VISIBLE = "captionVisible";

    private ThumbnailCache thumbnailCache;
    private SlidingPanel panel;

    static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                           boolean captionVisible, ThumbnailCache thumbnailCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        // The cache is kept in a field, not in the Bundle; after the fragment is recreated the
        // field is null and onCreateView falls back to ThumbnailCache.getInstance.
        fragment.thumbnailCache = thumbnailCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        Bundle args = getArguments();
        String path = args.getString(PATH);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        if (thumbnailCache == null) {
            thumbnailCache = ThumbnailCache.getInstance(getActivity());
        }
        // The path stays on the view as its tag while the photo is still missing; it is cleared
        // below once the cache returns a drawable at once.
        photo.setTag(path);
        android.graphics.drawable.BitmapDrawable drawable = thumbnailCache.getDrawable(path, new ThumbnailTask(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(CAPTION));
        panel = (SlidingPanel) view.findViewById(R.id.caption_panel);
        // The panel takes its initial state without animation, because the page is only being
        // built.
        panel.setPanelShown(args.getBoolean(CAPTION_VISIBLE), false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping the panel means a setCaptionVisible call made while no view exists only updates
        // the arguments.
        panel = null;
        super.onDestroyView();
    }

    /** Shows or hides the caption; a page not yet shown takes the choice when it is. */
    void setCaptionVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(CAPTION_VISIBLE, visible);
        if (panel != null) {
            panel.setPanelShown(visible, animate);
        }
    }
}
