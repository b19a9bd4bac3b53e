/*
 * Renders a theme video with one or two face images overlaid by FFmpeg, then lets the user save or
 * share the result. onCreate reads the theme folder and single/double flag from the intent, sets
 * the static app folder, loads the FFmpeg binary and calls initViews. initViews shows the progress
 * dialog, may compose and save a face image, then runs the single- or double-face builder. Each
 * builder turns the theme's per-frame face lines into a filter graph written to cmd.txt, stores
 * the output path under the "VIDEO" preference and runs FFmpeg, whose progress lines drive a
 * percent label until the finished file is loaded into the player. The save and share buttons
 * later read that same "VIDEO" path.
 */
package com.calvevex.videofacechanger.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.calvevex.videofacechanger.utils.AppConstants;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.LayoutToImage;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.calvevex.videofacechanger.videoView.VideoPlayer;
import com.calvevex.videofacechanger.videoView.VideoPlayerStandard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The activity is its own click listener, so onClick dispatches the save button and the four share
 * buttons by view id.
 */
public class VideoCreateActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Duration of the theme video in seconds
     */
    long videoLength;
    /**
     * Obtained in loadFfmpeg; runFfmpegCommand calls execute on it, so it has to be set before
     * initViews runs a builder.
     */
    private FFmpeg ffmpeg;
    /**
     * Percent label inside the progress dialog's custom layout, found in initViews and updated by
     * onProgress.
     */
    private TextView progressText;
    /**
     * Set from the "faceImage" extra, and only in the sub.png branch of initViews.
     */
    private Uri faceImageUri;
    private String folderName, themeName;
    /**
     * Static and assigned in onCreate; buildPath prefixes every theme path with it, so it must be
     * assigned first.
     */
    public static String appFolderPath;
    private ProgressDialog progressDialog;
    /**
     * Shared scratch buffer: each of readFrameRate, readVideoWidth and readVideoHeight replaces it
     * with the whole text of the file it reads.
     */
    private StringBuilder fileContent;
    /**
     * Chooses buildDoubleFaceVideo over buildSingleFaceVideo in initViews, and stays false when
     * the extra is absent.
     */
    private boolean isDouble;
    private VideoPlayerStandard videoPlayer;
    Pattern timePattern = Pattern.compile("time=([\\d\\w:]+)");

    //this method calculate the percentage(%) from the string
    private float getProgressPercent(String progress) {
        // Stays 0 when the line has no "time=" or " bitrate", or when parsing fails, so the label
        // then shows 0%.
        float percent = 0;
        int start = progress.indexOf("time=");
        int end = progress.indexOf(" bitrate");
        if (start != -1 && end != -1) {
            // Skips the five characters of "time=", so for "... time=00:00:02.83 bitrate=..." the
            // substring is just the timestamp "00:00:02.83".
            start += 5;
            String durationS = progress.substring(start, end);

            if (durationS != "") {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The epoch date is put in front so that the parsed time, read in UTC, equals
                    // the elapsed milliseconds; FFmpeg prints hundredths, so a 0 makes them
                    // milliseconds: "00:00:02.83" parses to 2830.
                    String inputString2 = "1970-01-01 " + durationS + "0";
                    Logger.debug("SimpleDateFormat", "" + (int) sdf.parse(inputString2).getTime());
                    Date d = sdf.parse(inputString2);
                    int current = (int) d.getTime();
                    // Elapsed ms divided by the length in seconds and then by 10 equals ms / (s *
                    // 1000) * 100, a percentage. For example, 2830 ms of a 10 s video gives 2830 /
                    // 10 = 283, then 28. The division is done on long values, so the fraction is
                    // dropped before the float store. videoLength must be at least 1, as set by
                    // readVideoDuration.
                    percent = current / videoLength / 10;
                    Logger.debug("SimpleDateFormat", "percent" + percent + "%");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return percent;
    }


    /**
     * Joins the app folder, a subfolder and a theme name with slashes: theme "beach" and folder
     * "Themes" give appFolderPath + "/Themes/beach".
     */
    public static String buildPath(String theme, String folder_path) {
        return appFolderPath + "/" + folder_path + "/" + theme;
    }

    /**
     * Loads the FFmpeg binary and shows the unsupported-device dialog when it fails
     */
    private void loadFfmpeg() {
        try {
            // getInstance is called only while no instance is held; later calls reuse it.
            if (ffmpeg == null) {
                Logger.i("VideoCreateActivity", "ffmpeg : error");
                ffmpeg = FFmpeg.getInstance(this);
            }

            // loadBinary reports through the handler: a failure shows the same dialog as an
            // unsupported device, which ends the activity once confirmed.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Logger.i("VideoCreateActivity", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        } catch (Exception e) {
            Logger.i("VideoCreateActivity", "Exception no controlada : " + e);
        }
    }

    /**
     * Shares the last rendered video, whose path a builder stored under "VIDEO". A value of 1
     * targets WhatsApp, 2 Facebook, 3 Instagram and 0 opens a chooser; any other value does
     * nothing. Targeted shares first check that the app is installed and otherwise show a toast.
     */
    private void shareVideo(int what) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Needs a builder to have stored "VIDEO" first; with the null default, new File(null)
        // throws NullPointerException.
        String path = PrefManager.getInstance().getString("VIDEO", null);
        File file = new File(path);
        Uri uri = Uri.fromFile(file);

        // The text extra carries a store link built from this app's own package name.
        String message = "Download " + getString(R.string.app_name) + "\n\nLink = https://play.google.com/store/apps/details?id=" + getPackageName();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (what == 1) {
            if (isPackageInstalled(this, "com.whatsapp")) {
                shareIntent.setPackage("com.whatsapp");
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "Please Install Whatsapp first in your device", Toast.LENGTH_SHORT).show();
            }
        } else if (what == 2) {
            if (isPackageInstalled(this, "com.facebook.katana")) {
                shareIntent.setPackage("com.facebook.katana");
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "Please Install facebook first in your device", Toast.LENGTH_SHORT).show();
            }
        } else if (what == 3) {
            if (isPackageInstalled(this, "com.instagram.android")) {
                shareIntent.setPackage("com.instagram.android");
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, "Please Install instagram first in your device", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (what == 0)
                startActivity(Intent.createChooser(shareIntent, "share via"));
        }

    }

    /**
     * Writes the bitmap to the path kept under "IMAGE_PATH_FINAL". On first use it stores the
     * default face_temp/sub_image.jpeg path under that key. The face_temp folder is created if
     * missing.
     */
    private void saveBitmap(Bitmap bm1) {
        File folderPath;
        folderPath = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/");
        if (!folderPath.exists()) {
            folderPath.mkdirs();
        }
        File subFile;
        String str = PrefManager.getInstance().getString("IMAGE_PATH_FINAL", "");
        // An empty stored path means none was saved yet. The default is the same file that
        // buildSingleFaceVideo passes to FFmpeg as input 1.
        if (str.isEmpty()) {
            subFile = new File(Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/sub_image.jpeg");
            PrefManager.getInstance().putString("IMAGE_PATH_FINAL", subFile.getAbsolutePath());
            Logger.debug("SaveImage", "URI ==> " + subFile.getAbsolutePath());
        } else {
            subFile = new File(str);
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(subFile);
            // Writes PNG data, for which the quality value is ignored.
            bm1.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * To copy the cache file to destination folder.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Creates the parent folders and an empty destination first, so copying into a new folder
        // works.
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            // Opening the output stream truncates any existing destination, so the copy fully
            // replaces it.
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Runs the argument array. onSuccess and onFailure only log. onFinish points the player at
     * destPath and closes the dialog.
     */
    private void runFfmpegCommand(final String[] command, final String destPath) {
        try {
            // If a command is already running, this command does not run: the exception is caught,
            // the progress dialog closed and a toast shown.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    // Hides the percent label until the first progress line arrives and shows the
                    // dialog again.
                    progressText.setText("");
                    progressText.setVisibility(View.GONE);
                    progressDialog.show();

                }

                @Override
                public void onSuccess(String msg) {
                    Logger.i("VideoCreateActivity", "SUCCESS with output : " + msg);
                }

                @Override
                public void onProgress(String progress) {
                    Logger.debug("VideoCreateActivity", "progress : " + progress);
                    // Each FFmpeg progress line becomes a percent with at most two decimals, so
                    // 28.0 shows as "28%".
                    progressText.setText(new DecimalFormat("##.##").format(getProgressPercent(progress)) + "%");
                    progressText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(String s) {
                    Logger.debug("VideoCreateActivity", "FAILED with output : " + s);
                }

                @Override
                public void onFinish() {
                    Logger.debug("VideoCreateActivity", "Finished command : ffmpeg " + Arrays.toString(command));
                    File dest = new File(destPath);
                    Uri uriVideoSrc = Uri.fromFile(dest);
                    Logger.debug("VideoCreateActivity", "Finished command : ffmpeg " + dest.getAbsolutePath());
                    // The player and its Glide thumbnail both load destPath; then the dialog
                    // opened by initViews and onStart is closed.
                    videoPlayer.setUp(uriVideoSrc.toString(), 0);
                    Glide.with(VideoCreateActivity.this).load(uriVideoSrc).thumbnail(0.6f).into(videoPlayer.thumbImageView);
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Logger.debug("FFmpegCommandException", "In.." + e.getMessage());
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Treats the package as installed when PackageManager returns its info; NameNotFoundException
     * yields false.
     */
    private boolean isPackageInstalled(Context context, String targetPackage) {
        PackageManager packages = context.getPackageManager();
        try {
            packages.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Shows the device-not-supported dialog; confirming it closes the activity
     */
    private void showUnsupportedDialog() {
        // The dialog cannot be cancelled, so OK is the only way out, and it finishes the activity.
        new AlertDialog.Builder(VideoCreateActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VideoCreateActivity.this.finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * Read the video duration in seconds
     */
    private void readVideoDuration(String pth) {
        // MediaPlayer.create gives null when the video cannot be prepared, so theme.mp4 must exist
        // and be playable here.
        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(pth));
        // toSeconds truncates: a 10,900 ms clip gives 10, the value getProgressPercent divides by.
        videoLength = TimeUnit.MILLISECONDS.toSeconds(mp.getDuration());
        // Released at once, because the player is only used to read the duration.
        mp.release();
        Logger.i("VideoCreateActivity", "onStart: VideoLeng -> " + videoLength);
    }

    /**
     * Read the Text in the file
     */
    private String readFileText(String path) {
        // Each line gets a trailing '\n', so split("\n") by a caller drops the final empty part
        // and yields exactly the lines; an empty file gives one empty element.
        StringBuilder text = new StringBuilder();
        File yourFile = new File(path);
        Logger.debug("yourFilePath", "In." + path);
        try {
            BufferedReader br = new BufferedReader(new FileReader(yourFile));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            Logger.debug("IOException", "In.." + e.getMessage());
        }

        return text.toString();
    }

    /**
     * Sets the custom title view inside the toolbar and turns on the up arrow, which
     * onOptionsItemSelected treats as back.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        TextView mTitleTextView = toolbar.findViewById(R.id.txtTitle_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mTitleTextView.setText(getString(R.string.title_save));
    }

    /**
     * Read the Frame Rate  value from the theme file
     */
    private String readFrameRate(String path) {
        // Returns the value after the "frame_video" key in infor.txt, e.g. "24" from "frame_video
        // 24". It returns an empty string when the key is absent; with several such lines the last
        // one wins.
        String rateVideo = "";
        File yourFile = new File(path);
        Logger.debug("yourFilePath", "In." + path);
        fileContent = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(yourFile));
            String line;

            while ((line = br.readLine()) != null) {
                fileContent.append(line);
                fileContent.append('\n');
            }
            br.close();
        } catch (IOException e) {
            Logger.debug("IOException", "In.." + e.getMessage());
        }
        Logger.debug("read_FrameVideo", "" + fileContent.toString());

        String[] split2 = fileContent.toString().split("\n");
        Logger.debug("read_FrameVideo", "" + split2.toString());
        for (int i = 0; i < split2.length; i++) {
            // Every line of the file must hold a name and a value separated by a space, since
            // nameValue[1] is read for each line.
            String[] nameValue = split2[i].split(" ");
            String name = nameValue[0];
            String value = nameValue[1];
            if (nameValue[0].equalsIgnoreCase("frame_video")) {
                Logger.debug("read_FrameVideo", "In" + name + "<==>" + value);
                rateVideo = value;
            } else {
                Logger.debug("read_FrameVideo", "Out");
            }
        }
        return rateVideo;
    }

    /**
     * Wires the buttons and opens the progress dialog. In the sub.png case it composes and saves
     * the face image, then starts the video build.
     */
    private void initViews() {
        AppUtils.loadBannerAd(VideoCreateActivity.this, this.findViewById(R.id.bottom_banner));
        videoPlayer = findViewById(R.id.videoplayer);
        FrameLayout screenshot = findViewById(R.id.save_image1);
        ImageView faceImg = findViewById(R.id.face1);
        ImageView subImg = findViewById(R.id.sub1);
        LinearLayout saveVideo = findViewById(R.id.ll_save);
        saveVideo.setOnClickListener(this);
        LinearLayout share_whatsapp = findViewById(R.id.ll_whatsapp);
        share_whatsapp.setOnClickListener(this);
        LinearLayout share_insta = findViewById(R.id.ll_insta);
        share_insta.setOnClickListener(this);
        LinearLayout save_facebook = findViewById(R.id.ll_facebook);
        save_facebook.setOnClickListener(this);
        LinearLayout save_more = findViewById(R.id.ll_more);
        save_more.setOnClickListener(this);
        // Shown before setContentView: ProgressDialog builds its own layout when first shown,
        // which would replace a content view set earlier.
        progressDialog = new ProgressDialog(VideoCreateActivity.this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_bar_video);
        // Looked up only after setContentView, since the label lives in progress_bar_video.
        progressText = progressDialog.findViewById(R.id.process);
        // The theme folder name is themeName without ".zip". The face compositing below runs only
        // when the theme has sub.png and no edit_thumb.txt.
        String filePath = AppUtils.getAppFolder(VideoCreateActivity.this) + File.separator + themeName.replace(".zip", "") + File.separator + "edit_thumb.txt";
        File file_edit = new File(filePath);
        String filePath1 = AppUtils.getAppFolder(VideoCreateActivity.this) + File.separator + themeName.replace(".zip", "") + File.separator + "sub.png";
        File file3 = new File(filePath1);
        if (file3.exists() && !file_edit.exists()) {
            Logger.debug("file3", "exist");
            // Without the "faceImage" extra, faceImageUri keeps its earlier value.
            if (getIntent().hasExtra("faceImage")) {
                faceImageUri = Uri.parse(getIntent().getStringExtra("faceImage"));
            }
            Bitmap imageBitmap = null;
            Bitmap myBitmap = null;
            try {
                imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), faceImageUri);
                myBitmap = BitmapFactory.decodeFile(file3.getAbsolutePath());
                Logger.debug("location", "IN." + filePath1);
                faceImg.setImageBitmap(imageBitmap);
                subImg.setImageBitmap(myBitmap);
                // LayoutToImage is given the screenshot FrameLayout that holds the two image views
                // just filled.
                LayoutToImage layoutToImage = new LayoutToImage(VideoCreateActivity.this, screenshot);
                Bitmap b = layoutToImage.captureLayout();
                // The captured bitmap is written to disk by saveBitmap.
                saveBitmap(b);
            } catch (IOException e) {
                Logger.debug("IOException", "In.." + e.getMessage());
            }

        }
        // The build runs after saveBitmap, so in the sub.png case the face_temp image is on disk
        // before FFmpeg starts.
        if (isDouble) {
            buildDoubleFaceVideo();
        } else {
            buildSingleFaceVideo();
        }
    }

    /**
     * Read the Video width value from the theme file
     */
    private String readVideoWidth(String path) {
        // Reads a "size_video" line such as "size_video 720x1280" and returns the part before "x",
        // "720". It returns an empty string when the key is absent. The value must contain an "x",
        // since array[1] is read.
        String videoWidth = "";
        File yourFile = new File(path);
        Logger.debug("yourFilePath", "In." + path);
        fileContent = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(yourFile));
            String line;

            while ((line = br.readLine()) != null) {
                fileContent.append(line);
                fileContent.append('\n');
            }
            br.close();
        } catch (IOException e) {
            Logger.debug("IOException", "In.." + e.getMessage());
        }
        Logger.debug("read_FrameVideo", "" + fileContent.toString());

        String[] split2 = fileContent.toString().split("\n");
        Logger.debug("read_FrameVideo", "" + split2.toString());
        for (int i = 0; i < split2.length; i++) {
            String[] nameValue = split2[i].split(" ");
            String name = nameValue[0];
            String value = nameValue[1];
            if (nameValue[0].equalsIgnoreCase("size_video")) {
                String array[] = value.split("x");
                Logger.debug("read_FrameVideo", "In" + array[0] + "<==>" + array[1]);
                videoWidth = array[0];
            } else {
                Logger.debug("read_FrameVideo", "Out");
            }
        }
        return videoWidth;
    }

    /**
     * Builds the filter script for a single face and runs the FFmpeg command
     */
    private void buildSingleFaceVideo() {
        // Parses infor.txt as face lines followed by one settings line, then builds the graph,
        // writes it to cmd.txt and runs FFmpeg into a new VID-<millis> file.
        String theme1 = themeName.replace(".zip", "");
        String themeDir = buildPath(theme1, "Themes");
        Logger.debug("themeDir", "In.." + themeDir);
        File dest = new File(AppUtils.getVideoDir(this), "VID-" + System.currentTimeMillis() + AppConstants.VIDEO_EXTENSION);
        Logger.debug("VideoCreateActivity", "startTrim: dest1: " + AppUtils.getVideoDir(this) + "VID-" + System.currentTimeMillis() + AppConstants.VIDEO_EXTENSION);
        // Fixed face image given to FFmpeg as input 1; it matches saveBitmap's default path.
        String imagePath = Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/sub_image.jpeg";
        Logger.debug("VideoCreateActivity", "startTrim: dest: " + dest.getAbsolutePath());
        String withoutAudio = dest.getAbsolutePath();
        // Stored before running, so the save and share buttons find this output path.
        PrefManager.getInstance().putString("VIDEO", withoutAudio);
        String textF = readFileText(themeDir + "/infor.txt");
        String[] single_face = textF.split("\n");
        // Every line but the last is a face line. In the last line, field 0 is used as the size
        // for nullsrc and scale, and field 6 as the frame rate.
        String lastLine = single_face[single_face.length - 1];//read last line
        String[] lastFields = lastLine.split(" ");
        Logger.debug("createCmdSingleFace", "lastFields" + lastFields[0]);
        // The settings line therefore needs at least seven space-separated fields.
        String rateVideo = lastLine.split(" ")[6];
        Logger.debug("rateVideo", "In..." + rateVideo);

        // Sets videoLength before FFmpeg starts sending progress lines.
        readVideoDuration(themeDir + "/theme.mp4");
        // Input 0 is theme.mp4 read at its native rate (-re) and input 1 is the face image; -y
        // overwrites the output.
        String cmd1 = "-y -re -i" + " " + themeDir + "/theme.mp4" + " -i" + " " + imagePath;
        String basic_CMD = cmd1 + " -filter_complex_script ";



        // The graph starts with a blank canvas [base] and the theme video scaled to the same size
        // as [upper0].
        String cmd2 = "nullsrc=size=" + lastFields[0] + "[base];[0:v]setpts=PTS-STARTPTS,scale=" + lastFields[0] + "[upper0];";

        ArrayList<Float> widthFaces = new ArrayList<>();
        // one scaled face, [upper(i+1)], per face line
        for (int i = 0; i < single_face.length - 1; ) {
            Logger.debug("data", "length1 => " + i);
            String dataType = single_face[i];
            String[] faceIn = dataType.split(" ");
            // A line without a size (fewer than four fields) or with size 0 gives size 0; that face
            // is moved out of the frame below.
            float facesize = faceIn.length > 3 ? Float.parseFloat(faceIn[3]) : 0;
            // Face size is a percent of 640 pixels: 25 gives 160, used as both width and height of
            // the scaled face.
            float fsize = (640 * facesize) / 100;

            // i is advanced before the label is built, so face line i gets [upper(i+1)] and
            // [upper0] stays the video.
            i++;
            String rotation = "";
            if (faceIn.length > 4) {
                String rot = faceIn[4];
                // The angle is given in degrees and turned into radians in the expression. c=none
                // leaves the uncovered corners transparent, and rotw/roth size the output to fit
                // the turned image.
                rotation = ",rotate=" + rot + "*PI/180:c=none:ow=rotw(0):oh=roth(0)";
            }
            cmd2 = cmd2 + "[1:v]setpts=PTS-STARTPTS,scale=" + fsize + ":" + fsize + rotation + "[upper" + i + "];";
            // widthFaces index i matches face line i for the placement loop below.
            widthFaces.add(fsize);

        }

        // First overlay puts the video on the canvas; shortest=1 ends the output with the shorter
        // of the two inputs.
        String cmd3 = cmd2 + "[base][upper0]overlay=shortest=1:x=0:y=0";

        for (int i = 0; i < single_face.length - 1; i++) {
            Logger.debug("data", "length2 => " + i);
            String dataType = single_face[i];
            String[] faceIn = dataType.split(" ");
            String startPoint = faceIn[0];
            // Start frame over the frame rate gives the start time in seconds.
            float startTime = Float.parseFloat(startPoint) / Integer.parseInt(rateVideo);
            Logger.debug("startTime", "startTime => " + startTime);

            // End defaults to the start, so a lone frame shows the face only at that instant. When
            // the next line is the very next frame, the end moves to that frame's time: frames 48
            // and 49 at 24 give 2.0 to about 2.042.
            float endTime = Float.parseFloat(startPoint) / Integer.parseInt(rateVideo);

            // The bound stops before the settings line, so it is never read as a face.
            if ((i + 1) < single_face.length - 1) {//check next line
                String dataType1 = single_face[i + 1];
                String[] faceIn1 = dataType1.split(" ");
                String startPoint1 = faceIn1[0];
                if (Integer.parseInt(startPoint1) == Integer.parseInt(startPoint) + 1) {
                    endTime = Float.parseFloat(startPoint1) / Integer.parseInt(rateVideo);
                }
            }

            String[] xyValue = dataType.split(" ");
            float faceX = Float.parseFloat(xyValue[1]);
            float faceY = Float.parseFloat(xyValue[2]);
            float fsize = widthFaces.get(i);

            // x and y are the face centre; half the size is subtracted for the top-left corner.
            // Centre 300,400 with size 160 gives 220,320.
            String left = faceX - (fsize / 2) + "";
            String top = faceY - (fsize / 2) + "";
            // a face of size 0 is moved out of the frame
            if (fsize == 0) {
                left = "3000";
                top = "3000";
            }
            // Each face chains onto the previous result through [tmp i]. enable='between(...)'
            // shows it only in its time window, and shortest=0 keeps the full video length.
            cmd3 = cmd3 + "[tmp" + i + "];[tmp" + i + "][upper" + (i + 1) + "]overlay=shortest=0:enable='between=(t," + startTime + "," + endTime + ")':x=" + left + ":y=" + top;

        }
        // FFmpeg reads the graph from this file through -filter_complex_script named in the
        // command.
        writeTextFile(cmd3, AppUtils.getTempDir(this), "cmd.txt");

        String basic_CMD2 = basic_CMD + AppUtils.getTempDir(this) + "/cmd.txt";

        // libx264 at crf 1 with the ultrafast preset and a keyframe every 120 frames; audio is
        // copied; the last argument is the output path.
        basic_CMD2 = basic_CMD2 + " -threads 8 -vcodec mpeg4 -c:v libx264 -pix_fmt yuv420p -crf 1 -tune zerolatency -c:a copy -preset ultrafast -g 120" + " " + withoutAudio;
        // Splitting on spaces means no path in the command may contain a space, or it would become
        // two arguments.
        String[] command = basic_CMD2.split(" ");

        Logger.debug("command", "In.." + Arrays.toString(command));

        runFfmpegCommand(command, withoutAudio);
    }

    /**
     * Read the Video Height value from the theme file
     */
    private String readVideoHeight(String path) {
        String videoHeight = "";
        File yourFile = new File(path);
        Logger.debug("yourFilePath", "In." + path);
        fileContent = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(yourFile));
            String line;

            while ((line = br.readLine()) != null) {
                fileContent.append(line);
                fileContent.append('\n');
            }
            br.close();
        } catch (IOException e) {
            Logger.debug("IOException", "In.." + e.getMessage());
        }
        Logger.debug("read_FrameVideo", "" + fileContent.toString());

        String[] split2 = fileContent.toString().split("\n");
        Logger.debug("read_FrameVideo", "" + split2.toString());
        for (int i = 0; i < split2.length; i++) {
            String[] nameValue = split2[i].split(" ");
            String name = nameValue[0];
            String value = nameValue[1];
            if (nameValue[0].equalsIgnoreCase("size_video")) {
                String array[] = value.split("x");
                Logger.debug("read_FrameVideo", "In" + array[0] + "<==>" + array[1]);
                videoHeight = array[1];
            } else {
                Logger.debug("read_FrameVideo", "Out");
            }
        }
        return videoHeight;
    }

    /**
     * Builds the filter script for two faces and runs the FFmpeg command
     */
    private void buildDoubleFaceVideo() {
        // Same output naming as the single-face path.
        File dest = new File(AppUtils.getVideoDir(this), "VID-" + System.currentTimeMillis() + AppConstants.VIDEO_EXTENSION);
        // Inputs 1 and 2 are fixed face_temp files for the first and second face.
        String face1Image = Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/sub_image1.jpeg";
        String face2Image = Environment.getExternalStorageDirectory() + "/.Add_Face_To_Video_Status/face_temp/sub_image2.jpeg";
        Logger.debug("VideoCreateActivity", "startTrim: dest: " + dest.getAbsolutePath());
        String withoutAudio = dest.getAbsolutePath();
        PrefManager.getInstance().putString("VIDEO", withoutAudio);

        String theme1 = themeName.replace(".zip", "");
        String themeDir = buildPath(theme1, "Themes");
        Logger.debug("themeDir", "In.." + themeDir);
        // Here infor.txt is a key-value file; each reader reopens it and replaces fileContent.
        String frameRate = readFrameRate(themeDir + "/infor.txt");
        String videoWidth = readVideoWidth(themeDir + "/infor.txt");
        String videoHeight = readVideoHeight(themeDir + "/infor.txt");
        // face1.txt and face2.txt hold one line per frame for each face: frame, centre x, centre
        // y, then optional size and angle.
        String textF1 = readFileText(themeDir + "/face1.txt");
        String textF2 = readFileText(themeDir + "/face2.txt");
        readVideoDuration(themeDir + "/theme.mp4");

        if (textF1 != null && textF2 != null) {
            String[] f1 = textF1.split("\n");
            String[] f2 = textF2.split("\n");

            String themeVideoPath = themeDir + "/theme.mp4";
            String cmd = "-y -re -i " + themeVideoPath;
            // -r placed before the first face input sets the rate at which that still image is
            // read to the theme's frame rate.
            cmd = cmd + " -r " + frameRate + " -i " + face1Image + " -i " + face2Image;
            String basic_CMD = cmd + " -filter_complex_script ";
            // Canvas and scaled video both use size_video: 720 and 1280 give 720x1280.
            String cmd2 = "nullsrc=size=" + videoWidth + "x" + videoHeight + "[base];[0:v]setpts=PTS-STARTPTS,scale=" + videoWidth + "x" + videoHeight + "[video_original];";
            ArrayList<Float> widthFace1 = new ArrayList<>();
            ArrayList<Float> widthFace2 = new ArrayList<>();
            // f2 is indexed by f1's positions, so face2.txt needs at least as many lines as
            // face1.txt.
            for (int i = 0; i < f1.length; i++) {
                String dataType1 = f1[i];
                String dataType2 = f2[i];
                String[] faceIn = dataType1.split(" ");
                String[] faceIn2 = dataType2.split(" ");
                float fsize1 = 0;
                float fsize2 = 0;
                // A line with fewer than four fields leaves the size at 0, which places that face
                // outside the frame later.
                if (faceIn.length > 3) {
                    float facesize = Float.parseFloat(faceIn[3]);

                    fsize1 = (640 * facesize) / 100;
                }
                if (faceIn2.length > 3) {
                    float facesize1 = Float.parseFloat(faceIn2[3]);

                    fsize2 = (640 * facesize1) / 100;
                }

                String rotation1 = "";
                String rotation2 = "";
                if (faceIn.length > 4) {
                    String rot = faceIn[4];
                    rotation1 = ",rotate=" + rot + "*PI/180:c=none:ow=rotw(0):oh=roth(0)";
                }
                if (faceIn2.length > 4) {
                    String rot2 = faceIn2[4];
                    rotation2 = ",rotate=" + rot2 + "*PI/180:c=none:ow=rotw(0):oh=roth(0)";
                }

                // Each frame gets its own scaled copies, [face1_i] from input 1 and [face2_i] from
                // input 2.
                cmd2 = cmd2 + "[1:v]setpts=PTS-STARTPTS,scale=" + fsize1 + ":" + fsize1 + rotation1 + "[face1_" + i + "];";
                cmd2 = cmd2 + "[2:v]setpts=PTS-STARTPTS,scale=" + fsize2 + ":" + fsize2 + rotation2 + "[face2_" + i + "];";
                widthFace1.add(fsize1);
                widthFace2.add(fsize2);
            }

            String cmd3 = cmd2 + "[base][video_original]overlay=shortest=1:x=0:y=0";

            for (int i = 0; i < f1.length; i++) {
                String dataType1 = f1[i];
                String[] faceIn1 = dataType1.split(" ");

                String startPoint1 = faceIn1[0];
                // Frame numbers become seconds at the frame_video rate: frame 48 at 24
                // gives 2.0.
                float parseFloatStart1 = Float.parseFloat(startPoint1) / Integer.parseInt(frameRate);
                float parseFloatEnd1 = Float.parseFloat(startPoint1) / Integer.parseInt(frameRate);
                // No settings line ends these files, so the next-frame check covers the whole
                // array.
                if ((i + 1) < f1.length) {//check next line

                    String dataType1Next = f1[i + 1];
                    String startPoint_next = dataType1Next.split(" ")[0];
                    if (Integer.parseInt(startPoint_next) == Integer.parseInt(startPoint1) + 1) {
                        parseFloatEnd1 = Float.parseFloat(startPoint_next) / Integer.parseInt(frameRate);
                    }
                }

                String[] xyValue1 = dataType1.split(" ");
                float face1X = Float.parseFloat(xyValue1[1]);
                float face1Y = Float.parseFloat(xyValue1[2]);

                String dataType2 = f2[i];
                String[] faceIn2 = dataType2.split(" ");

                String startPoint2 = faceIn2[0];
                float parseFloatStart2 = Float.parseFloat(startPoint2) / Integer.parseInt(frameRate);
                float parseFloatEnd2 = Float.parseFloat(startPoint2) / Integer.parseInt(frameRate);

                if ((i + 1) < f2.length) {//check next line

                    String dataType1Next = f2[i + 1];
                    String startPoint_next = dataType1Next.split(" ")[0];
                    if (Integer.parseInt(startPoint_next) == Integer.parseInt(startPoint2) + 1) {
                        parseFloatEnd2 = Float.parseFloat(startPoint_next) / Integer.parseInt(frameRate);
                    }
                }

                String[] xyValue2 = dataType2.split(" ");
                float face2X = Float.parseFloat(xyValue2[1]);
                float face2Y = Float.parseFloat(xyValue2[2]);

                float fsize1 = widthFace1.get(i);
                float fsize2 = widthFace2.get(i);

                // Same centre-to-corner step as the single-face path, applied to each face.
                String left1 = face1X - (fsize1 / 2) + "";
                String top1 = face1Y - (fsize1 / 2) + "";
                // a face of size 0 is moved out of the frame
                if (fsize1 == 0) {
                    left1 = "3000";
                    top1 = "3000";
                }
                String left2 = face2X - (fsize2 / 2) + "";
                String top2 = face2Y - (fsize2 / 2) + "";
                if (fsize2 == 0) {
                    left2 = "3000";
                    top2 = "3000";
                }
                // The previous result is labelled [layer i], face 1 is overlaid into [layer_temp
                // i], then face 2. The unlabelled result feeds the next frame's [layer i+1].
                String str = cmd3 + "[layer" + i + "];";
                str = str + "[layer" + i + "][face1_" + i + "]overlay=shortest=0:enable='between=(t," + parseFloatStart1 + "," + parseFloatEnd1 + ")':x=" + left1 + ":y=" + top1 + "[layer_temp" + i + "];";
                str = str + "[layer_temp" + i + "][face2_" + i + "]overlay=shortest=0:enable='between=(t," + parseFloatStart2 + "," + parseFloatEnd2 + ")':x=" + left2 + ":y=" + top2;
                cmd3 = str;
            }
            // Same script file and encoder arguments as the single-face path.
            writeTextFile(cmd3, AppUtils.getTempDir(this), "cmd.txt");

            String basic_CMD2 = basic_CMD + AppUtils.getTempDir(this) + "/cmd.txt";

            basic_CMD2 = basic_CMD2 + " -threads 8 -vcodec mpeg4 -c:v libx264 -pix_fmt yuv420p -crf 1 -tune zerolatency -c:a copy -preset ultrafast -g 120" + " " + withoutAudio;
            String[] command = basic_CMD2.split(" ");
            Logger.debug("command", "In.." + Arrays.toString(command));
            runFfmpegCommand(command, withoutAudio);
        }
    }

    /**
     * Overwrites dirn/name with Data; errors are only printed.
     */
    public void writeTextFile(String Data, String dirn, String name) {
        try {
            File save = new File(dirn, name);
            FileWriter fw = new FileWriter(save);
            fw.append(Data);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Releases the player before the activity finishes.
        videoPlayer.release();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Copies the rendered video to a new VID-<millis> file in the creations folder; the
        // rendered file itself stays where it is.
        if (v.getId() == R.id.ll_save) {
            String str = PrefManager.getInstance().getString("VIDEO", null);
            String destVideoPath = AppUtils.getCreationsDir(this) + "VID-" + System.currentTimeMillis() + AppConstants.VIDEO_EXTENSION;
            File videoApp = new File(str);
            File videoAppNew = new File(destVideoPath);
            try {
                copyFile(videoApp, videoAppNew);
                Toast.makeText(this, "Video Save SuccessFully", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                // A failed copy is only printed, and no toast is shown.
                e.printStackTrace();
            }

        } else if (v.getId() == R.id.ll_whatsapp) {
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
        setContentView(R.layout.activity_video_create);
        // The "folderName" extra is required: themeName is its last path segment, so
        // "Themes/beach.zip" gives "beach.zip".
        if (getIntent().hasExtra("folderName")) {
            folderName = getIntent().getStringExtra("folderName");
        }
        if (getIntent().hasExtra("isDouble")) {
            isDouble = getIntent().getBooleanExtra("isDouble", false);
        }
        themeName = folderName.substring(folderName.lastIndexOf("/") + 1);
        Logger.debug("title", "" + themeName);
        // Assigned before initViews, whose builders call buildPath.
        appFolderPath = AppUtils.getAppFolder(this);
        // FFmpeg is loaded before initViews starts a command.
        loadFfmpeg();
        setupToolbar();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the player is released there too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when a share target opens over this screen.
        VideoPlayer.releaseAllVideos();
    }


}
