package com.alnonia.instadownload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alnonia.instadownload.fragments.FragmentDownload;
import com.alnonia.instadownload.fragments.FragmentGallery;
import com.alnonia.instadownload.fragments.FragmentSettings;
import com.alnonia.instadownload.service.ClipboardMonitorService;

/**
 * Three pages: pending downloads, the users gallery and the settings. It starts the clipboard
 * service and creates the tables on the first start.
 */
public class MainActivity extends AppCompatActivity {

    public ViewPager viewPager;
    /**
     * The pending page's adapter, set by FragmentDownload when it shows the grid.
     */
    public ListpendingsAdapter adapter;
    /**
     * 2 while the pending page has a selection, 0 otherwise.
     */
    public int BACK_MODE = 0;
    private boolean destroyed = false;
    private DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGI.main = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        db = new DB(this);
        // startUp fails when the tables exist, so it runs only while there is no database yet. An
        // older database is left to DB.onUpgrade.
        if (!getDatabasePath(DB.DATABASE_NAME).exists())
            db.startUp();
        startService(new Intent(this, ClipboardMonitorService.class));

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return new FragmentDownload();
                if (position == 1)
                    return new FragmentGallery();
                return new FragmentSettings();
            }

            @Override
            public int getCount() {
                return 3;
            }

            // notifyDataSetChanged rebuilds every page, so each one reads fresh data.
            @Override
            public int getItemPosition(Object object) {
                return PagerAdapter.POSITION_NONE;
            }
        });
    }

    /**
     * Coming back, for example through the notification, shows what the service stored meanwhile.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public boolean taDestroyed() {
        return destroyed;
    }

    @Override
    public void onBackPressed() {
        if (BACK_MODE == 2 && adapter != null)
            adapter.cleanSelecteds();
        else
            super.onBackPressed();
    }

    public void refreshUsers() {
        SGI.usrsAdapter.setData(db.getUsers());
        SGI.usrsAdapter.notifyDataSetChanged();
    }

    /**
     * With fromDatabase, drops the user and its entries from the database. The callers reload the
     * gallery themselves.
     */
    public void erase(String userId, boolean fromDatabase) {
        if (fromDatabase)
            db.cleanUser(userId);
    }

    // Handlers of the pending page's selection buttons (android:onClick in its layout).

    public void clearSelected(View v) {
        adapter.eraseSelected();
    }

    public void downloadSelected(View v) {
        for (ItemDownload item : adapter.getSelectedItems())
            Utils.downloadItem(item, this);
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects every item but the blank padding cells, which have no owner.
     */
    public void selectAll(View v) {
        for (ItemDownload item : adapter.data)
            if (!item.getOwnerid().equals("") && !adapter.isShared(item.getId()))
                adapter.sharing_ids.add(item.getId());
        adapter.notifyDataSetChanged();
    }
}
