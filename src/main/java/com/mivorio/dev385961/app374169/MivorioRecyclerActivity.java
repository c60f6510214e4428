/*
 * Shows a cursor of video entries as rows in a vertical RecyclerView. setContentView inflates the
 * list layout and attaches one adapter that lives as long as the activity, and swapCursor hands
 * that adapter a new cursor and redraws every row. Each row reads the title, video_id and thumb
 * columns of its cursor position and loads the thumbnail with Glide. Its holder keeps the video
 * id, so a tap can open the watch page for that entry.
 */
package com.mivorio.dev385961.app374169;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A screen that lists the video entries of a cursor: each row shows the title, and the
 * thumbnail when the entry has one; a tap opens the video.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private final EntryAdapter adapter = new EntryAdapter();
    protected RecyclerView recyclerView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.recycler_main);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /** Lists the cursor's entries; null empties the list. */
    void swapCursor(Cursor cursor) {
        // The previous cursor is only dropped here, never closed; whoever passed it still owns it.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty, so no row is ever bound from a cursor that has been
            // closed.
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(LayoutConfig.getLayoutId(MivorioRecyclerActivity.this), parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks one of
            // the three columns.
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
            if (thumb != null && thumb.length() > 0) {
                holder.thumb.setVisibility(View.VISIBLE);
                Glide.with(MivorioRecyclerActivity.this).load(thumb).into(holder.thumb);
            } else {
                // Holders are recycled, so a load still pending from the row this view showed
                // before is cancelled; otherwise a late thumbnail could appear on a row that has
                // none.
                Glide.clear(holder.thumb);
                holder.thumb.setVisibility(View.GONE);
            }
        }
    }

    private final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ImageView thumb;
        /**
         * Set on every bind, so a tap opens the entry the row shows now, not the one it was
         * created for.
         */
        String videoId;

        EntryHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.entry_title);
            thumb = (ImageView) view.findViewById(R.id.entry_thumb);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // ACTION_VIEW on the watch address lets any app that handles such links open the
            // video; the id is appended as it stands.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }
    }
}
