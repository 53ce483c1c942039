/*
 * Shows the downloads still pending in DB. When there are none, it inflates a help page whose
 * button launches the Instagram app. Otherwise it fills a grid through a ListpendingsAdapter and
 * publishes that adapter in SGI.main.adapter, so other code can swap in new data. A global-layout
 * listener passes the grid's size to the adapter. It is kept in a field so the next onCreateView
 * can detach it from the container before building a new view.
 */
package com.alnonia.instadownload.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alnonia.instadownload.DB;
import com.alnonia.instadownload.ItemDownload;
import com.alnonia.instadownload.ListpendingsAdapter;
import com.alnonia.instadownload.R;
import com.alnonia.instadownload.SGI;

import java.util.ArrayList;

public class FragmentDownload extends Fragment
{
    /**
     * Reassigned on every onCreateView from db.getPendingItems(), so the page always reflects the
     * database when its view is built.
     */
    private ArrayList<ItemDownload> downloadList=new ArrayList<>();
    private ListpendingsAdapter adapter;
    /**
     * Created in onCreate, which runs before onCreateView reads pending items through it.
     */
    private DB db;
    private GridView gridView;
    /**
     * Holds the listener registered for the last grid view, so a later onCreateView can unregister
     * it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db= new DB(getContext());
    }


    /**
     * Returns false without starting anything when the package has no launch intent, as when it is
     * not installed. Otherwise it starts the package's launcher activity with the given context
     * and returns true.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i == null) {
            return false;
        }
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(i);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View v;
        // The window keeps the layout listener of this page's earlier view, so that one goes first.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        downloadList= db.getPendingItems();
        if (downloadList.isEmpty())
        {
            v = inflater.inflate(R.layout.fragment_download_main_empty, container, false);
            TextView howto1=(TextView)v.findViewById(R.id.howto1);
            TextView howto2=(TextView)v.findViewById(R.id.howto2);
            howto1.setTypeface(SGI.typeface);
            howto2.setTypeface(SGI.typeface);
            // Captured as a final local so the anonymous click listener can reach it.
            final Context context = this.getContext();
            Button bto= (Button) v.findViewById(R.id.btnopenapp);
            bto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openApp(context,"com.instagram.android");
                }
            });
        }
        else
        {
            v = inflater.inflate(R.layout.fragment_download_main, container, false);
            adapter = new ListpendingsAdapter(SGI.main, R.layout.grid_item_user_layout, downloadList, v,db);
            gridView = (GridView) v.findViewById(R.id.gridViewPendings);
            final ViewTreeObserver vto = v.getViewTreeObserver();
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Fires after every layout pass, not just the first, so the adapter gets the
                    // grid's current width and height whenever its size may have changed.
                    adapter.setDims(gridView.getWidth(), gridView.getHeight());
                }
            };
            vto.addOnGlobalLayoutListener(layoutListener);


            // Registering the adapter lets the clipboard service refresh this list after it stores
            // a new entry.
            SGI.main.adapter=adapter;
            gridView.setAdapter(adapter);
        }

        return v;

    }
}
