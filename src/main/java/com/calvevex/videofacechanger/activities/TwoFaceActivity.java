/*
 * Lets the user put two faces onto a template's two sub-images, then saves both results and moves
 * on to video creation. onCreate reads the starting face URI and the template ZIP path from the
 * intent. It loads sub1.png and sub2.png from the unpacked template folder, puts the starting face
 * in slot one and captures that slot as face1Bitmap. Tapping a slot sets isFace1Selected, which
 * decides which slot setFaceImage fills. Adding a face runs a permission check, then the image
 * picker (request 1201), then a square UCrop crop, then CropActivity. The done menu item writes
 * both captured bitmaps to face_temp and opens VideoCreateActivity only when both exist.
 */
package com.calvevex.videofacechanger.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.adapters.FileAdapter;
import com.calvevex.videofacechanger.cropper.CropActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.LayoutToImage;
import com.calvevex.videofacechanger.utils.ImagePickerUtils;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.PermissionHelper;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TwoFaceActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shown in place of the RecyclerView when the face library directory has no entries.
     */
    private TextView emptyView;
    private FrameLayout saveImage1Layout, saveImage2Layout;
    private RecyclerView recyclerView;
    private FrameLayout selectLayout1, selectLayout2;
    /**
     * face1Bitmap and face2Bitmap are snapshots of the composed slot layouts, and the done action
     * needs both to be non-null; faceBitmap is the face passed in through the intent.
     */
    private Bitmap face1Bitmap,  face2Bitmap, faceBitmap;
    private ImageView face1View, face2View;
    /**
     * Starts true, so slot one is highlighted on launch and receives the first face set through
     * setFaceImage.
     */
    private boolean isFace1Selected = true;
    private String folderPath, folderName;
    /**
     * cameraImageUri is created just before the picker starts and is used again to resolve its
     * result; faceImageUri comes from the intent and is forwarded to CropActivity after each crop.
     */
    private Uri cameraImageUri, faceImageUri;
    private Drawable selectBackground;


    /**
     * Installs the toolbar as the action bar with an up arrow; the title goes on the custom
     * TextView inside the toolbar, not on the action bar title.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        TextView txtTitle = toolbar.findViewById(R.id.txtTitle_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        txtTitle.setText(getString(R.string.title_face));
    }

    /**
     * Writes the bitmap to the fixed file sub_image1.jpeg in face_temp, replacing any earlier one.
     * It is encoded as PNG, so the quality value of 100 has no effect. Exceptions are printed and
     * swallowed, so the caller cannot tell whether the write failed.
     */
    private void saveSubImage1(Bitmap image) {
        File s = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/");
        if (!s.exists()) {
            // mkdirs also creates the hidden parent folder if it is missing.
            s.mkdirs();
        }
        File f = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/" + "sub_image1" + ".jpeg");
        Logger.d("SaveImage1", "URI ==> " + f.getAbsolutePath());
        FileOutputStream mFileOutStream = null;
        try {

            mFileOutStream = new FileOutputStream(f);

            image.compress(Bitmap.CompressFormat.PNG, 100, mFileOutStream);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file handle even when compress throws.
            try {
                if (mFileOutStream != null) {
                    mFileOutStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the adapter from the face library listing and switches between the list and the empty
     * view. Each call to getFaceFiles lists the directory again, so the log, the adapter and the
     * size check each read it separately.
     */
    private void showFaceList() {
        Logger.d("arrayList4", "::=> " + getFaceFiles().size());
        FileAdapter adapter = new FileAdapter(this, getFaceFiles());
        recyclerView.setAdapter(adapter);
        if (getFaceFiles().size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Same as saveSubImage1, but the target is sub_image2.jpeg, which holds the slot-two face.
     */
    private void saveSubImage2(Bitmap image) {
        File s = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/");
        if (!s.exists()) {
            s.mkdirs();
        }
        File f = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/" + "sub_image2" + ".jpeg");
        Logger.d("SaveImage2", "URI ==> " + f.getAbsolutePath());
        FileOutputStream mFileOutStream = null;
        try {

            mFileOutStream = new FileOutputStream(f);

            image.compress(Bitmap.CompressFormat.PNG, 100, mFileOutStream);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mFileOutStream != null) {
                    mFileOutStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the absolute path of every entry in the face library directory, in whatever order
     * listFiles gives. Entries are not filtered by type, so a subdirectory would be listed too.
     */
    private ArrayList<String> getFaceFiles() {
        ArrayList<String> allImages = new ArrayList<>();
        File file = new File(AppUtils.getFaceLibDir(this));
        Logger.d("getAbsolutePath", "In.." + file.getAbsolutePath());

        File[] files = file.listFiles();
        Logger.d("files", "In.." + files);

        for (int j = 0; j < files.length; j++) {
            String name = files[j].getAbsolutePath();

            Logger.d("getAbsolutePath", "In." + name);
            allImages.add(name);
        }
        return allImages;
    }

    private void requestCameraPermission() {
        // Asks for camera and storage access under request code 1201, the same code the picker
        // uses below.
        PermissionHelper permissionHelper = new PermissionHelper(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1201);
        permissionHelper.checkPermissions(new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                // A fresh camera output URI is made for each launch, so onActivityResult can find
                // a photo that the picker writes there instead of returning it in the intent.
                cameraImageUri = ImagePickerUtils.createCameraImageUri(TwoFaceActivity.this);
                startActivityForResult(ImagePickerUtils.getPickImageIntent(TwoFaceActivity.this, cameraImageUri), 1201);
            }
        });
    }

    /**
     * Decodes the URI into the slot that isFace1Selected points at, then captures that slot's
     * layout. The capture runs even if decoding failed, so the snapshot shows whatever the slot
     * currently holds.
     */
    public void setFaceImage(Uri uri) {
        if (isFace1Selected) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                face1View.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Capture the composed face layout as a bitmap
            face1Bitmap = new LayoutToImage(this, saveImage1Layout).captureLayout();
        } else {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                face2View.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Setting face2Bitmap here is what finally lets the done action proceed.
            face2Bitmap = new LayoutToImage(this, saveImage2Layout).captureLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; cancelled or failed results go straight to super.
        if (resultCode == RESULT_OK) {
            Logger.d("Profile Actiivyt", "IN onActivityResult");
            // Crop result: the cropped image goes to CropActivity with main=false, the template
            // ZIP path and the original face URI.
            if (requestCode == UCrop.REQUEST_CROP) {
                Uri resultUri = UCrop.getOutput(data);
                Logger.d("resultUri", "In.." + resultUri.toString());


                Intent intent1 = new Intent(this, CropActivity.class);
                intent1.putExtra("image", resultUri.toString());
                intent1.putExtra("main", false);
                intent1.putExtra("Folder_ZIP", folderPath);
                intent1.putExtra("faceImage", faceImageUri.toString());
                startActivity(intent1);

            } else if (requestCode == 1201) {
                File imageFile;
                // Picker result: the crop target is a new timestamp-named JPEG in the Images
                // folder, and its path is also stored under IMAGE_PATH.
                imageFile = new File(Environment.getExternalStorageDirectory() +
                        "/.Add_Face_To_Video_Status/Images/IMG-" + System.currentTimeMillis() + ".jpeg");
                PrefManager.getInstance().putString("IMAGE_PATH", imageFile.getAbsolutePath());
                // The crop source is resolved from the result intent together with the camera URI
                // prepared before launch.
                UCrop uCrop = UCrop.of(ImagePickerUtils.getPickedImageUri(data, cameraImageUri), Uri.fromFile(imageFile));

                UCrop.Options options = new UCrop.Options();
                options.setHideBottomControls(true);
                options.setFreeStyleCropEnabled(false);
                options.setToolbarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary));
                options.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
                // A fixed 1:1 ratio with free-style cropping turned off means every crop comes out
                // square; the bottom controls are hidden, so the user cannot change this.
                uCrop.withAspectRatio(1, 1);
                uCrop.withOptions(options);
                uCrop.start(this, UCrop.REQUEST_CROP);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Slot taps record which slot receives the next face and move the shared highlight
        // drawable to it.
        switch (v.getId()) {
            case R.id.save_image_select1:
                isFace1Selected = true;
                selectLayout1.setBackground(selectBackground);
                selectLayout2.setBackground(null);
                break;

            case R.id.save_image_select2:
                isFace1Selected = false;
                selectLayout1.setBackground(null);
                selectLayout2.setBackground(selectBackground);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_face);
        setupToolbar();
        // faceImageUri is only set when the extra is present; if decoding it throws an
        // IOException, that is logged and faceBitmap stays unset.
        if (getIntent().hasExtra("faceImage")) {
            faceImageUri = Uri.parse(getIntent().getStringExtra("faceImage"));
        }
        try {
            faceBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), faceImageUri);
        } catch (IOException ex) {
            Logger.d("IOException", "In.." + ex.getMessage());
        }

        if (getIntent().hasExtra("Folder_ZIP")) {
            folderPath = getIntent().getStringExtra("Folder_ZIP");
        }

        // The ZIP path becomes its last segment without ".zip". For example, ".../party.zip" gives
        // "party.zip", then "party", so sub1 is read from <appFolder>/party/sub1.png.
        folderName = folderPath;
        folderName = folderName.substring(folderName.lastIndexOf("/") + 1);
        Logger.d("title", "" + folderName);


        String myDir = AppUtils.getAppFolder(this) + File.separator + folderName.replace(".zip", "") + File.separator + "sub1.png";
        File f = new File(myDir);
        // decodeFile returns null if the file is missing or cannot be read, and the ImageView then
        // shows nothing.
        Bitmap sub1Image = BitmapFactory.decodeFile(f.getAbsolutePath());
        Logger.d("location", "IN." + myDir);


        String myDir1 = AppUtils.getAppFolder(this) + File.separator + folderName.replace(".zip", "") + File.separator + "sub2.png";
        File f1 = new File(myDir1);
        Bitmap sub2Image = BitmapFactory.decodeFile(f1.getAbsolutePath());
        Logger.d("location", "IN." + myDir1);

        selectLayout1 = findViewById(R.id.save_image_select1);
        selectLayout1.setOnClickListener(this);
        saveImage1Layout = findViewById(R.id.save_image1);
        face1View = findViewById(R.id.face1);
        face1View.setImageBitmap(faceBitmap);
        ImageView subImage1 = findViewById(R.id.sub1);
        subImage1.setImageBitmap(sub1Image);

        selectLayout2 = findViewById(R.id.save_image_select2);
        selectLayout2.setOnClickListener(this);
        saveImage2Layout = findViewById(R.id.save_image2);
        face2View = findViewById(R.id.face2);
        ImageView subImage2 = findViewById(R.id.sub2);
        subImage2.setImageBitmap(sub2Image);

        // Slot one is captured right away because it already holds the starting face; face2Bitmap
        // stays null until a second face is set.
        face1Bitmap = new LayoutToImage(this, saveImage1Layout).captureLayout();

        LinearLayout add_face = findViewById(R.id.ll_add_face);
        add_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });

        // The same Drawable instance is moved between the two slot layouts, and is never on both
        // at once.
        selectBackground = getResources().getDrawable(R.drawable.bg_select_face);
        if(isFace1Selected) {
            selectLayout1.setBackground(selectBackground);
            selectLayout2.setBackground(null);
        } else {
            selectLayout1.setBackground(null);
            selectLayout2.setBackground(selectBackground);
        }


        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.download_recycler);
        // A horizontal, non-reversed row of face library entries.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        showFaceList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_done) {

            Logger.d("getItemId", "In..");
            // Both slots are required. The two images are saved to face_temp, and
            // VideoCreateActivity gets the ZIP path under "folderName" with isDouble=true.
            // finish() takes this screen off the back stack.
            if (face1Bitmap != null && face2Bitmap != null) {
                saveSubImage1(face1Bitmap);
                saveSubImage2(face2Bitmap);
                Intent saveFirst = new Intent(this, VideoCreateActivity.class);
                saveFirst.putExtra("folderName", folderPath);
                saveFirst.putExtra("isDouble", true);
                startActivity(saveFirst);
                finish();
            } else {
                Toast.makeText(this, "Please Select Two face", Toast.LENGTH_SHORT).show();
            }
        }

        // super is called for every item, including home and done.
        return super.onOptionsItemSelected(item);
    }
}
