/*
 * Guards entry to the app: it needs read storage, write storage and camera permissions, then shows
 * a splash ad and, 3000 ms later, asks the server to authorize this device. Without the
 * permissions it requests them under code 107, and the result either starts the same delayed step
 * or, when a rationale applies, shows a dialog whose OK asks again. The authorization posts the
 * device id and the messaging token as a form, parses the JSON reply on the UI thread and, on
 * success, stores two tokens in PrefManager, opens MainActivity and finishes. Any failure
 * dismisses the loading dialog and leaves the user on this screen.
 */
package com.calvevex.videofacechanger.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calvevex.videofacechanger.utils.AppConstants;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.NetworkUtils;
import com.calvevex.videofacechanger.utils.PrefManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Holds the loading dialog shown for the current request so every callback path can dismiss
     * it.
     */
    private Dialog progressDialog;
    /**
     * Created on the main thread along with the activity, so posted runnables run there; it
     * carries only the delayed authorization request.
     */
    private final Handler handler = new Handler();

    /**
     * The authorization request starts 3000 ms after the splash ad is requested, unless the splash
     * is destroyed first.
     */
    private void startDelayedNavigation() {
        AppUtils.showSplashAd(SplashActivity.this);
        handler.postDelayed(new Runnable() {
            public void run() {
                requestUserAuthorization();
            }
        }, 3000);
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        // Only OK runs the listener; Cancel has none, so it just closes the dialog and nothing
        // further happens.
        AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).setMessage(message).setPositiveButton("OK", listener).setNegativeButton("Cancel", null).create();
        alertDialog.show();
    }

    //  Get User Authorisation from API Server
    private void requestUserAuthorization() {
        if (NetworkUtils.isNetworkAvailable(SplashActivity.this)) {
            // Assigned before the call is queued so the callbacks below can dismiss it.
            progressDialog = AppUtils.showLoadingDialog(SplashActivity.this);

            //  Logging interceptor
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BASIC logs the request and response lines but not headers or bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            // Connect, write and read each get a 30 second limit; a timeout reaches onFailure as
            // an IOException.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .build();

            //  Request body
            FormBody body = new FormBody.Builder()
                    .add("dvc_id", AppUtils.getDeviceId(SplashActivity.this))
                    .add("fcm", FirebaseInstanceId.getInstance().getToken())
                    .build();

            //  Request
            Request request = new Request.Builder()
                    .url(AppConstants.API_URL + "get-user.php?")
                    .post(body)
                    .build();

            //  Call
            client.newCall(request)
                    .enqueue(new okhttp3.Callback() {
                        // A network failure closes the dialog and shows a toast; the user stays
                        // on the splash screen.
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            // OkHttp runs callbacks on its own thread, so the dialog and toast
                            // work is posted to the UI thread.
                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d("get-user.php?", "onFailure." + e.getMessage());
                                    AppUtils.dismissDialog(progressDialog);
                                    Toast.makeText(SplashActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read here on the callback thread because string() blocks
                            // on the network and consumes the body, which can be read only once;
                            // the text is then handed to the UI thread.
                            final String responseBody = response.body().string();

                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        // Malformed JSON, or a reply without a boolean success
                                        // key, throws here and lands in the outer catch, which
                                        // dismisses the dialog and shows a toast.
                                        final JSONObject object = new JSONObject(responseBody);
                                        Logger.d("get-user.php?", "onResponse.");

                                        if (object.getBoolean("success")) {
                                            // This already runs on the UI thread, so runOnUiThread
                                            // executes the runnable at once rather than queueing
                                            // it.
                                            SplashActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // getString throws JSONException when a key is
                                                        // missing, so usr_tkn, authorize, vsn_code,
                                                        // vsn_title, vsn_desc and date must all be present
                                                        // for navigation to happen.
                                                        String token = object.getString("usr_tkn");
                                                        token = AppUtils.decodeString(token);
                                                        String authorize = object.getString("authorize");
                                                        AppUtils.decodeString(object.getString("vsn_code"));
                                                        AppUtils.decodeString(object.getString("vsn_title"));
                                                        AppUtils.decodeString(object.getString("vsn_desc"));
                                                        object.getString("date");

                                                        // The user token is stored after passing through
                                                        // AppUtils.decodeString, while authorize is stored
                                                        // as received.
                                                        PrefManager.getInstance().putString("pref_token", token);
                                                        PrefManager.getInstance().putString("PREF_AUTH_TOKEN", authorize);
                                                        AppUtils.dismissDialog(progressDialog);

                                                        Intent startIntent = new Intent(SplashActivity.this, MainActivity.class);
                                                        startActivity(startIntent);
                                                        // finish removes the splash from the back stack, so
                                                        // back from MainActivity does not return here.
                                                        finish();

                                                    } catch (JSONException e) {
                                                        // A malformed success payload closes the dialog and
                                                        // shows a toast; the user stays on the splash.
                                                        Logger.d("JSONException", "In.." + e.getMessage());
                                                        AppUtils.dismissDialog(progressDialog);
                                                        Toast.makeText(SplashActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            // A reply with success false only dismisses the dialog
                                            // and logs the server message; no toast is shown and
                                            // the user stays here.
                                            SplashActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppUtils.dismissDialog(progressDialog);
                                                    try {
                                                        Logger.d("Finish", "message" + object.getString("message"));
                                                    } catch (JSONException e) {
                                                        Logger.d("JSONException", "" + e);
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        AppUtils.dismissDialog(progressDialog);
                                        Toast.makeText(SplashActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
        } else {
            // No network means no request and no retry; the user stays on the splash screen.
            Toast.makeText(SplashActivity.this, getString(R.string.msg_error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasRequiredPermissions() {

        int readPer = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePer = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPer = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA);
        // All three must be granted; one missing permission sends onCreate down the request path.
        return readPer == PackageManager.PERMISSION_GRANTED && writePer == PackageManager.PERMISSION_GRANTED && cameraPer == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRequiredPermissions() {
        // 107 is the code onRequestPermissionsResult matches, and the array order read, write,
        // camera fixes the indexes read there.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 107);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Both branches can end in startDelayedNavigation: directly here, or from the permission
        // result once all three are granted.
        if (hasRequiredPermissions()) {
            startDelayedNavigation();
        } else {
            requestRequiredPermissions();
        }

    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including the delayed
        // authorization request, so it does not run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 107: {
                // An empty result array, which arrives when the request is interrupted, falls
                // through to break with no further action.
                if (grantResults.length > 0) {
                    boolean readStorageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeStorageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    if (readStorageAccepted && writeStorageAccepted && cameraAccepted) {
                        Logger.d("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                        // All three granted leads to the same delayed ad and request as the
                        // already-granted path in onCreate.
                        startDelayedNavigation();
                    } else {
                        Logger.d("Permission", "Permission Denied, You cannot access Read State Permission Data.");

                        // When the rationale check does not hold, as after the user has chosen not
                        // to be asked again, the method ends without navigating and the user stays
                        // on this screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale check and the re-request use the permissions asked
                            // for. Pressing OK re-requests with code 107, so the answer comes back
                            // to this method.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                showMessageDialog("You need to allow access to the permissions", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestRequiredPermissions();
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
