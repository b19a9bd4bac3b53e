/*
 * Clicks each of MainActivity's four buttons and checks the intent each one starts. These are a
 * Play Store view for the app's own package, a share chooser with the download text, and
 * MyCreationActivity. For make-face it is either a gallery pick or FaceLibActivity, depending on
 * whether the face library holds a file. Each test gets a new MainActivity after Phone.setUp.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.calvevex.videofacechanger.activities.FaceLibActivity;
import com.calvevex.videofacechanger.activities.MainActivity;
import com.calvevex.videofacechanger.activities.MyCreationActivity;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's four buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Activity main;

    @Before
    public void openMain() {
        Phone.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        // Returns the next intent started from main, or null if the click started none.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rateShareCreationsAndMakeFace() {
        Intent rate = click(R.id.ll_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The link must end in the package name read at runtime.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), rate.getDataString());

        Intent share = click(R.id.ll_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Download Add Face To Video"));

        assertEquals(MyCreationActivity.class.getName(), click(R.id.ll_myCreation).getComponent().getClassName());

        // an empty face library goes straight to the gallery
        assertEquals(Intent.ACTION_PICK, click(R.id.ll_makeFace).getAction());
    }

    @Test
    public void makeFaceOpensTheLibraryOnceItHoldsAFace() throws Exception {
        // A single face file is enough for make-face to open the library instead of the gallery.
        Phone.face("IMG-1.jpeg", Color.RED);

        Intent library = click(R.id.ll_makeFace);
        assertEquals(FaceLibActivity.class.getName(), library.getComponent().getClassName());
        // Because the default passed is true, this only passes if videoList is present and false.
        assertFalse(library.getBooleanExtra("videoList", true));
    }
}
