/*
 * One tab of the template list. Each requestVideos call posts the tab type, the page number and a
 * stored user token to get-videos.php, with a stored auth token as the "authentication" header.
 * The reply's rows are appended to items, the list the ThumbAdapter shares by reference. The
 * adapter's load-more callback increments page and calls requestVideos again, until lastPageEmpty
 * blocks further calls. Only the first page shows a blocking loading dialog; later pages use the
 * adapter's footer instead.
 */
package com.calvevex.videofacechanger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.adapters.ThumbAdapter;
import com.calvevex.videofacechanger.listeners.CompletionListener;
import com.calvevex.videofacechanger.models.MediaItem;
import com.calvevex.videofacechanger.utils.AppConstants;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.Logger;
import com.calvevex.videofacechanger.utils.NetworkUtils;
import com.calvevex.videofacechanger.utils.PrefManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * One tab of the template list ("new", "popular" or "old"), loaded page by page from
 * get-videos.php. Scrolling near the end asks for the next page until a page comes back empty.
 */
public class NewVideoFragment extends Fragment {
    /**
     * Sent as the "type" form field, so each tab instance loads its own list.
     */
    private String type;
    private String imagePath;
    private ThumbAdapter adapter;
    /**
     * Shared with the adapter by reference. Rows are only ever appended, never cleared, so pages
     * build up in order.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * One-based page number sent to the server. It is raised before each load-more request, so the
     * first request always asks for page 1.
     */
    private int page = 1;
    /**
     * Set when a page comes back with an empty data array and never reset. After that, load-more
     * calls do nothing for the life of this fragment.
     */
    private boolean lastPageEmpty;
    /**
     * Created only for page 1 and dismissed when that request ends, whether it succeeds or fails.
     */
    private Dialog loadingDialog;

    /**
     * The values travel in the arguments Bundle so the system can rebuild the fragment with them
     * after recreation.
     */
    public static NewVideoFragment newInstance(String type, String imagePath) {
        NewVideoFragment fragment = new NewVideoFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("imagePath", imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_video, container, false);
        type = getArguments().getString("type");
        imagePath = getArguments().getString("imagePath");

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // ThumbAdapter casts the layout manager, so it is set first.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the same items list, so the notify after each page shows the appended
        // rows. It also gets the face image as a Uri.
        adapter = new ThumbAdapter(getActivity(), recyclerView, items, Uri.parse(imagePath));
        recyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new CompletionListener() {
            @Override
            public void onComplete() {
                // Example: pages 1 and 2 return rows and page 3 returns none. That sets
                // lastPageEmpty, page stays 3, and later scrolls send nothing.
                if (!lastPageEmpty) {
                    // The footer is shown before the request and hidden in the success branch once
                    // the new rows are in.
                    adapter.showFooter();
                    page++;
                    requestVideos();
                }
            }
        });

        // The first page loads as soon as the view is built.
        requestVideos();
        return view;
    }

    private void requestVideos() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Captured before the async call, because page can change before the reply arrives.
            // This decides whether the reply dismisses the dialog.
            final boolean firstPage = page == 1;
            if (firstPage) {
                loadingDialog = AppUtils.showLoadingDialog(getActivity());
            }
            // BASIC level logs each request line and the response code and body size, not headers
            // or bodies.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            String token = PrefManager.getInstance().getString("PREF_AUTH_TOKEN", null);
            String usrToken = PrefManager.getInstance().getString("pref_token", null);
            // A new client is built per request, with 30 s connect, write and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("usr_tkn", usrToken)
                    .add("type", type)
                    .add("page", String.valueOf(page))
                    .build();

            Request request = new Request.Builder()
                    .url(AppConstants.API_URL + "get-videos.php?")
                    .post(formBody)
                    .addHeader("authentication", token)
                    .build();

            // Captured now because getActivity can return null if the fragment is detached before
            // the callback runs.
            final Activity activity = getActivity();
            // enqueue runs the call on OkHttp's background threads. Both callbacks move back to
            // the UI thread before touching the dialog, the list or the adapter.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (firstPage) {
                                AppUtils.dismissDialog(loadingDialog);
                            }
                            Logger.d("get-videos.php?", "onFailure." + e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on the network thread, since string() blocks and a body can
                    // be consumed only once.
                    final String responseText = response.body().string();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before the isAdded check, so it never stays
                            // up when the tab is gone.
                            if (firstPage) {
                                AppUtils.dismissDialog(loadingDialog);
                            }
                            // The tab may have been replaced while the request ran.
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(responseText);
                                Logger.d("get-videos.php?", "onResponse." + responseText);

                                if (jsonObject.getBoolean("success")) {
                                    // Stored as the raw string from the reply, overwritten by
                                    // every successful page.
                                    PrefManager.getInstance().putString("PREF_VIDEO_VIEW_COUNT", jsonObject.getString("views"));
                                    JSONArray data = jsonObject.getJSONArray("data");
                                    // An empty page sets the flag, and the loop below then adds
                                    // nothing.
                                    if (data.length() == 0) {
                                        lastPageEmpty = true;
                                    }
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject row = data.getJSONObject(i);
                                        // A missing key throws JSONException, which reaches the
                                        // outer catch. Rows added before the bad one stay in the
                                        // list.
                                        items.add(new MediaItem(row.getString("vdo_id"), row.getString("title"),
                                                row.getString("size"), row.getString("thumb"), row.getString("zip")));
                                    }
                                    // The footer is removed and the list refreshed before
                                    // resetLoading, so the adapter is rearmed with the new rows
                                    // already in place.
                                    adapter.hideFooter();
                                    adapter.notifyDataSetChanged();
                                    adapter.resetLoading();
                                } else {
                                    try {
                                        Logger.d("Finish", "message" + jsonObject.getString("message"));
                                    } catch (JSONException e) {
                                        Logger.d("JSONException", "" + e);
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } else {
            // Without a network nothing is sent and the user gets the no-internet toast.
            Toast.makeText(getActivity(), getString(R.string.msg_error_internet), Toast.LENGTH_SHORT).show();
        }
    }
}
