/*
 * Shows the images in the face library folder as a three-column grid and lets the user add one by
 * picking from the camera or gallery, cropping it square with UCrop and then opening CropActivity.
 * onCreate wires up the add button and the grid, then calls refreshFaceList, which rescans the
 * folder. pickFaceImage stores cameraImageUri before launching the picker, so onActivityResult can
 * hand the picked image to UCrop with a destination named by timestamp. deleteFace removes a file
 * and rescans the folder. The fromVideoList flag set in onCreate decides where back leads.
 */
package com.calvevex.videofacechanger.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.adapters.FaceListAdapter;
import com.calvevex.videofacechanger.cropper.CropActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.ImagePickerUtils;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.PermissionHelper;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

public class FaceLibActivity extends AppCompatActivity {

    private FaceListAdapter faceAdapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private Uri cameraImageUri;
    /**
     * True when the caller passed videoList as true; back then reopens VideoListingActivity
     * instead of only closing.
     */
    private boolean fromVideoList;

    private void setupToolbar() {
        Toolbar faceLibToolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(faceLibToolbar);
        TextView txtTitle = faceLibToolbar.findViewById(R.id.txtTitle_main);
        setSupportActionBar(faceLibToolbar);

        // enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        txtTitle.setText(getString(R.string.title_face));
    }

    /**
     * Builds a new adapter from a fresh folder scan each time rather than updating the old one,
     * and shows the empty view in place of the grid when the folder has no files. listFaceImages
     * is called three times here, so the folder is read three times.
     */
    private void refreshFaceList() {

        Logger.d("arrayList4", "::=> " + listFaceImages().size());

        faceAdapter = new FaceListAdapter(FaceLibActivity.this, listFaceImages());
        recyclerView.setAdapter(faceAdapter);

        if (listFaceImages().size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }


    /**
     * Returns the absolute path of every entry in the face library folder, in the order listFiles
     * gives, with no filter on file type.
     */
    private ArrayList<String> listFaceImages() {
        ArrayList<String> photoList = new ArrayList<>();
        File file = new File(AppUtils.getFaceLibDir(this));
        Logger.d("getAbsolutePath", "In.." + file.getAbsolutePath());
        File[] files = file.listFiles();
        Logger.d("files", "In.." + files);

        // files is null when the folder cannot be listed: the library is then empty
        for (int i = 0; files != null && i < files.length; i++) {
            String path = files[i].getAbsolutePath();
            Logger.d("getAbsolutePath", "In." + path);
            photoList.add(path);
        }

        return photoList;
    }

    /**
     * Asks for camera and storage permission, and only once both are granted creates the camera
     * output uri and opens the picker. 1201 serves both as the permission code and as the request
     * code that onActivityResult matches.
     */
    private void pickFaceImage() {
        new PermissionHelper(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1201)
                .checkPermissions(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        cameraImageUri = ImagePickerUtils.createCameraImageUri(FaceLibActivity.this);
                        startActivityForResult(ImagePickerUtils.getPickImageIntent(FaceLibActivity.this, cameraImageUri), 1201);
                    }
                });
    }

    /**
     * Deletes the image file, then refreshFaceList replaces the adapter with one built from disk,
     * so the grid reflects the folder after the removal.
     */
    public void deleteFace(int position, String filePath) {

        new File(filePath).delete();
        this.faceAdapter.notifyItemRemoved(position);
        this.faceAdapter.notifyDataSetChanged();
        refreshFaceList();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataImg) {
        // Cancelled or failed results skip both branches and go straight to super.
        if (resultCode == RESULT_OK) {

            Logger.d("Profile Actiivyt", "IN onActivityResult");

            if (requestCode == UCrop.REQUEST_CROP) {


                // The cropped square image is passed to CropActivity as a uri string, with main
                // set to true.
                final Uri resultUri = UCrop.getOutput(dataImg);

                Logger.d("resultUri", "In.." + resultUri.toString());


                Intent intent = new Intent(FaceLibActivity.this, CropActivity.class);
                intent.putExtra("image", resultUri.toString());
                intent.putExtra("main", true);
                startActivity(intent);


            } else if (requestCode == 1201) {

                // Crop target under .Add_Face_To_Video_Status/Images on external storage, named
                // IMG- plus the current milliseconds, so each crop gets a new file; its path is
                // saved as IMAGE_PATH before cropping starts.
                final File file = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/Images/IMG-" + System.currentTimeMillis() + ".jpeg");


                PrefManager.getInstance().putString("IMAGE_PATH", file.getAbsolutePath());


                // getPickedImageUri chooses between the gallery result and cameraImageUri; the 1:1
                // ratio, with free-style cropping turned off in getOptions, forces a square face
                // image.
                UCrop.of(ImagePickerUtils.getPickedImageUri(dataImg, cameraImageUri), Uri.fromFile(file)).withAspectRatio(1, 1)
                        .withOptions(getOptions())
                        .start(this, UCrop.REQUEST_CROP);

            }
        }

        super.onActivityResult(requestCode, resultCode, dataImg);
    }

    private UCrop.Options getOptions() {
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);

        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return options;
    }

    @Override
    public void onBackPressed() {
        // When opened from the video list, back reopens VideoListingActivity with the path stored
        // under IMAGE_PATH1 (empty if none) and closes this screen; otherwise it only closes.
        if (fromVideoList) {
            String imagePath1 = PrefManager.getInstance().getString("IMAGE_PATH1", "");
            Intent intent = new Intent(FaceLibActivity.this, VideoListingActivity.class);
            intent.putExtra("image", imagePath1);
            startActivity(intent);
            finish();
        } else {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_lib);

        setupToolbar();

        if (getIntent().hasExtra("videoList")) {
            fromVideoList = getIntent().getBooleanExtra("videoList", false);
        }

        // An interstitial is shown only when the app-wide flag allows it; the banner loads every
        // time.
        if (AppUtils.interstitialEnabled)
            AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), this);
        AppUtils.loadBannerAd(this, findViewById(R.id.bottom_banner));

        LinearLayout ll_addFace = findViewById(R.id.ll_add_face);
        ll_addFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFaceImage();
            }
        });

        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.download_recycler);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        refreshFaceList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow goes through onBackPressed so it follows the same fromVideoList
        // rule; the super call still runs afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return super.onOptionsItemSelected(menuItem);
    }
}
