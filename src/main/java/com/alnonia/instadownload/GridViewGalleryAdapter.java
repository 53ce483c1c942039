/*
 * Adapts a list of User objects to grid cells, each showing the user's bitmap and name in SGI's
 * typeface; tapping a cell starts UserPhotosActivity with that user's id under the "id" extra. The
 * list can be swapped through setData, and the caller must then call notifyDataSetChanged for the
 * grid to redraw, as MainActivity.refreshUsers does.
 */
package com.alnonia.instadownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Backs the gallery grid: one cell per user, with the profile picture and the nickname. Tapping a
 * cell opens that user's downloads.
 */
public class GridViewGalleryAdapter extends ArrayAdapter<User> {
    private Context context;
    private int layoutResourceId;
    /**
     * getCount, getItem and getView all read this field rather than the base class's list, so
     * setData only has to replace this reference.
     */
    private ArrayList<User> data;

    public GridViewGalleryAdapter(Context context, int layoutResourceId, ArrayList<User> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    public void setData(ArrayList<User> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public User getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as is and only a new one is inflated; the context must be an
        // Activity or this cast fails.
        if (row == null)
            row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);

        // Final so the click listener captures this position's user; the listener is set again on
        // every bind, so a recycled row never opens the user it showed before.
        final User user = data.get(position);
        ((ImageView) row.findViewById(R.id.image)).setImageBitmap(user.getBitmap());
        TextView name = (TextView) row.findViewById(R.id.text);
        name.setText(user.getName());
        name.setTypeface(SGI.typeface);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, UserPhotosActivity.class);
                intent.putExtra("id", user.getId());
                context.startActivity(intent);
            }
        });
        return row;
    }
}
