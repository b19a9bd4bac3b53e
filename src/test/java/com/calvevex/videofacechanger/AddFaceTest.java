/*
 * Drives the add-a-face flow under Robolectric. A PNG written into shared storage is handed to
 * MainActivity as a gallery result. The uCrop screen that MainActivity starts is run to the end,
 * and its result is fed back to MainActivity, which must then open CropActivity with the square
 * file. A second test starts CropActivity directly and checks where its Done menu item leads,
 * depending on the boolean "main" extra. Phone.setUp runs before each test so that the gallery
 * provider, permissions and backend are in place.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.calvevex.videofacechanger.activities.MainActivity;
import com.calvevex.videofacechanger.activities.TwoFaceActivity;
import com.calvevex.videofacechanger.activities.VideoListingActivity;
import com.calvevex.videofacechanger.cropper.CropActivity;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A face picked from the gallery, cropped square by uCrop, then CropActivity's Done. */
@RunWith(RobolectricTestRunner.class)
public class AddFaceTest {

    @Before
    public void phone() {
        // Registers Phone.Gallery under the media store authority; Phone.Gallery.add below looks
        // the provider up through that authority.
        Phone.setUp();
    }

    @Test
    public void galleryPickIsCroppedSquareIntoTheFaceLibrary() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        // A 300 by 200 source is not square, so equal sides in the result can only come from the
        // crop.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_makeFace).performClick();
        // With an empty face library, make-face starts a pick for a result; its request code is
        // reused below to answer as the gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();

        // The photo lies under external storage, so the Uri from Phone.Gallery.add answers a query
        // with its file path in DATA.
        main.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Phone.Gallery.add(photo)));
        final ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        final UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        final UCropView view = cropper.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // Phone.waitFor keeps idling the main looper, for up to 30 s, until the crop view has its
        // drawable, so the crop menu item then runs on a loaded image.
        Phone.waitFor(() -> view.getCropImageView().getDrawable() != null);
        cropper.onOptionsItemSelected(new RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop));
        // The crop result is polled for in the same way before it is read.
        Phone.waitFor(() -> shadowOf(cropper).getResultIntent() != null);
        // Hands uCrop's result code and intent to MainActivity as the reply to the crop request
        // code.
        main.onActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("main", false));
        File face = new File(UCrop.getOutput(shadowOf(cropper).getResultIntent()).getPath());
        // The cropped file is expected in the hidden .Add_Face_To_Video_Status/Images folder under
        // external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/Images", face.getParent());
        Bitmap square = BitmapFactory.decodeFile(face.getPath());
        assertEquals(square.getWidth(), square.getHeight());
        assertEquals("file://" + face.getPath(), next.getStringExtra("image"));

        // a picture with no DATA path is cropped from its own Uri
        Uri cloud = Phone.Gallery.add(new File(main.getCacheDir(), "cloud.png"));
        // The cache dir lies outside external storage, so Gallery.query returns null for DATA, and
        // the crop must start from the content Uri itself; cloud.png is never written, because
        // only the Uri is checked.
        main.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(cloud));
        // EXTRA_INPUT_URI is the extra from which uCrop reads its source.
        assertEquals(cloud, shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void doneGoesToTheListsOrBackToTwoFaces() throws Exception {
        // Phone.face writes a 120 by 120 green PNG into the face library and returns its file Uri
        // string.
        String face = Phone.face("IMG-1.jpeg", 0xff00ff00);
        // With main=true, Done must forward the same image string to VideoListingActivity.
        Activity crop = Robolectric.buildActivity(CropActivity.class,
                new Intent().putExtra("image", face).putExtra("main", true)).setup().get();
        assertNotNull(((ImageView) crop.findViewById(R.id.iv_crop)).getDrawable());
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Intent lists = shadowOf(crop).getNextStartedActivity();
        assertEquals(VideoListingActivity.class.getName(), lists.getComponent().getClassName());
        assertEquals(face, lists.getStringExtra("image"));

        // With main=false, Done must go back to TwoFaceActivity, pass Folder_ZIP and faceImage on
        // unchanged, set CLEAR_TOP so that an existing TwoFaceActivity on the stack is brought
        // back, and finish itself.
        crop = Robolectric.buildActivity(CropActivity.class, new Intent().putExtra("image", face).putExtra("main", false)
                .putExtra("Folder_ZIP", "http://x/duet.zip").putExtra("faceImage", "file:///f.jpeg")).setup().get();
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Intent back = shadowOf(crop).getNextStartedActivity();
        assertEquals(TwoFaceActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("http://x/duet.zip", back.getStringExtra("Folder_ZIP"));
        assertEquals("file:///f.jpeg", back.getStringExtra("faceImage"));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(crop.isFinishing());
    }
}
