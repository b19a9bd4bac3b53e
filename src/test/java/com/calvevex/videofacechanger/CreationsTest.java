/*
 * Checks MyCreationActivity against the folder from AppUtils.getCreationsDir. One saved file
 * yields one grid cell, and its thumbnail opens ShowVideoActivity with the file's absolute path.
 * There the player starts that file, and the Facebook share shows a toast when that app is not
 * installed. An empty folder shows only the empty view.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.calvevex.videofacechanger.activities.MyCreationActivity;
import com.calvevex.videofacechanger.activities.ShowVideoActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The grid of saved videos, playing one and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class CreationsTest {

    @Test
    public void listsSavedVideosAndPlaysOne() throws Exception {
        // The file name is appended to getCreationsDir without a separator, so that value must
        // already end in one.
        File video = new File(AppUtils.getCreationsDir(RuntimeEnvironment.getApplication()) + "VID-1.mp4");
        // Only a few header bytes are written; nothing in the test needs the file to decode as a
        // video.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Activity creations = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertEquals(View.GONE, creations.findViewById(R.id.empty_view).getVisibility());
        RecyclerView grid = creations.findViewById(R.id.main_recycler);
        // getChildCount counts the cells that have been laid out, so 1 means exactly one file was
        // listed.
        assertEquals(1, grid.getChildCount());

        grid.getChildAt(0).findViewById(R.id.iv_thumb).performClick();
        Intent show = shadowOf(creations).getNextStartedActivity();
        assertEquals(ShowVideoActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), show.getStringExtra("videoLink"));

        Activity player = Robolectric.buildActivity(ShowVideoActivity.class, show).setup().get();
        ViewGroup videoPlayer = player.findViewById(R.id.videoplayer);
        // The player's first child is expected to be the VideoView and its third child the play
        // control; a change to VideoPlayer's layout breaks these indexes.
        VideoView videoView = (VideoView) videoPlayer.getChildAt(0);
        videoPlayer.getChildAt(2).performClick(); // VideoPlayer's "Play" control
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        // The video must play from a file Uri built from the absolute path passed as videoLink.
        assertEquals(Uri.fromFile(video).toString(), shadowOf(videoView).getVideoURIString());

        player.findViewById(R.id.ll_facebook).performClick();
        // No Facebook app is installed on Robolectric's device, so the share falls back to this
        // toast.
        assertEquals("Please Install facebook first in your device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSavedVideosShowsTheEmptyView() {
        Activity creations = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // No file is written in this test, so the grid must be hidden and the empty view shown.
        assertEquals(View.VISIBLE, creations.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, creations.findViewById(R.id.main_recycler).getVisibility());
    }
}
