/*
 * Adds no behaviour to VideoPlayer; both constructors only pass the context and, for layout
 * inflation, the XML attributes on to it.
 */
package com.calvevex.videofacechanger.videoView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player the layouts use (id videoplayer).
 */
public class VideoPlayerStandard extends VideoPlayer {

    public VideoPlayerStandard(Context context) {
        super(context);
    }

    public VideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
