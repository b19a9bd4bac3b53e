/*
 * Builds TwoFaceActivity from Phone.download for the duet template and walks it to
 * VideoCreateActivity. Done is refused until both slots hold a face. Slot 2 is filled by selecting
 * it and tapping the first saved face in download_recycler; slot 1 needs no tap here. On success
 * both faces are written as JPEGs to face_temp on external storage, and the next intent carries
 * isDouble.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.calvevex.videofacechanger.activities.TwoFaceActivity;
import com.calvevex.videofacechanger.activities.VideoCreateActivity;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A face in each of the two slots of a two-face template, then on to the video. */
@RunWith(RobolectricTestRunner.class)
public class TwoFaceTest {

    @Test
    public void needsAFaceInBothSlotsBeforeGoingOn() throws Exception {
        Phone.signIn();
        Intent two = Phone.download("duet", "3", Phone.face("me.png", Color.GRAY));
        Activity activity = Robolectric.buildActivity(TwoFaceActivity.class, two).setup().get();
        shadowOf(activity).clearNextStartedActivities(); // the splash's start of MainActivity

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertEquals("Please Select Two face", ShadowToast.getTextOfLatestToast());
        // A refused done starts nothing, so the queue of started activities is still empty.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.ll_add_face).performClick();
        // ll_add_face opens a chooser for a new picture; popping it here lets the later read find
        // VideoCreateActivity's intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.save_image_select2).performClick();
        ImageView face2 = activity.findViewById(R.id.face2);
        // face2 starts empty, so a drawable afterwards can only come from the tap on the first
        // saved face.
        assertNull(face2.getDrawable());
        RecyclerView list = activity.findViewById(R.id.download_recycler);
        list.getChildAt(0).findViewById(R.id.iv_face).performClick();
        assertNotNull(face2.getDrawable());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCreateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Phone.zipUrl("duet"), next.getStringExtra("folderName"));
        assertTrue(next.getBooleanExtra("isDouble", false));
        File temp = new File(Environment.getExternalStorageDirectory(), ".Add_Face_To_Video_Status/face_temp");
        // decodeFile returns null for a missing or undecodable file, so these show both faces were
        // saved as images.
        assertNotNull(BitmapFactory.decodeFile(new File(temp, "sub_image1.jpeg").getPath()));
        assertNotNull(BitmapFactory.decodeFile(new File(temp, "sub_image2.jpeg").getPath()));
    }
}
