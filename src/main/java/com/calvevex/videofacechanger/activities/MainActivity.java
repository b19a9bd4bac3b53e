/*
 * Serves as the home screen: it starts a shared ad countdown, loads ads and wires four buttons,
 * two of which leave the app to rate or share it. The face button lists the face-library directory
 * and either opens FaceLibActivity or, when that directory holds nothing, starts a gallery pick
 * under request code 1201. The pick result is resolved to a file Uri, a destination path is saved
 * under IMAGE_PATH, and UCrop runs a square crop. The crop's result Uri is passed as a string to
 * CropActivity with the "main" flag set.
 */
package com.calvevex.videofacechanger.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.cropper.CropActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.ImagePickerUtils;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * Set from each gallery result, then handed to ImagePickerUtils to choose the crop source.
     */
    private Uri imageUri;

    private void pickImage() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 1201 is the code onActivityResult matches to route the picked image into cropping.
        startActivityForResult(pickPhotoIntent, 1201);
    }

    /**
     * Queries the content Uri for its DATA column and returns the value in the first row. The
     * finally block closes the cursor even when getColumnIndexOrThrow throws because the column is
     * absent.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only successful results are handled; a cancelled pick or crop goes straight to the super
        // call.
        if (resultCode == RESULT_OK) {

            Logger.d("Profile Actiivyt", "IN onActivityResult");

            if (requestCode == UCrop.REQUEST_CROP) {

                // This is the destination file Uri that the 1201 branch gave to UCrop.of.
                Uri resultUri = UCrop.getOutput(data);
                Logger.d("resultUri", "In.." + resultUri.toString());
                Intent intent = new Intent(MainActivity.this, CropActivity.class);
                intent.putExtra("image", resultUri.toString());
                intent.putExtra("main", true);
                startActivity(intent);
            } else if (requestCode == 1201) {

                String realPath = getRealPathFromUri(this, data.getData());

                Logger.d("tempUri..", "" + realPath);
                // A provider's image may have no DATA path; its own Uri stands for it then.
                imageUri = realPath != null ? Uri.fromFile(new File(realPath)) : data.getData();

                // The file sits in a dot-prefixed folder under external storage and is named IMG-
                // plus the current millisecond count, so separate picks get separate names.
                File destinationFile = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/Images/IMG-" + System.currentTimeMillis() + ".jpeg");
                // Saved before cropping starts, so the crop target path can be read back from
                // preferences after this activity hands off.
                PrefManager.getInstance().putString("IMAGE_PATH", destinationFile.getAbsolutePath());

                UCrop ucrop = UCrop.of(ImagePickerUtils.getPickedImageUri(data, imageUri), Uri.fromFile(destinationFile));
                UCrop.Options options = new UCrop.Options();
                options.setHideBottomControls(true);
                options.setFreeStyleCropEnabled(false);
                options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
                options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                // A fixed 1:1 ratio with free-style cropping turned off yields a square crop.
                ucrop.withAspectRatio(1, 1);
                ucrop.withOptions(options);
                ucrop.start(MainActivity.this, UCrop.REQUEST_CROP);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 15 * 1000 gives a 15000 ms countdown ticking every 1000 ms; each creation of this screen
        // replaces the timer held in the static AppUtils field.
        AppUtils.adTimer = new AppUtils.AdCountdownTimer(15 * 1000, 1000);
        AppUtils.adTimer.start();

        AppUtils.initAds(MainActivity.this);
        AppUtils.loadBannerAd(MainActivity.this, findViewById(R.id.bottom_banner));

        LinearLayout mRateBtn = findViewById(R.id.ll_rate);

        mRateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the store listing for this app's own package; any exception, such as
                    // no app able to view the link, is only printed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout mShareBtn = findViewById(R.id.ll_share);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareMessage = "Download " + getString(R.string.app_name) + "\n\nLink = https://play.google.com/store/apps/details?id=com.example.app";

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                // The chooser lets the user pick the target app for the plain-text subject and
                // message.
                startActivity(Intent.createChooser(intent, "Share.."));
            }
        });

        LinearLayout mCreationBtn = findViewById(R.id.ll_myCreation);
        mCreationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MyCreationActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout mMakeFace = findViewById(R.id.ll_makeFace);
        mMakeFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File path = new File(AppUtils.getFaceLibDir(MainActivity.this));
                Logger.d("getAbsolutePath", "In.." + path.getAbsolutePath());

                // listFiles returns null when the directory does not exist or cannot be read, so
                // both null and an empty array mean there are no saved faces yet.
                File[] files = path.listFiles();
                Logger.d("files", "In.." + files);

                if (files == null || files.length == 0) {
                    pickImage();
                } else {
                    Intent intent = new Intent(MainActivity.this, FaceLibActivity.class);
                    intent.putExtra("videoList", false);
                    startActivity(intent);
                }
            }
        });
    }
}
