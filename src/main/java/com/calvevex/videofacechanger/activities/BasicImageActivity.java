/*
 * Lets the user tune a captured face image with brightness, contrast or saturation and preview it
 * pasted onto a video template's thumbnail. onCreate builds a base image by capturing a hidden
 * layout (the face plus the template's sub.png) or by reloading the file whose path is stored
 * under the IMAGE_PATH_FINAL preference, then previews and saves it. Moving the slider refilters
 * that saved file into filteredBitmap, releasing it redraws the preview, and Apply writes
 * filteredBitmap back to the same file so the next filter starts from it. The preference is
 * therefore shared state that ThumbAdapter and onBackPressed clear to force a fresh capture.
 */
package com.calvevex.videofacechanger.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.LayoutToImage;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.PrefManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BasicImageActivity extends AppCompatActivity {
    /**
     * folderZip is the template path from the "Folder_ZIP" extra; folderName is its last segment,
     * and with ".zip" removed it names the extracted folder under the app folder.
     */
    private String folderZip, folderName;
    /**
     * Latest slider result; Apply saves it and slider release previews it.
     */
    private Bitmap filteredBitmap;
    private Bitmap faceBitmap = null;
    private ImageView resultView;
    private LayoutToImage layoutCapture;
    private Uri faceImageUri;
    /**
     * Chooses the slider's filter: 1 brightness, 2 contrast, 3 saturation; 0 until a filter button
     * is tapped, which makes slider moves do nothing.
     */
    private int filterMode = 0;
    private SeekBar intensitySeekBar;

    /**
     * Returns a mutable ARGB_8888 copy of faceImg redrawn through a matrix that adds brightness to
     * red, green and blue on the 0-255 scale. For example, brightness 3 turns a channel of 100
     * into 103, and results are clamped at 255; alpha is unchanged.
     */
    public static Bitmap applyBrightness(Bitmap faceImg, float brightness) {
        ColorMatrix cMatrix = new ColorMatrix(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0});

        ColorMatrix matrixG = new ColorMatrix();
        matrixG.setSaturation(0);
        matrixG.set(cMatrix);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixG);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        Bitmap resultBitmap = faceImg.copy(Bitmap.Config.ARGB_8888, true);
        Canvas myCanvas = new Canvas(resultBitmap);
        myCanvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }

    /**
     * Draws the original into a new ARGB_8888 bitmap of the same size through a saturation matrix:
     * 0 gives grayscale, 1 leaves colours as they are, and larger values strengthen them. The
     * slider feeds progress / 256f, so progress 128 gives 0.5, a half-desaturated image.
     */
    public static Bitmap applySaturation(Bitmap bmpOriginal, float saturation) {

        int height = bmpOriginal.getHeight();

        Bitmap bmpSaturation = Bitmap.createBitmap(
                bmpOriginal.getWidth(), height, Bitmap.Config.ARGB_8888);

        Canvas canvasResult = new Canvas(bmpSaturation);
        Paint paint = new Paint();

        ColorMatrix cmSaturation = new ColorMatrix();
        cmSaturation.setSaturation(saturation);
        ColorMatrixColorFilter gcf = new ColorMatrixColorFilter(cmSaturation);
        paint.setColorFilter(gcf);

        canvasResult.drawBitmap(bmpOriginal, 0, 0, paint);

        return bmpSaturation;
    }

    /**
     * Scales each colour channel by contrast and adds 1, keeping alpha. For example, contrast 2
     * maps a channel of 100 to 201 and anything above 127 clamps to 255; contrast 0 gives a
     * near-black image. The output keeps the original's config, unlike the other two filters.
     */
    public static Bitmap applyContrast(Bitmap bmpOriginal, float contrast) {

        float contrastMatrix[] = {
                contrast, 0, 0, 0, 1,
                0, contrast, 0, 0, 1,
                0, 0, contrast, 0, 1,
                0, 0, 0, 1, 0,
        };

        Bitmap bmpContrast = Bitmap.createBitmap(
                bmpOriginal.getWidth(), bmpOriginal.getHeight(), bmpOriginal.getConfig());

        Canvas canvasResult = new Canvas(bmpContrast);
        Paint paint = new Paint();
        ColorMatrixColorFilter gcf = new ColorMatrixColorFilter(new ColorMatrix(contrastMatrix));
        paint.setColorFilter(gcf);

        canvasResult.drawBitmap(bmpOriginal, 0, 0, paint);

        return bmpContrast;
    }

    /**
     * Installs the layout toolbar as the action bar with an up arrow, which onOptionsItemSelected
     * handles as back, and sets the custom title view's text.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.txtTitle_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tvTitle.setText(getString(R.string.title_face_edit));
    }

    /**
     * Builds the preview by drawing the template's thumb.jpg as background and pasting a scaled
     * faceImage at the position read from edit_thumb.txt in the extracted folder. Called from
     * onCreate, from slider release and from reset.
     */
    private void drawFaceOverlay(Bitmap faceImage) {

        String full_path = AppUtils.getAppFolder(this) + File.separator + folderName.replace(".zip", "");
        String file_item = full_path + File.separator + "thumb.jpg";

        File imgFile = new File(file_item);

        Bitmap background = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        Bitmap resultBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(resultBitmap);
        comboImage.drawBitmap(background, 0, 0, null);

        String faceX = AppUtils.readFaceX(full_path + "/edit_thumb.txt");
        String faceY = AppUtils.readFaceY(full_path + "/edit_thumb.txt");
        AppUtils.touchFile(full_path + "/edit_thumb.txt");

        // The size string must have the form "WxH" or the split indexing fails; the two parts are
        // only logged.
        String videoSize = AppUtils.readVideoSize(full_path + "/edit_thumb.txt");

        String[] result = videoSize.split("x");
        String videoWidth = result[0];
        String videoHeight = result[1];

        Logger.d("videoWidth", "==> " + videoWidth);
        Logger.d("videoHeight", "==> " + videoHeight);

        float x = Float.parseFloat(faceX);
        float y = Float.parseFloat(faceY);

        Logger.d("getWidth", "==> " + faceImage.getWidth());
        Logger.d("getHeight", "==> " + faceImage.getHeight());

        // getWidth() / 3 is integer division before the 0.61 factor: a 600 px wide face becomes
        // 200 * 0.61 = 122 px.
        Bitmap faceOverlay1 = Bitmap.createScaledBitmap(faceImage, (int) (faceImage.getWidth() / 3 * 0.61), (int) (faceImage.getHeight() / 3 * 0.61), true);// whether to filter or not
        // The stored coordinates are divided before use: x = 260, y = 300 places the face's
        // top-left corner at (200, 150).
        comboImage.drawBitmap(faceOverlay1, x / 1.3f, y / 2f, null);
        resultView.setImageBitmap(resultBitmap);
    }

    /**
     * Writes bitmap as a PNG at quality 100 to the path stored under IMAGE_PATH_FINAL. When that
     * preference is empty, it first creates face_temp on external storage and stores
     * sub_image.jpeg there as the path, so every later call overwrites that one file. Write errors
     * are printed and not passed on.
     */
    private void saveBitmap(Bitmap bitmap) {
        File root = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/");
        if (!root.exists()) {
            root.mkdirs();
        }

        FileOutputStream fos = null;

        String imagePathFinal = PrefManager.getInstance().getString("IMAGE_PATH_FINAL", "");
        File file = null;
        if (imagePathFinal.isEmpty()) {
            file = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/sub_image.jpeg");
            PrefManager.getInstance().putString("IMAGE_PATH_FINAL", file.getAbsolutePath());
            Logger.d("SaveImage", "URI ==> " + file.getAbsolutePath());
        } else {
            file = new File(imagePathFinal);
        }

        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the stored path makes the next opening capture a fresh layout instead of
        // reloading this session's filtered file.
        PrefManager.getInstance().putString("IMAGE_PATH_FINAL", "");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_filter_demo);

        if (AppUtils.interstitialEnabled) {
            AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), this);
        }
        setupToolbar();
        if (getIntent().hasExtra("Folder_ZIP")) {
            folderZip = getIntent().getStringExtra("Folder_ZIP");
        }
        // Takes the text after the last '/' as the template file name.
        folderName = folderZip.substring(folderZip.lastIndexOf("/") + 1);
        Logger.d("title", "" + folderName);
        String full_path = AppUtils.getAppFolder(this) + File.separator + folderName.replace(".zip", "");
        String file_item = full_path + File.separator + "sub.png";

        if (this.getIntent().hasExtra("faceImage")) {
            faceImageUri = Uri.parse(this.getIntent().getStringExtra("faceImage"));
        }

        try {
            // Decodes the face picture from the "faceImage" URI extra through the content
            // resolver; on an IOException faceBitmap stays null and only a log line is written.
            faceBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), faceImageUri);
        } catch (IOException e) {
            Logger.d("IOException", "In.." + e.getMessage());
        }
        Bitmap bitmapSubImage = null;
        // convert the image to bitmap
        File imgFile = new File(file_item);
        bitmapSubImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        Logger.d("location", "IN." + file_item);

        final FrameLayout save_image = this.findViewById(R.id.save_image);

        final ImageView img1 = this.findViewById(R.id.img1);
        resultView = this.findViewById(R.id.img3);
        final ImageView img2 = this.findViewById(R.id.img2);
        final LinearLayout ll_seekbar = this.findViewById(R.id.ll_seekbar);
        final LinearLayout applyBtn = this.findViewById(R.id.applyBtn);
        final LinearLayout menuLayout = this.findViewById(R.id.menuLayout);

        final TextView resetButton = this.findViewById(R.id.resetButton);
        final TextView cancel_btn = this.findViewById(R.id.cancel_btn);
        final TextView apply_btn = this.findViewById(R.id.apply_btn);
        img1.setImageBitmap(faceBitmap);
        img2.setImageBitmap(bitmapSubImage);
        // The composite container is hidden; it is only read through layoutCapture.
        save_image.setVisibility(View.GONE);

        layoutCapture = new LayoutToImage(this, save_image);

        Bitmap bitmapSave = null;
        String imagePathFinal = PrefManager.getInstance().getString("IMAGE_PATH_FINAL", "");
        // An empty path means no image has been saved in this flow yet, so the layout is captured;
        // otherwise the saved file, with any applied filters, becomes the base.
        if (imagePathFinal.isEmpty()) {
            bitmapSave = layoutCapture.captureLayout();
            Logger.d("SaveImage", "layout_to_image ==> " + bitmapSave.toString());
        } else {
            bitmapSave = BitmapFactory.decodeFile(imagePathFinal);
            Logger.d("SaveImage", "file ==> " + bitmapSave.toString());
        }
        Logger.d("SaveImage", "URI ==> " + bitmapSave.toString());
        drawFaceOverlay(bitmapSave);
        // Saving here also fills IMAGE_PATH_FINAL when it is empty, so from this point every
        // slider change decodes that file.
        saveBitmap(bitmapSave);
        // Until the seek bar first moves, apply and release use the base image itself.
        filteredBitmap = bitmapSave;

        intensitySeekBar = findViewById(R.id.globalRestoreSeekBar);
        intensitySeekBar.setVisibility(View.GONE);
        intensitySeekBar.setProgress(0);

        // A one-element array lets the anonymous listener replace the base bitmap, since captured
        // locals must be effectively final.
        final Bitmap[] bitMapTemp = {bitmapSave};

        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {


                // Each tick redecodes the last saved image, so filters applied by Apply build on
                // each other while slider ticks do not.
                String imagePathFinal = PrefManager.getInstance().getString("IMAGE_PATH_FINAL", "");


                switch (filterMode) {
                    case 1:
                        Logger.d("CURRENT_ITEM_THEME", "1==> " + i / 10);
                        if (!imagePathFinal.isEmpty()) {
                            bitMapTemp[0] = BitmapFactory.decodeFile(imagePathFinal);
                        }
                        // i / 10 is integer division, so progress 0-9 adds 0 and progress 25 adds
                        // 2 to each channel.
                        filteredBitmap = applyBrightness(bitMapTemp[0], i / 10);
                        break;
                    case 2:

                        Logger.d("CURRENT_ITEM_THEME", "3==> " + (i / 10));
                        if (!imagePathFinal.isEmpty()) {
                            bitMapTemp[0] = BitmapFactory.decodeFile(imagePathFinal);
                        }
                        // Integer division again: progress 15 gives contrast 1 and progress 5
                        // gives contrast 0.
                        filteredBitmap = applyContrast(bitMapTemp[0], i / 10);
                        break;

                    case 3:
                        float filteredSaturation = i / 256f;
                        Logger.d("Saturation: ", "" + filteredSaturation);
                        if (!imagePathFinal.isEmpty()) {
                            bitMapTemp[0] = BitmapFactory.decodeFile(imagePathFinal);
                        }
                        filteredBitmap = applySaturation(bitMapTemp[0], filteredSaturation);
                        break;
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Filtering on each tick only updates filteredBitmap; the preview is redrawn once,
                // on release.
                drawFaceOverlay(filteredBitmap);
            }
        });

        LinearLayout brighnes = this.findViewById(R.id.Brighnes);
        // Each filter button selects its mode, shows the slider at 0 and swaps the filter menu for
        // the slider and Apply row while hiding Reset.
        brighnes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.interstitialEnabled) {
                    AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), BasicImageActivity.this);
                }
                filterMode = 1;

                intensitySeekBar.setVisibility(View.VISIBLE);
                intensitySeekBar.setProgress(0);

                menuLayout.setVisibility(View.GONE);
                ll_seekbar.setVisibility(View.VISIBLE);
                applyBtn.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.GONE);
            }
        });
        LinearLayout contrast = this.findViewById(R.id.Contrast);
        contrast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.interstitialEnabled) {
                    AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), BasicImageActivity.this);
                }

                intensitySeekBar.setVisibility(View.VISIBLE);

                filterMode = 2;

                intensitySeekBar.setProgress(0);
                menuLayout.setVisibility(View.GONE);
                ll_seekbar.setVisibility(View.VISIBLE);
                applyBtn.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.GONE);

            }
        });

        LinearLayout grayScal = this.findViewById(R.id.GrayScal);
        grayScal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.interstitialEnabled) {
                    AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), BasicImageActivity.this);
                }
                intensitySeekBar.setVisibility(View.VISIBLE);
                filterMode = 3;
                intensitySeekBar.setProgress(0);
                menuLayout.setVisibility(View.GONE);
                ll_seekbar.setVisibility(View.VISIBLE);
                applyBtn.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.GONE);
            }
        });


        apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Overwrites the saved base file with the filtered result, so later filters and a
                // later reopening start from it.
                saveBitmap(filteredBitmap);
                menuLayout.setVisibility(View.VISIBLE);
                ll_seekbar.setVisibility(View.GONE);
                applyBtn.setVisibility(View.GONE);
                resetButton.setVisibility(View.VISIBLE);
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns to the filter menu without saving; the saved file still holds the last
                // applied image.
                menuLayout.setVisibility(View.VISIBLE);
                ll_seekbar.setVisibility(View.GONE);
                applyBtn.setVisibility(View.GONE);
                resetButton.setVisibility(View.VISIBLE);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recaptures the unfiltered layout for the preview only; nothing is saved, so the
                // next slider move still starts from the last applied image.
                Bitmap bitmap = layoutCapture.captureLayout();

                drawFaceOverlay(bitmap);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_image_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        Logger.info("onDestroy", "Filter Demo2 onDestroy...");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up goes through onBackPressed so the stored image path is cleared.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        } else if (item.getItemId() == R.id.menu_done) {

            // Done passes the template path on as "folderName" with isDouble false and finishes
            // this screen, so back from the next screen does not return here.
            Intent intent = new Intent(this, VideoCreateActivity.class);
            intent.putExtra("folderName", folderZip);
            intent.putExtra("isDouble", false);
            startActivity(intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        Logger.info("onPause", "Filter Demo2 onPause...");
        super.onPause();
    }

    @Override
    public void onResume() {

        Logger.info("onResume", "Filter Demo2 onResume...");
        super.onResume();
    }
}
