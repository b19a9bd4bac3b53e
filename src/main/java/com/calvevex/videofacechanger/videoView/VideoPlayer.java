/*
 * Frame layout that stacks a VideoView, a thumbnail image and a centred Play label. setUp loads a
 * source and shows the thumbnail and label. Tapping Play releases any other current player, starts
 * this one and hides both overlays; completion shows them again. The static currentPlayer lets
 * play and releaseAllVideos reach the one playing instance. stopped records that stopPlayback has
 * freed the source, so the next play sets it again.
 */
package com.calvevex.videofacechanger.videoView;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/**
 * A video view with a thumbnail and a "Play" control over it. Only one player plays at a time;
 * releaseAllVideos stops it.
 */
public class VideoPlayer extends FrameLayout {
    /**
     * Shared across all instances. It holds the last player started and is cleared when that
     * player is released.
     */
    private static VideoPlayer currentPlayer;

    /**
     * Public so callers can load the thumbnail picture into it themselves.
     */
    public ImageView thumbImageView;
    private VideoView videoView;
    private TextView playView;
    private Uri videoUri;
    /**
     * True after release until the source is set again in setUp or play.
     */
    private boolean stopped;

    public VideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 12 dp converted to pixels for the screen's density. For example, at density 2.0 this
        // gives 24 px, so the label gets 48 px sides and 24 px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        playView = new TextView(context);
        playView.setText("Play");
        playView.setTextColor(Color.WHITE);
        playView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // ARGB colour with alpha 0x99 (about 60%), a translucent black behind the white text.
        playView.setBackgroundColor(0x99000000);
        playView.setPadding(padding * 2, padding, padding * 2, padding);
        // Hidden until setUp gives the player a video.
        playView.setVisibility(GONE);
        addView(playView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        playView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showControls();
            }
        });
    }

    /**
     * url is a "file:" or "content:" Uri string, or a plain file path. screen is not used.
     */
    public void setUp(String url, int screen) {
        if (url.startsWith("file:") || url.startsWith("content:")) {
            videoUri = Uri.parse(url);
        } else {
            videoUri = Uri.fromFile(new File(url));
        }
        videoView.setVideoURI(videoUri);
        stopped = false;
        // Setting a new source resets the stopped state, and the overlays are shown until the user
        // taps Play.
        showControls();
    }

    private void play() {
        // Stopping the other player first keeps at most one instance playing at a time.
        if (currentPlayer != null && currentPlayer != this) {
            currentPlayer.release();
        }
        currentPlayer = this;
        // stopPlayback frees the media player, so the source is set again before playing.
        if (stopped) {
            videoView.setVideoURI(videoUri);
            stopped = false;
        }
        // The overlays are hidden after start so the video shows through.
        videoView.start();
        thumbImageView.setVisibility(GONE);
        playView.setVisibility(GONE);
    }

    private void showControls() {
        thumbImageView.setVisibility(VISIBLE);
        playView.setVisibility(VISIBLE);
    }

    public void release() {
        videoView.stopPlayback();
        stopped = true;
        // A player that was never set up keeps its Play label hidden even after release.
        if (videoUri != null) {
            showControls();
        }
        // Cleared only when this is the current player, so releasing an idle player leaves the
        // playing one tracked.
        if (currentPlayer == this) {
            currentPlayer = null;
        }
    }

    /**
     * Does nothing when no player has been started or the current one was already released.
     */
    public static void releaseAllVideos() {
        if (currentPlayer != null) {
            currentPlayer.release();
        }
    }
}
