/*
 * Binds a list of pending downloads to rows showing a network thumbnail, the owner's nick, a
 * profile picture read from a local folder, and clear and download buttons. A row's clear button
 * calls db.dropEntry and removes the item by position, while removeById matches by id and calls
 * db.clearPending. Items with an empty owner id get only thumbnail and title, with the picture and
 * buttons hidden.
 */
package com.alnonia.instadownload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ListpendingsAdapterBack extends BaseAdapter
{
    private MainActivity activity;

    private ListpendingsAdapterBack adapter;
    private LayoutInflater inflater;
    /**
     * Taken from AppController at construction; getView fetches it again if it is null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    private List<ItemDownload> downloadItems;

    /**
     * Base folder from SGI.getDirectory, fixed at construction; profile pictures are read from
     * path/ownerId/profile.jpg.
     */
    private String path="";
    private DB db;

    public ListpendingsAdapterBack(MainActivity activity, List<ItemDownload> downloadItems, DB db)
    {
        this.activity = activity;
        this.downloadItems = downloadItems;
        this.db=db;
        path=SGI.getDirectory();
        adapter=this;
    }

    public void setData(List<ItemDownload> data)
    {
        downloadItems=data;

    }

    @Override
    public int getCount()
    {
        return downloadItems.size();
    }

    /**
     * Removes by list index, so p must lie in 0..size-1 or remove throws
     * IndexOutOfBoundsException.
     */
    public void deleteEntry(int p)

    {
        log("Entrada borrada en adapter");
        downloadItems.remove(p);
        notifyDataSetChanged();
    }

    public List<ItemDownload> getDownloadItems() {
        return downloadItems;
    }

    @Override
    public Object getItem(int location) {
        return downloadItems.get(location);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void removeById(String id)
    {
        int counter=0;
        // The break right after remove is needed, because advancing a for-each iterator after a
        // structural change throws ConcurrentModificationException; only the first matching id is
        // removed.
        for(ItemDownload item:downloadItems)
        {
            if(item.getId().equals(id))
            {
                downloadItems.remove(counter);
                db.clearPending(id);
                notifyDataSetChanged();
                break;
            }
            counter++;
        }
    }

    public void clean()
    {
        downloadItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // The inflater is fetched lazily from the activity's system services on first bind.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled rows are reused, but their child views are looked up again on each bind rather
        // than cached.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.download_list_item, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        final ItemDownload m = downloadItems.get(position);

        // thumbnail image
        NetworkImageView thumbNail = (NetworkImageView) convertView
                .findViewById(R.id.thumbnail);




        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView profilepic = (ImageView)convertView.findViewById(R.id.profileImgView);
        final ImageView imgdownload= (ImageView)convertView.findViewById(R.id.imgCloud);
        final  ImageView imgclear= (ImageView)convertView.findViewById(R.id.imgClear);

        // thumbnail image
        thumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);

        // title
        title.setText(m.getOwnerNick());
        title.setTypeface(SGI.typeface);


        // Each bind sets the visibility of picture and buttons again, since an earlier bind of a
        // recycled row may have hidden them.
        if(!m.getOwnerid().equals(""))
        {
            profilepic.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.imgClear).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.imgCloud).setVisibility(View.VISIBLE);

            File file=new File(path+"/"+m.getOwnerid()+"/profile.jpg");
            Picasso.with(activity)
                    .load(file)
                    .placeholder(R.drawable.default_image)
                    .fit().centerCrop()
                    .into(profilepic);

            // The listener keeps this bind's position and id: a click passes the id to
            // db.dropEntry, then removes the list item at that index and redraws.
            imgclear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("Click Clear");
                    db.dropEntry(m.getId());
                    deleteEntry(position);

                }
            });
            imgdownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("Click Cloud");
                    // Both buttons are hidden on tap; the next bind of this row with a non-empty
                    // owner id shows them again.
                    imgclear.setVisibility(View.INVISIBLE);
                    imgdownload.setVisibility(View.INVISIBLE);

                    Utils.downloadItem(m, activity);
                }
            });
        }
        else
        {
            profilepic.setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.imgClear).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.imgCloud).setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static void log(String s)
    {
        Utils.log(s);
    }
}
