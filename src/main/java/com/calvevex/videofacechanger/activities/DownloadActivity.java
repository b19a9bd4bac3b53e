/*
 * Downloads a video template archive from the URL passed in the Folder_ZIP extra, shows its
 * progress, unpacks it into the app folder and then asks the server which editing screen comes
 * next. onCreate reads the extras, derives zipFileName and calls downloadVideo. PRDownloader's
 * completion callback starts a worker thread that finds the archive and calls unzip. When unzip
 * succeeds it deletes the archive and calls requestDownloadInfo on the UI thread. The server's
 * reply then opens TwoFaceActivity, VideoCreateActivity or BasicImageActivity, depending on marker
 * files in the extracted folder. All of these steps share the URL, zipFileName, downloadId and the
 * progress views.
 */
package com.calvevex.videofacechanger.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.calvevex.videofacechanger.utils.AppConstants;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.NetworkUtils;
import com.calvevex.videofacechanger.utils.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends AppCompatActivity {
    /**
     * Download URL taken from the Folder_ZIP extra; it is given to PRDownloader as the source and
     * passed on unchanged to whichever screen comes next.
     */
    private String folderName;
    /**
     * Sent as vdo_id in the get-download request.
     */
    private String videoId;
    private String thumbPath;
    /**
     * PRDownloader id of the current download; downloadVideo checks its status to pause or resume
     * instead of starting again, and onError sets it back to 0.
     */
    private int downloadId;
    /**
     * Face picture chosen on an earlier screen, passed on as a string extra named faceImage to the
     * next screen.
     */
    private Uri faceImageUri;

    /**
     * Last path segment of folderName, for example clip12.zip. It names the downloaded file and
     * identifies it when the app folder is scanned for the archive. Without .zip it names the
     * subfolder where requestDownloadInfo looks for marker files.
     */
    private String zipFileName;
    private FrameLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Spinner shown while get-download runs; it is dismissed on failure and at the start of reply
     * handling.
     */
    private Dialog loadingDialog;

    /**
     * Uses the layout's toolbar as the action bar with a back arrow, and writes the title into the
     * toolbar's own TextView rather than the action bar title.
     */
    private void setupToolbar() {
        // Get the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar_download);
        setSupportActionBar(toolbar);
        TextView txtTitle = toolbar.findViewById(R.id.txtTitle_download);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        // enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        txtTitle.setText(getString(R.string.title_download));

    }

    /**
     * Posts the user token and video id to get-download.php and, on a true success flag, opens the
     * editor that fits the extracted template; without a network it only shows a toast.
     */
    private void requestDownloadInfo() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            loadingDialog = AppUtils.showLoadingDialog(this);
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            // PREF_AUTH_TOKEN goes into the authentication header and pref_token goes into the
            // form body as usr_tkn.
            String token = PrefManager.getInstance().getString("PREF_AUTH_TOKEN", null);
            final String usrToken = PrefManager.getInstance().getString("pref_token", null).toString();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build();
            //Create Builder and add parameters
            FormBody formBody = new FormBody.Builder()
                    .add("usr_tkn", usrToken)
                    .add("vdo_id", videoId)
                    .build();

            Request request = new Request.Builder()
                    .url(AppConstants.API_URL + "get-download.php?")
                    .post(formBody)
                    .addHeader("authentication", token)
                    .build();

            // enqueue runs the call on an OkHttp thread, so each callback switches to the UI
            // thread with runOnUiThread before touching dialogs, toasts or starting activities.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissDialog(loadingDialog);
                            Logger.d("get-download.php?", "onFailure." + e.getMessage());
                            Toast.makeText(DownloadActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the callback thread, because reading it can block
                    // on the network, which Android forbids on the main thread. string() consumes
                    // the body, so it is read only once and the text is kept.
                    final String responseText = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppUtils.dismissDialog(loadingDialog);
                                final JSONObject jsonObject = new JSONObject(responseText);
                                Logger.d("get-download.php?", "onResponse." + responseText);

                                // Screen choice after success, with zipFileName clip12.zip: if
                                // clip12/edit_thumb.txt exists in the app folder, IMAGE_PATH_FINAL
                                // is cleared and BasicImageActivity opens. Otherwise
                                // clip12/face1.txt selects TwoFaceActivity, and without it
                                // VideoCreateActivity opens with isDouble false. Each branch
                                // finishes this activity, so back does not return to the download
                                // screen.
                                if (jsonObject.getBoolean("success")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            File dfile = new File(AppUtils.getAppFolder(DownloadActivity.this) + File.separator + zipFileName.replace(".zip", "") + File.separator + "edit_thumb.txt");
                                            if (!dfile.exists()) {

                                                File file = new File(AppUtils.getAppFolder(DownloadActivity.this) + File.separator + zipFileName.replace(".zip", "") + File.separator + "face1.txt");
                                                if (file.exists()) {
                                                    Intent i = new Intent(DownloadActivity.this, TwoFaceActivity.class);
                                                    i.putExtra("Folder_ZIP", folderName);
                                                    i.putExtra("faceImage", faceImageUri.toString());
                                                    startActivity(i);
                                                    DownloadActivity.this.finish();
                                                } else {
                                                    Intent intent = new Intent(DownloadActivity.this, VideoCreateActivity.class);
                                                    intent.putExtra("folderName", folderName);
                                                    intent.putExtra("isDouble", false);
                                                    intent.putExtra("faceImage", faceImageUri.toString());
                                                    startActivity(intent);
                                                    DownloadActivity.this.finish();
                                                    Logger.d("finalPath Not available", "In..");
                                                }

                                            } else {
                                                PrefManager.getInstance().putString("IMAGE_PATH_FINAL", "");
                                                Intent intent = new Intent(DownloadActivity.this, BasicImageActivity.class);
                                                intent.putExtra("Folder_ZIP", folderName);
                                                intent.putExtra("faceImage", faceImageUri.toString());
                                                startActivity(intent);
                                                DownloadActivity.this.finish();
                                            }
                                        }
                                    });

                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                Logger.d("Finish", "message" + jsonObject.getString("message"));
                                            } catch (JSONException e) {
                                                Logger.d("JSONException", "" + e);
                                            }
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                AppUtils.dismissDialog(loadingDialog);
                                Toast.makeText(DownloadActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.msg_error_internet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Acts as a toggle. A running download is paused and a paused one is resumed. Otherwise a new
     * download of folderName into the app folder is started under the name zipFileName. onCreate
     * calls it once at start.
     */
    public void downloadVideo() {
        final String dirPath = AppUtils.getAppFolder(this);

        Logger.d("DownloadVideo", "dirPath" + dirPath);
        if (folderName != null) {
            if (Status.RUNNING == PRDownloader.getStatus(downloadId)) {
                PRDownloader.pause(downloadId);
                return;
            }
            // The progress panel is shown for a resume or a new start, but not when pausing.
            progressLayout.setVisibility(View.VISIBLE);
            if (Status.PAUSED == PRDownloader.getStatus(downloadId)) {
                PRDownloader.resume(downloadId);
                return;
            }
            // PRDownloader.download takes the URL, target directory and file name; start returns
            // the id kept in downloadId for the status checks above.
            downloadId = PRDownloader.download(folderName, dirPath, zipFileName)
                    .build().setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // Percent of bytes received, computed as a long before the cast; for
                            // example 512000 of 2048000 bytes gives 25.
                            long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                            progressBar.setProgress((int) progressPercent);
                            Logger.d("progressPercent", "=> " + String.valueOf((int) progressPercent) + "%");
                            progressText.setText(String.valueOf((int) progressPercent) + "%");
                        }
                    }).start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            progressText.setText("UnZiping");
                            // Extract the downloaded archive, found in the download folder, off the UI thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Every entry of the app folder is checked, and only the one
                                    // whose name equals zipFileName is unzipped into that same
                                    // folder; other files and folders there are ignored.
                                    File f = new File(AppUtils.getAppFolder(DownloadActivity.this));
                                    File[] files = f.listFiles();
                                    for (File file : files) {

                                        String zFileName = file.getAbsolutePath();
                                        String fileName = zFileName.substring(zFileName.lastIndexOf("/") + 1);
                                        Logger.d("title", "" + fileName);
                                        if (!fileName.equals(zipFileName)) {
                                            Logger.d("titleExist", "not used");
                                        } else {
                                            Logger.d("titleExist", "used" + file.getAbsolutePath());
                                            try {
                                                unzip(file.getAbsolutePath() + File.separator, f.getAbsolutePath());
                                            } catch (IOException e1) {
                                                Logger.d("IOException", "In.." + e1.getMessage());
                                            }
                                        }
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onError(Error error) {
                            Toast.makeText(DownloadActivity.this, "Downloading Failed Please try again", Toast.LENGTH_SHORT).show();
                            progressText.setText("");
                            progressBar.setProgress(0);
                            downloadId = 0;
                            progressLayout.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Without a URL nothing is downloaded and only a toast is shown.
            Toast.makeText(this, "Your Video Is not Avilable.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when target, after getCanonicalPath resolves .. and symbolic links, is dir itself or
     * lies beneath it. The separator is added before the prefix test so that dir /data/app does
     * not accept /data/app2/x. For example, an entry named ../../x resolves outside and returns
     * false.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String dest = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return dest.equals(base) || dest.startsWith(prefix);
    }

    /**
     * Extracts each entry of zipFile below location, creating directories as needed and
     * overwriting existing files. It then deletes the archive and calls requestDownloadInfo on the
     * UI thread. It runs on the worker thread started by onDownloadComplete. Any exception stops
     * the extraction and shows a toast instead of making the request.
     */
    public void unzip(String zipFile, String location) throws IOException {
        int size;
        int BUFFER_SIZE = 1024;

        try {
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            File file = new File(zipFile);
            // A directory path is not an archive, so the method returns without extracting,
            // deleting or requesting.
            if (file.isDirectory()) {
                Logger.d("isDirectory", "" + file.getAbsolutePath());
                return;
            }
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            Logger.d("ZipInputStream", "" + zin.toString());
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = location + File.separator + ze.getName();
                    Logger.d("path", "" + path);
                    // Entries whose name would land outside location, such as ../x, are skipped
                    // rather than written.
                    if (!isInsideDirectory(f, new File(path))) {
                        Logger.d("path", "skipped entry outside " + f.getAbsolutePath());
                        zin.closeEntry();
                        continue;
                    }
                    if (ze.isDirectory()) {
                        File unzipFile = new File(path);
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // false opens the file for overwriting, so a re-extracted archive replaces
                        // older copies.
                        FileOutputStream fout = new FileOutputStream(path, false);
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[BUFFER_SIZE];
                            // Copies the current entry in chunks of up to 1024 bytes; read returns
                            // -1 at the end of this entry, not of the whole archive.
                            while ((size = zin.read(buffer)) != -1) {
                                baos.write(buffer, 0, size);
                                byte[] zipData = baos.toByteArray();
                                fout.write(zipData);
                                baos.reset();
                            }
                            zin.closeEntry();
                        } finally {
                            Logger.d("Done", "In..");
                            fout.close();
                        }
                    }
                }
            } finally {
                Logger.d("Done", "In..");
                zin.close();
            }
            // Only reached after every entry was processed without an exception.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressText.setText("Done");
                    // The archive is removed once fully extracted, then the server is asked for the next step
                    new File(zipFile).delete();
                    requestDownloadInfo();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("unzip", "Unzip exception", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DownloadActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        setupToolbar();

        // Each extra is optional; an absent one leaves its field null.
        if (getIntent().hasExtra("Folder_ZIP")) {
            folderName = getIntent().getStringExtra("Folder_ZIP");
        }
        if (getIntent().hasExtra("videoID")) {
            videoId = getIntent().getStringExtra("videoID");
        }
        if (getIntent().hasExtra("imagePath")) {
            faceImageUri = Uri.parse(getIntent().getStringExtra("imagePath"));
        }
        if (getIntent().hasExtra("thumb")) {
            thumbPath = getIntent().getStringExtra("thumb");
        }

        Logger.d("videoLink", "In..." + folderName);
        // Example: a Folder_ZIP of .../templates/clip12.zip gives clip12.zip; a value with no
        // slash is used whole, since lastIndexOf returns -1.
        zipFileName = folderName.substring(folderName.lastIndexOf("/") + 1);

        Logger.d("title", "" + zipFileName);
        final ImageView thumbView = findViewById(R.id.iv_thumb);
        progressLayout = findViewById(R.id.flProgress);
        progressBar = findViewById(R.id.progressBar);

        progressText = findViewById(R.id.txtProgress);
        progressLayout.setVisibility(View.GONE);

        // The thumbnail is decoded as a 200 by 200 bitmap and set on the ImageView in the
        // callback; a failed load only prints the stack trace and leaves the view unchanged.
        Glide.with(this)
                .load(thumbPath)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(200, 200) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                        thumbView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        e.printStackTrace();
                    }
                });

        // The download starts as soon as the screen is created, with no user action.
        downloadVideo();


    }
}
