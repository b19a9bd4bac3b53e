/*
 * Checks where a tap on a template row in VideoListingActivity leads. With nothing unpacked, a row
 * opens DownloadActivity with the zip URL, the video id, the face path and a thumbnail URL derived
 * from the zip URL. mark then makes empty marker files under the app folder, and rows route by the
 * file their folder holds: edit_thumb.txt, face1.txt or sub.png. Each tap reads the next intent
 * the list started, so each route is asserted on its own.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvevex.videofacechanger.activities.BasicImageActivity;
import com.calvevex.videofacechanger.activities.DownloadActivity;
import com.calvevex.videofacechanger.activities.TwoFaceActivity;
import com.calvevex.videofacechanger.activities.VideoCreateActivity;
import com.calvevex.videofacechanger.activities.VideoListingActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A tapped template row goes to the download, or by its unpacked files to the screen it needs. */
@RunWith(RobolectricTestRunner.class)
public class ThumbRouteTest {

    private Activity list;

    /** Taps the row with this title; returns the screen it starts. */
    private Intent tap(String title) {
        RecyclerView rows = list.findViewById(R.id.main_fragment).findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Every row with a matching title is clicked, but only the first queued intent is
            // returned, so a title shown twice would leave a second intent behind.
            if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                row.findViewById(R.id.ll_main_view).performClick();
            }
        }
        return shadowOf(list).getNextStartedActivity();
    }

    private static void mark(String path) throws Exception {
        File file = new File(AppUtils.getAppFolder(RuntimeEnvironment.getApplication()), path);
        // Parent folders come first, because createNewFile fails when they are missing; the file
        // itself stays empty.
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    @Test
    public void routesEachRowByWhatIsDownloaded() throws Exception {
        Phone.signIn();
        String face = Phone.face("me.png", Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListingActivity.class).putExtra("image", face);
        list = Robolectric.buildActivity(VideoListingActivity.class, intent).setup().get();
        final RecyclerView rows = list.findViewById(R.id.main_fragment).findViewById(R.id.recycler_view);
        // Three children whose third row has a title means both pages are in and no footer row is
        // left, so every title tap() looks for is laid out.
        Phone.waitFor(() -> rows.getChildCount() == 3 && rows.getChildAt(2).findViewById(R.id.tv_title) != null);

        Intent download = tap("Party Time");
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(Phone.zipUrl("party"), download.getStringExtra("Folder_ZIP"));
        assertEquals("2", download.getStringExtra("videoID"));
        assertEquals(face, download.getStringExtra("imagePath"));
        // The thumb URL is the zip URL with /templates/party.zip replaced by /thumbs/party.jpg, on
        // the same server root.
        assertEquals(Phone.zipUrl("party").replace("/templates/party.zip", "/thumbs/party.jpg"), download.getStringExtra("thumb"));

        mark("beach/edit_thumb.txt");
        mark("duet/face1.txt");
        mark("party/sub.png");
        Intent edit = tap("Beach Walk");
        assertEquals(BasicImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Phone.zipUrl("beach"), edit.getStringExtra("Folder_ZIP"));
        assertEquals(face, edit.getStringExtra("faceImage"));
        Intent two = tap("Duet Dance");
        assertEquals(TwoFaceActivity.class.getName(), two.getComponent().getClassName());
        assertEquals(Phone.zipUrl("duet"), two.getStringExtra("Folder_ZIP"));
        assertEquals(face, two.getStringExtra("faceImage"));
        // Party Time tapped again, now that party/sub.png exists, skips the download and goes to
        // VideoCreateActivity, which takes the folder under folderName rather than Folder_ZIP.
        Intent create = tap("Party Time");
        assertEquals(VideoCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(Phone.zipUrl("party"), create.getStringExtra("folderName"));
        assertEquals(face, create.getStringExtra("faceImage"));
    }
}
