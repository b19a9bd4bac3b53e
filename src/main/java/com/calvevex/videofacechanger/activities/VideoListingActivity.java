/*
 * Shows the user's chosen face above three tabs of videos; each tab swaps in a NewVideoFragment
 * built from a sort key ("new", "popular" or "old") and the face image path. An incoming "image"
 * extra is saved as IMAGE_PATH1 before it is read back, so later launches without the extra reuse
 * the last saved path. Tapping the face opens FaceLibActivity and closes this screen. Switching
 * tabs can show an interstitial ad when ads are enabled.
 */
package com.calvevex.videofacechanger.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.fragment.NewVideoFragment;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.PrefManager;

import java.io.IOException;

public class VideoListingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read from IMAGE_PATH1 in onCreate and passed to every fragment that a tab creates.
     */
    private String imagePath;
    private TextView tabHome, tabPopular, tabOldest;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_video);
        setSupportActionBar(toolbar);
        TextView txtTitle = toolbar.findViewById(R.id.txtTitle_video);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        txtTitle.setText(getString(R.string.title_video));
    }

    /**
     * Only the active tab gets the bottom indicator drawable; replace puts a new fragment into
     * main_fragment each time rather than reusing the old one.
     */
    private void selectHomeTab() {
        tabHome.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.left);
        tabPopular.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tabOldest.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        NewVideoFragment videoFragment = NewVideoFragment.newInstance("new", imagePath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, videoFragment, getString(R.string.app_name)).commit();
    }

    /**
     * Shows the interstitial, when enabled, before swapping in the "popular" fragment.
     */
    private void selectPopularTab() {
        tabHome.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tabPopular.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.center);
        tabOldest.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (AppUtils.interstitialEnabled) {
            AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), this);
        }

        NewVideoFragment videoFragment = NewVideoFragment.newInstance("popular", imagePath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, videoFragment, getString(R.string.title_popular)).commit();
    }

    /**
     * Same pattern as the popular tab, with the "old" key and the right-hand indicator.
     */
    private void selectOldestTab() {
        tabHome.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tabPopular.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tabOldest.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.right);

        if (AppUtils.interstitialEnabled) {
            AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), this);
        }

        NewVideoFragment videoFragment = NewVideoFragment.newInstance("old", imagePath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, videoFragment, getString(R.string.title_oldest)).commit();
    }

    @Override
    public void onClick(View v) {
        // The home tab shows its ad here instead of inside selectHomeTab, so the first selection
        // from onCreate shows no ad.
        if (v.getId() == R.id.ll_home) {
            if (AppUtils.interstitialEnabled)
                AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), this);

            selectHomeTab();
        } else if (v.getId() == R.id.ll_popular) {
            selectPopularTab();

        } else if (v.getId() == R.id.ll_oldest) {
            selectOldestTab();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_listing);
        // Saving to preferences first means the read below returns this value whenever the extra
        // was supplied.
        if (getIntent().hasExtra("image")) {
            String imagePaths = getIntent().getStringExtra("image");
            PrefManager.getInstance().putString("IMAGE_PATH1", imagePaths);
        }
        setupToolbar();

        ImageView face_image = findViewById(R.id.face_image);
        tabHome = findViewById(R.id.tv_home);
        LinearLayout layout = findViewById(R.id.ll_home);
        layout.setOnClickListener(this);

        tabPopular = findViewById(R.id.tv_popular);
        LinearLayout layout1 = findViewById(R.id.ll_popular);
        layout1.setOnClickListener(this);

        tabOldest = findViewById(R.id.tv_oldest);
        LinearLayout layout2 = findViewById(R.id.ll_oldest);
        layout2.setOnClickListener(this);
        Bitmap myBitmap = null;
        // If nothing was ever saved, the empty default is used; an IOException from decoding is
        // printed, and the face view keeps its layout default.
        imagePath = PrefManager.getInstance().getString("IMAGE_PATH1", "");
        try {
            myBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                    Uri.parse(imagePath));
            face_image.setImageBitmap(myBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        face_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FaceLibActivity is opened with videoList=true, and finish() removes this list
                // from the back stack.
                Intent i = new Intent(VideoListingActivity.this, FaceLibActivity.class);
                i.putExtra("videoList", true);
                startActivity(i);
                finish();
            }
        });

        // The home tab is selected on start, so a fragment is always present once onCreate
        // returns.
        selectHomeTab();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
