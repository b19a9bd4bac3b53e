/*
 * Shows every file in the creations directory as a path string in a two-column grid backed by
 * CreationAdapter, switching to an empty view when none are found. onCreate may show an
 * interstitial, loads a banner, then sets up the toolbar before the list. setupRecyclerView
 * assigns emptyView before loadCreations runs, which matters because loadCreations touches it when
 * the directory cannot be listed.
 */
package com.calvevex.videofacechanger.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.calvevex.videofacechanger.adapters.CreationAdapter;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.Logger;

import java.io.File;
import java.util.ArrayList;

public class MyCreationActivity extends AppCompatActivity {

    private TextView emptyView;

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.main_recycler);
        emptyView = findViewById(R.id.empty_view);

        // Span count 2 lays the creations out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter receives one listing; the size check below takes a fresh listing of the same
        // directory.
        recyclerView.setAdapter(new CreationAdapter(this, loadCreations()));

        //  In recycle view set empty view and visibility
        if (loadCreations().size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    //  Tool bar initialisations
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.txtTitle_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        title.setText(getString(R.string.title_creation));
    }

    //  Return a list of creations
    private ArrayList<String> loadCreations() {

        // Entries are absolute paths in the order File.listFiles returns them, which is not
        // guaranteed to be sorted.
        ArrayList<String> items = new ArrayList<>();
        final File path = new File(AppUtils.getCreationsDir(MyCreationActivity.this));

        Logger.d("getAbsolutePath", "In.." + path.getAbsolutePath());
        File[] files = path.listFiles();
        Logger.d("files", "In.." + files);

        // A null listing means the directory is missing or unreadable; the empty view is shown and
        // an empty list returned, so the caller also hides the grid.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String temp = files[i].getAbsolutePath();
                Logger.d("getAbsolutePath", "In." + temp);
                items.add(temp);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        // The interstitial is only requested when the shared AppUtils flag is on.
        if (AppUtils.interstitialEnabled) {
            AppUtils.showInterstitialAd(getString(R.string.interstitial_ad_unit_id), MyCreationActivity.this);
        }

        AppUtils.getCreationsDir(MyCreationActivity.this);
        AppUtils.loadBannerAd(MyCreationActivity.this, findViewById(R.id.bottom_banner));

        setupToolbar();
        setupRecyclerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
