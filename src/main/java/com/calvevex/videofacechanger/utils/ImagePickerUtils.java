package com.calvevex.videofacechanger.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;

import java.io.File;

public class ImagePickerUtils {

    /**
     * A file Uri in the temp folder for the camera's picture.
     */
    public static Uri createCameraImageUri(Activity activity) {
        // As in the share methods: a file Uri may leave the app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        File file = new File(AppUtils.getTempDir(activity), "CAM-" + System.currentTimeMillis() + ".jpeg");
        return Uri.fromFile(file);
    }

    /**
     * A chooser of a gallery pick, with a camera capture into cameraUri as its other choice.
     */
    public static Intent getPickImageIntent(Activity activity, Uri cameraUri) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        Intent chooser = Intent.createChooser(pickIntent, "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
        return chooser;
    }

    /**
     * The picked image's Uri, or the camera's when the result carries none.
     */
    public static Uri getPickedImageUri(Intent data, Uri cameraUri) {
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        return cameraUri;
    }
}
