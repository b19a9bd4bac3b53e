/*
 * Binds a list of saved video file paths to grid cells. Each cell loads a frame of its file
 * through Glide into the iv_thumb image. A tap starts ShowVideoActivity with that path as the
 * "videoLink" extra. The adapter keeps the caller's list reference rather than a copy, so rows the
 * caller adds show up once it notifies the adapter.
 */
package com.calvevex.videofacechanger.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.activities.ShowVideoActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the saved videos, each shown by a frame. Tapping one plays it in ShowVideoActivity.
 */
public class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.CreationViewHolder> {
    /**
     * Used both for Glide requests and for starting the player screen.
     */
    private Context context;
    private ArrayList<String> paths;

    public CreationAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_creation, parent, false);
        return new CreationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreationViewHolder holder, int position) {
        // The path is final so the click listener made at bind time opens this row's file; each
        // rebind of a reused holder replaces the listener.
        final String path = paths.get(position);
        // The file path goes to Glide as a file Uri; Glide decodes a still frame of the video for
        // the thumbnail.
        Glide.with(context).load(Uri.fromFile(new File(path))).into(holder.thumbView);

        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShowVideoActivity.class);
                intent.putExtra("videoLink", path);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty path list gives an empty grid and no binds.
        return paths.size();
    }

    public class CreationViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;

        public CreationViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_thumb);
        }
    }
}
