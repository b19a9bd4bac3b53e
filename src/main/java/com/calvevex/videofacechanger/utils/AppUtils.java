package com.calvevex.videofacechanger.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

public class AppUtils {

    private static final String ROOT_FOLDER = "/.Add_Face_To_Video_Status";

    /**
     * A folder under the app's root folder, created when missing.
     */
    private static String getDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory() + ROOT_FOLDER + File.separator + name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Templates are downloaded and unpacked here.
     */
    public static String getAppFolder(Context context) {
        return getDir("Templates");
    }

    /**
     * The face library: the folder the crops are written to.
     */
    public static String getFaceLibDir(Context context) {
        return getDir("Images");
    }

    /**
     * Saved videos; the path ends with a separator.
     */
    public static String getCreationsDir(Context context) {
        return getDir("My_Creations") + File.separator;
    }

    /**
     * FFmpeg output.
     */
    public static String getVideoDir(Context context) {
        return getDir("Videos");
    }

    /**
     * Temporary files (cmd.txt, the camera's picture).
     */
    public static String getTempDir(Context context) {
        return getDir("Temp");
    }

    // edit_thumb.txt: line 1 face x, line 2 face y, line 3 video size "WxH".

    public static String readFaceX(String path) {
        return readLine(path, 0);
    }

    public static String readFaceY(String path) {
        return readLine(path, 1);
    }

    public static String readVideoSize(String path) {
        return readLine(path, 2);
    }

    /**
     * The trimmed line at index, or null when the file or the line is missing.
     */
    private static String readLine(String path, int index) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                String line = null;
                for (int i = 0; i <= index; i++) {
                    line = reader.readLine();
                    if (line == null) {
                        return null;
                    }
                }
                return line.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.e("AppUtils", "read " + path, e);
            return null;
        }
    }

    public static void touchFile(String path) {
        new File(path).setLastModified(System.currentTimeMillis());
    }

    public static String decodeString(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return String.format(Locale.US, "%.1fK", count / 1000.0);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000.0);
    }

    public static Dialog showLoadingDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // Ads stand-in: no ad network is linked and nothing is shown. The banner container stays
    // empty; only the interstitial flag and its 15 s countdown work.

    public static boolean interstitialEnabled;
    public static AdCountdownTimer adTimer;

    public static void initAds(Activity activity) {
    }

    public static void showSplashAd(Activity activity) {
    }

    public static void loadBannerAd(Activity activity, RelativeLayout container) {
    }

    /**
     * Nothing is shown; the flag is cleared and the timer restarted, so the next chance comes
     * after 15 s.
     */
    public static void showInterstitialAd(String adUnitId, Activity activity) {
        interstitialEnabled = false;
        if (adTimer != null) {
            adTimer.start();
        }
    }

    public static class AdCountdownTimer extends CountDownTimer {

        public AdCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            interstitialEnabled = true;
        }
    }
}
