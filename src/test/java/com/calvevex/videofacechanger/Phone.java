package com.calvevex.videofacechanger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.calvevex.videofacechanger.activities.DownloadActivity;
import com.calvevex.videofacechanger.activities.SplashActivity;
import com.calvevex.videofacechanger.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone gives the app, for the launcher and the tests: the stand-in server as the backend, the
 * three permissions granted, an ANDROID_ID and the media store's images.
 */
public final class Phone {

    private Phone() {
    }

    public static void setUp() {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-4f2a9c");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** The phone's media store: images by content Uri, their file path (DATA) and the file scan. */
    public static class Gallery extends ContentProvider {
        private final List<File> files = new ArrayList<>();

        /** Adds a picture to the gallery; returns its content Uri. */
        public static Uri add(File file) {
            Gallery gallery = (Gallery) RuntimeEnvironment.getApplication().getContentResolver()
                    .acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider();
            gallery.files.add(file);
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(gallery.files.size()));
        }

        private File file(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // a picture kept outside shared storage (an app's own, e.g. a cloud app's) has no path
            String path = file(uri).getAbsolutePath();
            cursor.addRow(new Object[]{path.startsWith(Environment.getExternalStorageDirectory().getPath()) ? path : null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the main looper, letting background threads post to it, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The app's start: SplashActivity's server call stores the tokens the other calls send. */
    public static void signIn() throws Exception {
        setUp();
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> splash.isFinishing());
    }

    /** The server's URL of a template zip, e.g. zipUrl("beach"). */
    public static String zipUrl(String name) {
        return System.getProperty("api.url").replace("/api/", "/templates/" + name + ".zip");
    }

    /** Downloads and unpacks a template through DownloadActivity; returns the screen it routes to. */
    public static Intent download(String name, String videoId, String face) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
                .putExtra("Folder_ZIP", zipUrl(name)).putExtra("videoID", videoId).putExtra("imagePath", face)
                .putExtra("thumb", System.getProperty("api.url").replace("/api/", "/thumbs/" + name + ".jpg"));
        // the screen it routes to, not one started before (the sign-in's MainActivity)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        final Activity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(download).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A face photo in the face library, as its file Uri string. */
    public static String face(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(AppUtils.getFaceLibDir(RuntimeEnvironment.getApplication()), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file).toString();
    }
}
