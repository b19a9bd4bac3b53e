/*
 * Screen that displays a face image given as a Uri string in the "image" extra and offers a Done
 * action. On Done, the boolean "main" extra picks the next screen. When true, the same Uri goes on
 * to VideoListingActivity. When false, the two-face screen is rebuilt with the template and face
 * extras passed through. Both branches finish this screen, so back from the next screen skips it.
 */
package com.calvevex.videofacechanger.cropper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.activities.TwoFaceActivity;
import com.calvevex.videofacechanger.activities.VideoListingActivity;
import com.calvevex.videofacechanger.utils.Logger;

import java.io.IOException;

/**
 * Shows the face uCrop has just written into the face library folder. Done goes on to the video
 * list ("main" true) or back to the two-face screen ("main" false).
 */
public class CropActivity extends AppCompatActivity {
    /**
     * Kept from onCreate so the Done handler can forward the same Uri string unchanged.
     */
    private String imageUri;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        TextView txtTitle = toolbar.findViewById(R.id.txtTitle_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        txtTitle.setText(getString(R.string.title_face));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setupToolbar();

        // The Uri arrives as a string and is parsed only for loading; it is forwarded later in its
        // original string form.
        imageUri = getIntent().getStringExtra("image");
        ImageView cropView = findViewById(R.id.iv_crop);
        try {
            // getBitmap decodes the whole image at once through the content resolver. On an
            // IOException only a log line is written, the view stays empty, and Done still works.
            cropView.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(imageUri)));
        } catch (IOException e) {
            Logger.d("IOException", "In.." + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_done) {
            // A missing "main" extra counts as false and takes the two-face branch.
            if (getIntent().getBooleanExtra("main", false)) {
                Intent intent = new Intent(this, VideoListingActivity.class);
                intent.putExtra("image", imageUri);
                startActivity(intent);
            } else {
                // The two-face screen is made anew, so its face list shows the new crop.
                Intent intent = new Intent(this, TwoFaceActivity.class);
                // Folder_ZIP and faceImage are copied from the intent that opened this screen, so
                // the two-face screen reopens on the same template and face.
                intent.putExtra("Folder_ZIP", getIntent().getStringExtra("Folder_ZIP"));
                intent.putExtra("faceImage", getIntent().getStringExtra("faceImage"));
                // CLEAR_TOP removes the existing two-face screen and anything above it, if it is
                // in the task, so back doesn't lead to the old copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        }
        // Every item, handled or not, also goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
