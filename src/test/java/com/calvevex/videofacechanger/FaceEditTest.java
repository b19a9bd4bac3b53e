/*
 * Exercises BasicImageActivity, reached through Phone.download with videoID 1. The activity shows
 * a preview in img3 and keeps a saved composite whose path PrefManager stores under
 * IMAGE_PATH_FINAL. Picking a filter and releasing the seek bar changes the preview, and apply
 * writes it to the saved file. Cancel leaves that file as it was, and reset restores the first
 * preview. The static filter methods are also checked pixel by pixel on a plain bitmap.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.calvevex.videofacechanger.activities.BasicImageActivity;
import com.calvevex.videofacechanger.activities.VideoCreateActivity;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the face of a face-edit template, and the filters, cancel and reset it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FaceEditTest {

    /**
     * Signs in and downloads the beach template with a grey face, so the editor opens on the
     * composite of face and template.
     */
    private Activity open() throws Exception {
        Phone.signIn();
        Intent edit = Phone.download("beach", "1", Phone.face("me.png", Color.GRAY));
        return Robolectric.buildActivity(BasicImageActivity.class, edit).setup().get();
    }

    /** Picks a filter, drags the seek bar to progress and lets go. */
    private static void drag(Activity activity, int filter, int progress) {
        activity.findViewById(filter).performClick();
        SeekBar seekBar = activity.findViewById(R.id.globalRestoreSeekBar);
        seekBar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so it is called here by hand, as
        // lifting a finger would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private static Bitmap preview(Activity activity) {
        // Reads the preview back as the bitmap of img3's BitmapDrawable; a drawable of any other
        // type fails the cast.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img3)).getDrawable()).getBitmap();
    }

    private static String saved() {
        // Returns "" when no path has been saved yet.
        return PrefManager.getInstance().getString("IMAGE_PATH_FINAL", "");
    }

    @Test
    public void brightensTheFaceAndGoesOnToTheVideo() throws Exception {
        Activity activity = open();
        assertTrue(preview(activity).getWidth() > 0);
        // a point on the template's orange ring, drawn over the face
        assertEquals(Color.rgb(255, 140, 0), BitmapFactory.decodeFile(saved()).getPixel(50, 25));

        drag(activity, R.id.Brighnes, 50);
        activity.findViewById(R.id.apply_btn).performClick();
        // The expected pixel shows seek bar value 50 raising each channel by 5, with red staying
        // at its cap: (255,140,0) becomes (255,145,5).
        assertEquals(Color.rgb(255, 145, 5), BitmapFactory.decodeFile(saved()).getPixel(50, 25));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCreateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Phone.zipUrl("beach"), next.getStringExtra("folderName"));
        // Because the default passed is true, this only passes if isDouble is present and false.
        assertFalse(next.getBooleanExtra("isDouble", true));
    }

    @Test
    public void filtersChangeEachPixelAsTheirValueSays() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 50, 20));

        // Brightness adds its value to each channel, so (200,50,20) plus 2 gives (202,52,22).
        assertEquals(Color.rgb(202, 52, 22), BasicImageActivity.applyBrightness(bitmap, 2).getPixel(1, 1));
        // With contrast 2 each channel roughly doubles and clips at 255: 200 gives 255, 50 gives
        // 101 and 20 gives 41.
        assertEquals(Color.rgb(255, 101, 41), BasicImageActivity.applyContrast(bitmap, 2).getPixel(1, 1));
        // Saturation 0 must give equal red, green and blue, a grey, while saturation 1 must leave
        // the pixel unchanged.
        int grey = BasicImageActivity.applySaturation(bitmap, 0).getPixel(1, 1);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));
        assertEquals(Color.rgb(200, 50, 20), BasicImageActivity.applySaturation(bitmap, 1).getPixel(1, 1));
    }

    @Test
    public void cancelKeepsTheSavedFaceAndResetRedrawsFromTheCapture() throws Exception {
        Activity activity = open();
        Bitmap first = preview(activity);
        // The raw bytes of the saved file, compared after each step to show that nothing rewrote
        // it.
        byte[] before = Files.readAllBytes(Paths.get(saved()));

        // letting go of the thumb, or apply, before the seek bar has moved keeps the saved face
        activity.findViewById(R.id.Brighnes).performClick();
        SeekBar seekBar = activity.findViewById(R.id.globalRestoreSeekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        activity.findViewById(R.id.apply_btn).performClick();
        assertArrayEquals(before, Files.readAllBytes(Paths.get(saved())));

        drag(activity, R.id.Contrast, 20);
        // Contrast 20 must change the preview, even though the cancel that follows keeps the saved
        // file unchanged.
        assertFalse(first.sameAs(preview(activity)));
        activity.findViewById(R.id.cancel_btn).performClick();
        assertArrayEquals(before, Files.readAllBytes(Paths.get(saved())));

        activity.findViewById(R.id.resetButton).performClick();
        // Reset must redraw from what was captured when the screen opened, so the preview matches
        // the first one pixel for pixel.
        assertTrue(first.sameAs(preview(activity)));
    }
}
