/*
 * Plays one video whose path arrives in the "videoLink" extra and offers four share buttons. Each
 * button reaches onClick, which maps it to a code for shareVideo: three codes target a named app
 * package when it is installed and otherwise show a toast, and code 0 opens the system chooser.
 * Every share sends the file as a file Uri together with a download message. Playback is released
 * on back, and all players are released whenever the screen pauses.
 */
package com.calvevex.videofacechanger.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.videoView.VideoPlayer;
import com.calvevex.videofacechanger.videoView.VideoPlayerStandard;

import java.io.File;

public class ShowVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private VideoPlayerStandard videoPlayer;

    /**
     * Stays null when the extra is absent; onCreate fills it before setupViews hands it to the
     * player.
     */
    private String videoPath;

    private void setupViews() {
        videoPlayer = findViewById(R.id.videoplayer);
        videoPlayer.setUp(videoPath, 0);
        // Glide loads the same path at 60% size as a quick thumbnail ahead of the full frame, into
        // the player's thumbnail view.
        Glide.with(this).load(videoPath).thumbnail(0.60f).into(videoPlayer.thumbImageView);

        LinearLayout mWhatsapp = findViewById(R.id.ll_whatsapp);
        LinearLayout mInsta = findViewById(R.id.ll_insta);
        LinearLayout mFacebook = findViewById(R.id.ll_facebook);
        LinearLayout mMore = findViewById(R.id.ll_more);

        // All four buttons share this activity as listener; onClick tells them apart by view id.
        mWhatsapp.setOnClickListener(this);
        mInsta.setOnClickListener(this);
        mFacebook.setOnClickListener(this);
        mMore.setOnClickListener(this);
    }

    /**
     * pos 1, 2 and 3 target fixed packages and 0 uses the chooser; any other value builds the
     * intent but starts nothing.
     */
    private void shareVideo(int pos) {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Uri videoUri = Uri.fromFile(new File(videoPath));
        String shareMessage = "Download " + getString(R.string.app_name) + "\n\nLink = https://play.google.com/store/apps/details?id=" + getPackageName();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The wildcard type lets receivers of any media type accept the stream.
        shareIntent.setType("*/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        if (pos == 1) {
            //  Open whatsapp
            if (isAppInstalled(this, "com.whatsapp")) {
                // Setting the package sends the intent straight to that app instead of asking the
                // user.
                shareIntent.setPackage("com.whatsapp");
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "Please Install Whatsapp first in your device", Toast.LENGTH_SHORT).show();
            }
        } else if (pos == 2) {
            //  Open Facebook
            if (isAppInstalled(this, "com.facebook.katana")) {
                shareIntent.setPackage("com.facebook.katana");
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "Please Install facebook first in your device", Toast.LENGTH_SHORT).show();
            }
        } else if (pos == 3) {
            //  Open insta
            if (isAppInstalled(this, "com.instagram.android")) {
                shareIntent.setPackage("com.instagram.android");
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "Please Install instagram first in your device", Toast.LENGTH_SHORT).show();
            }
        } else if (pos == 0) {
            //  Open chooser
            startActivity(Intent.createChooser(shareIntent, "share via"));
        }

    }

    //App installed or not
    private boolean isAppInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception alone decides the answer.
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.txtTitle_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        title.setText(getString(R.string.title_creation));
    }

    @Override
    public void onBackPressed() {
        // The player is released before the activity finishes so playback does not outlive the
        // screen.
        videoPlayer.release();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The codes do not follow the order the buttons were registered in: the second registered
        // button maps to 3 and the third to 2.
        if (v.getId() == R.id.ll_whatsapp) {
            shareVideo(1);
        } else if (v.getId() == R.id.ll_facebook) {
            shareVideo(2);
        } else if (v.getId() == R.id.ll_insta) {
            shareVideo(3);
        } else if (v.getId() == R.id.ll_more) {
            shareVideo(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video);

        if (getIntent().hasExtra("videoLink")) {
            videoPath = getIntent().getStringExtra("videoLink");
        }

        if (AppUtils.interstitialEnabled) {
            AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), ShowVideoActivity.this);
        }

        AppUtils.loadBannerAd(ShowVideoActivity.this, findViewById(R.id.bottom_banner));

        setupToolbar();
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases every player through the static VideoPlayer call, so leaving the screen in any
        // way stops playback.
        VideoPlayer.releaseAllVideos();
    }

}
