/*
 * Binds saved face image paths to a horizontal strip on the two-face screen. Each cell shows the
 * face through Glide. A tap calls TwoFaceActivity.setFaceImage with the file's Uri, and the
 * activity decides which slot receives it. The adapter holds the caller's list reference, not a
 * copy.
 */
package com.calvevex.videofacechanger.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.activities.TwoFaceActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Horizontal list of the saved faces on the two-face screen. Tapping one places it in the
 * selected slot.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private TwoFaceActivity activity;
    private ArrayList<String> paths;

    public FileAdapter(TwoFaceActivity activity, ArrayList<String> paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final String path = paths.get(position);
        // Glide loads straight from the File, so no Uri conversion is needed for display.
        Glide.with(activity).load(new File(path)).into(holder.faceView);

        holder.faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is turned into a file Uri here because the activity's setter takes a
                // Uri.
                activity.setFaceImage(Uri.fromFile(new File(path)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView faceView;

        public FileViewHolder(View itemView) {
            super(itemView);
            faceView = itemView.findViewById(R.id.iv_face);
        }
    }
}
