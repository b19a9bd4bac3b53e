package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvevex.videofacechanger.activities.FaceLibActivity;
import com.calvevex.videofacechanger.activities.VideoListingActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The face library. */
@RunWith(RobolectricTestRunner.class)
public class FaceLibTest {

    @Before
    public void phone() {
        Phone.setUp();
    }

    private static View cell(RecyclerView grid, int position) {
        // Measures and lays the grid out at a fixed 720 by 1280 so that view holders are bound
        // before one is looked up by adapter position; the lookup returns null for a position that
        // has no bound holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsDeletesAndChoosesFaces() throws Exception {
        Phone.face("IMG-1.jpeg", Color.RED);
        Phone.face("IMG-2.jpeg", Color.BLUE);
        Activity library = Robolectric.buildActivity(FaceLibActivity.class).setup().get();
        RecyclerView grid = library.findViewById(R.id.download_recycler);
        // The count comes from the adapter rather than from laid-out children, so it does not
        // depend on how many cells fit on screen.
        assertEquals(2, grid.getAdapter().getItemCount());

        File folder = new File(AppUtils.getFaceLibDir(library));
        cell(grid, 0).findViewById(R.id.tv_delete).performClick();
        // Idles the main looper so that any work the delete posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, folder.listFiles().length);
        assertEquals(1, grid.getAdapter().getItemCount());

        cell(grid, 0).findViewById(R.id.iv_face).performClick();
        Intent chosen = shadowOf(library).getNextStartedActivity();
        assertEquals(VideoListingActivity.class.getName(), chosen.getComponent().getClassName());
        // After the delete one file remains, and the chosen face must carry that file's path.
        assertEquals("file://" + folder.listFiles()[0].getAbsolutePath(), chosen.getStringExtra("image"));
    }

    @Test
    public void emptyLibraryAddsAFaceAndBackReturnsToTheList() throws Exception {
        // a face folder that can't be listed (a file stands in its place) is an empty library
        File folder = new File(AppUtils.getFaceLibDir(RuntimeEnvironment.getApplication()));
        // The folder is replaced by a plain file of the same name; File.listFiles gives null for
        // it, and the activity must show that as an empty library.
        folder.delete();
        folder.createNewFile();
        Activity unreadable = Robolectric.buildActivity(FaceLibActivity.class).setup().get();
        assertEquals(View.VISIBLE, unreadable.findViewById(R.id.empty_view).getVisibility());
        // The file is removed again so that mkdirs can recreate the real folder.
        folder.delete();

        folder.mkdirs();
        // IMAGE_PATH1 holds the value that back is expected to hand to VideoListingActivity.
        PrefManager.getInstance().putString("IMAGE_PATH1", "file:///sdcard/face.jpeg");
        Activity library = Robolectric.buildActivity(FaceLibActivity.class,
                new Intent().putExtra("videoList", true)).setup().get();
        assertEquals(View.VISIBLE, library.findViewById(R.id.empty_view).getVisibility());

        library.findViewById(R.id.ll_add_face).performClick();
        // Adding a face must open a chooser for a result rather than a direct gallery pick.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(library).getNextStartedActivityForResult().intent.getAction());

        library.onBackPressed();
        Intent back = shadowOf(library).getNextStartedActivity();
        assertEquals(VideoListingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("file:///sdcard/face.jpeg", back.getStringExtra("image"));
        assertTrue(library.isFinishing());
    }
}
