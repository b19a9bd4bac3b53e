/*
 * Binds saved face image paths to grid cells, each with the image and a delete control. A tap on
 * the image opens VideoListingActivity with the face as a file Uri string. A tap on delete hands
 * the row's position and path to the owning FaceLibActivity, which does the removal and list
 * update. The activity is typed as FaceLibActivity rather than Context because the delete callback
 * needs its deleteFace method.
 */
package com.calvevex.videofacechanger.adapters;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.activities.FaceLibActivity;
import com.calvevex.videofacechanger.activities.VideoListingActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the saved faces. Tapping a face opens the video list with it; the delete control asks
 * FaceLibActivity to remove the file.
 */
public class FaceListAdapter extends RecyclerView.Adapter<FaceListAdapter.FaceViewHolder> {
    private FaceLibActivity activity;
    private ArrayList<String> paths;

    public FaceListAdapter(FaceLibActivity activity, ArrayList<String> paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_face, parent, false);
        return new FaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FaceViewHolder holder, final int position) {
        // Captured as final for both listeners below, so each acts on the path bound to this row.
        final String path = paths.get(position);
        Glide.with(activity).load(new File(path)).into(holder.faceView);

        holder.faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VideoListingActivity.class);
                // The face travels as a file Uri string under "image", the same key and form
                // CropActivity uses when it goes on to the video list.
                intent.putExtra("image", Uri.fromFile(new File(path)).toString());
                activity.startActivity(intent);
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the index and the path captured when this row was bound are passed, so the
                // activity can drop the list entry and the file together.
                activity.deleteFace(position, path);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so removals by the activity take effect once it
        // notifies the adapter.
        return paths.size();
    }

    public class FaceViewHolder extends RecyclerView.ViewHolder {
        private ImageView faceView;
        private TextView deleteView;

        public FaceViewHolder(View itemView) {
            super(itemView);
            faceView = itemView.findViewById(R.id.iv_face);
            deleteView = itemView.findViewById(R.id.tv_delete);
        }
    }
}
