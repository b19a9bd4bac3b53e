/*
 * Opens VideoListingActivity after Phone.signIn, with a red face image as its image extra, and
 * reads the RecyclerView inside main_fragment row by row. shown() joins the visible rows into one
 * string of titles, so each test checks content and order together once Phone.waitFor sees the
 * expected string. One test covers the first page and the page loaded below it; the other covers
 * the oldest tab's reversed order and the face button's hand-off to FaceLibActivity.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevex.videofacechanger.activities.FaceLibActivity;
import com.calvevex.videofacechanger.activities.VideoListingActivity;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The template lists, paged from the server, their tabs and the face. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListTest {

    private Activity list;

    @Before
    public void openList() throws Exception {
        Phone.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListingActivity.class)
                .putExtra("image", Phone.face("me.png", Color.RED));
        list = Robolectric.buildActivity(VideoListingActivity.class, intent).setup().get();
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.main_fragment).findViewById(R.id.recycler_view);
    }

    private TextView text(int row, int id) {
        return rows().getChildAt(row).findViewById(id);
    }

    /** The titles the list shows, "..." for the footer row. */
    private String shown() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows().getChildCount(); i++) {
            TextView title = text(i, R.id.tv_title);
            // A row without tv_title is the footer, so two titles plus a loading footer read "Duet
            // Dance;Party Time;...;", which never equals the three-title strings the tests wait
            // for.
            titles.append(title == null ? "..." : title.getText()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void showsTheNewestPageAndLoadsTheNextOne() throws Exception {
        Phone.waitFor(() -> shown().startsWith("Duet Dance;Party Time;"));
        for (int row = 0; row < 2; row++) {
            // Only the formats are checked: size is a number with a B, KB or MB unit, and views a
            // number with an optional K or M suffix.
            assertTrue(text(row, R.id.tv_size).getText().toString().matches("Size: [0-9.]+ (B|KB|MB)"));
            assertTrue(text(row, R.id.tv_view).getText().toString().matches("[0-9.]+[KM]?"));
        }
        // the rows fill less than the screen: the RecyclerView's own onScrolled after its layout asks
        // for the next page, which is appended below the first
        Phone.waitFor(() -> shown().equals("Duet Dance;Party Time;Beach Walk;"));
        Phone.waitFor(() -> ((ImageView) rows().getChildAt(2).findViewById(R.id.iv_thumb)).getDrawable() != null);
    }

    @Test
    public void oldestTabListsOldestFirstAndTheFaceOpensTheLibrary() throws Exception {
        list.findViewById(R.id.ll_oldest).performClick();
        Phone.waitFor(() -> shown().equals("Beach Walk;Party Time;Duet Dance;"));

        list.findViewById(R.id.face_image).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(FaceLibActivity.class.getName(), next.getComponent().getClassName());
        // The face button passes videoList=true to FaceLibActivity and closes the list behind it.
        assertTrue(next.getBooleanExtra("videoList", false));
        assertTrue(list.isFinishing());
    }
}
