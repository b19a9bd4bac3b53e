/*
 * Binds a list of video templates into recycler rows showing title, a view count, size and a
 * Glide-loaded thumbnail, and asks its listener for more items as scrolling nears the end. A row
 * tap picks the next screen from what exists on disk for that template. With no extracted folder
 * it goes to DownloadActivity; with edit_thumb.txt it goes to BasicImageActivity. Otherwise
 * face1.txt leads to TwoFaceActivity, and a folder with neither file leads to VideoCreateActivity.
 * Each route passes the template URL and the chosen face URI as extras. The loading flag and
 * footer flag are set and cleared by the owner through resetLoading, showFooter and hideFooter.
 */
package com.calvevex.videofacechanger.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.activities.BasicImageActivity;
import com.calvevex.videofacechanger.activities.DownloadActivity;
import com.calvevex.videofacechanger.activities.TwoFaceActivity;
import com.calvevex.videofacechanger.activities.VideoCreateActivity;
import com.calvevex.videofacechanger.listeners.CompletionListener;
import com.calvevex.videofacechanger.models.MediaItem;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.PrefManager;

import java.io.File;
import java.util.ArrayList;

public class ThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_THUMB = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Shared with the owner, which appends pages to this list and notifies the adapter.
     */
    public ArrayList<MediaItem> items;
    public int totalItemCount;
    public int lastVisibleItem;
    /**
     * Load-more fires when the last visible row is within this many positions of the end.
     */
    public int visibleThreshold = 5;
    public boolean loading;
    public CompletionListener loadMoreListener;
    private boolean footerVisible = false;
    private Context context;
    private Uri faceImageUri;

    public ThumbAdapter(Context context, RecyclerView recyclerView, ArrayList<MediaItem> mItems, Uri faceImage) {
        this.context = context;
        this.items = mItems;
        this.faceImageUri = faceImage;
        // The RecyclerView must already have a LinearLayoutManager, because the cast happens here
        // at construction.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // For example, with 20 items and row 15 last visible, 20 <= 15 + 5 fires the
                // callback. loading then stays true, blocking repeat calls, until the owner calls
                // resetLoading.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onComplete();
                    }
                    loading = true;
                }
            }
        });
    }

    private RecyclerView.ViewHolder createThumbViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_thumb_video, parent, false);
        return new ThumbViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The footer takes the last item's position instead of adding a row, so the count is
        // always the list size.
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Footer positions get no binding; only thumbnail rows are filled.
        final MediaItem item = items.get(position);
        switch (getItemViewType(position)) {
            case TYPE_THUMB:
                final ThumbViewHolder thumbHolder = (ThumbViewHolder) holder;
                thumbHolder.titleView.setText(item.getTitle());
                // Every row shows the same stored count. The string must parse as a long, because
                // Long.parseLong throws NumberFormatException on an empty or non-numeric value.
                String viewCount = PrefManager.getInstance().getString("PREF_VIDEO_VIEW_COUNT", "");
                thumbHolder.viewCountView.setText(AppUtils.formatCount(Long.parseLong(viewCount)));
                thumbHolder.sizeView.setText(context.getString(R.string.txt_video_size, item.getSize()));

                Glide.with(context)
                        .load(item.getThumb())
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>(200, 200) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                thumbHolder.thumbView.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                e.printStackTrace();
                            }
                        });
                // The template URL's last segment, such as "clip.zip", gives the extracted folder
                // name "clip" after ".zip" is removed.
                final String fileName = item.getUrl().substring(item.getUrl().lastIndexOf("/") + 1);
                Logger.d("title", "" + fileName);
                thumbHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filepath = AppUtils.getAppFolder(context) + File.separator + fileName.replace(".zip", "");
                        final File mFolder = new File(filepath);
                        // An existing folder means the template was downloaded and extracted;
                        // otherwise the download screen is opened.
                        if (mFolder.isDirectory()) {
                            Logger.d("isDirectory", "" + mFolder.getAbsolutePath());
                            String location = "";
                            location = AppUtils.getAppFolder(context) + File.separator + fileName.replace(".zip", "") + File.separator + "edit_thumb.txt";
                            if (!new File(location).exists()) {
                                location = AppUtils.getAppFolder(context) + File.separator + fileName.replace(".zip", "") + File.separator + "face1.txt";
                                if (new File(location).exists()) {
                                    Intent intent = new Intent(context, TwoFaceActivity.class);
                                    intent.putExtra("Folder_ZIP", item.getUrl());
                                    intent.putExtra("faceImage", faceImageUri.toString());
                                    context.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(context, VideoCreateActivity.class);
                                    intent.putExtra("folderName", item.getUrl());
                                    intent.putExtra("isDouble", false);
                                    intent.putExtra("faceImage", faceImageUri.toString());
                                    context.startActivity(intent);
                                }
                            } else {
                                Logger.d("location", "IN." + location);
                                // Clearing the stored image path makes BasicImageActivity capture
                                // a new composite rather than reuse one saved for another
                                // template.
                                PrefManager.getInstance().putString("IMAGE_PATH_FINAL", "");
                                Intent intent = new Intent(context, BasicImageActivity.class);
                                intent.putExtra("Folder_ZIP", item.getUrl());
                                intent.putExtra("faceImage", faceImageUri.toString());
                                context.startActivity(intent);
                            }
                        } else {
                            PrefManager.getInstance().putString("IMAGE_PATH_FINAL", "");
                            // DownloadActivity receives the face URI under "imagePath", not
                            // "faceImage" as the other screens do, along with the row position,
                            // thumbnail and video id.
                            Intent intent = new Intent(context, DownloadActivity.class);
                            intent.putExtra("position", position);
                            intent.putExtra("thumb", item.getThumb());
                            intent.putExtra("Folder_ZIP", item.getUrl());
                            intent.putExtra("imagePath", faceImageUri.toString());
                            intent.putExtra("videoID", item.getVideoId());
                            context.startActivity(intent);
                        }
                    }
                });
                break;
        }
    }

    public void setOnLoadMoreListener(CompletionListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // When the footer flag is set, the last position is shown as a progress bar instead of its
        // item.
        return position == items.size() - 1 && footerVisible ? TYPE_FOOTER : TYPE_THUMB;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_THUMB:
                holder = createThumbViewHolder(parent, inflater);
                break;
            case TYPE_FOOTER:
                View view = inflater.inflate(R.layout.progress_bar, parent, false);
                holder = new ProgressViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * The owner must call this once a requested page has arrived, or no further load-more
     * callbacks fire.
     */
    public void resetLoading() {
        loading = false;
    }

    /**
     * Only the view type is changed; the owner must notify the adapter for the last row to be
     * rebound as the footer.
     */
    public void showFooter() {
        footerVisible = true;
    }

    public void hideFooter() {
        footerVisible = false;
    }

    protected class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mainLayout;
        private TextView titleView, sizeView, viewCountView;
        private ImageView thumbView;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.ll_main_view);
            titleView = itemView.findViewById(R.id.tv_title);
            sizeView = itemView.findViewById(R.id.tv_size);
            viewCountView = itemView.findViewById(R.id.tv_view);

            thumbView = itemView.findViewById(R.id.iv_thumb);
        }
    }
}
