/*
 * Backs a grid of pending downloads with thumbnails, where a tap starts a download or, after a
 * long press, toggles the item in or out of a selection. setDims picks a column count from the
 * container width and pads data with blank items. getView then sizes every thumbnail and its
 * layout to that square side. Selection state lives in sharing_ids and SHARING_MODE, which the row
 * listeners, removeShared, eraseSelected, cleanSelecteds and getSelectedItems share; the last four
 * also reset SGI.main.BACK_MODE and show or hide the three bulk-action buttons in padreView. Item
 * removals go through removeSingular, which also passes the id to db.clearPending.
 */
package com.alnonia.instadownload;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class ListpendingsAdapter extends ArrayAdapter<ItemDownload>
{

    private int layoutResourceId;
    private Context context;
    public ArrayList<ItemDownload> data;
    /**
     * Ids of the selected items, in the order they were picked; a tap adds an id only when
     * isShared says it is absent.
     */
    public  ArrayList<String> sharing_ids=new ArrayList<String>();
    DB db;
    View padreView;
    public static final int SHARING_NULL=0;
    public static final int SHARING_ITEMS=1;
    /**
     * In SHARING_NULL a tap downloads; in SHARING_ITEMS a tap toggles selection and getView hides
     * the download icon on every row.
     */
    public int SHARING_MODE =SHARING_NULL;
    LayoutInflater inflater;
    int height=0;
    int width=0;
    /**
     * Side in pixels of each square grid cell, 150 until setDims computes one; the Picasso
     * transformation also scales to it.
     */
    int recomended=150;
    /**
     * Column count chosen by setDims, which is also the number of blank padding items it appends.
     */
    int factor=4;
    Bitmap bt1;
    Transformation transformation;



    public ListpendingsAdapter(Context context, int layoutResourceId, ArrayList<ItemDownload> data,View v,DB db)
    {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.db=db;
        padreView=v;
        this.data = data;
        // Scales each loaded thumbnail to a recomended by recomended square without filtering;
        // recomended is read when the transformation runs, so it follows later setDims changes.
        transformation = new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {

                Bitmap result = Bitmap.createScaledBitmap(source, recomended, recomended, false);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                return "transformation desiredWidth";
            }
        };


        log("Data en pendientes de "+data.size());
        // The context must be an Activity, or this cast throws ClassCastException.
        this.inflater = ((Activity) this.context).getLayoutInflater();
    }

    public void setDims(int width,int height)
    {
        // Recomputes only when the size really changes, so repeated calls with the same dimensions
        // append no more padding.
        if(this.width!=width||this.height!=height) {
            this.width = width;
            this.height = height;

            factor=4;
            // The loop stops at the first factor whose column width is at most 180, and the
            // decrement steps back one column. For width 1080 it tries 270, 216 and 180, stops at
            // 6, and the decrement gives 5 columns of 216 px. For width 720 the loop never runs,
            // so factor drops to 3 with 240 px cells.
            while(width/factor>180)
                factor++;

            factor--;
            log("Nuevas dims en adapt de descargas: " + width + "," + height + " con recomended de "+(this.width/factor)+" y factor de "+factor);

            recomended=this.width/factor;

            GridView g=
                    (GridView)padreView.findViewById(R.id.gridViewPendings);

            g.setColumnWidth(recomended);

            // Appends one blank item per column, each with an empty owner id, which getView draws
            // as an empty white cell with no listeners; each change of dimensions appends another
            // such row.
            for(int i=0;i<factor;i++)
            {
                ItemDownload item=new ItemDownload();
                item.setOwnerid("");
                item.setOwnerNick("");
                item.setThumbnailUrl("");
                data.add(item);
            }



        }
    }

    /**
     * Removes only the first item with a matching id, then passes the id to db.clearPending; an
     * unknown id changes nothing and makes no db call. The grid is not notified here, so
     * eraseSelected can batch removals and notify once.
     */
    public void removeSingular(String id)
    {
        for(int i=0;i<data.size();i++)
        {
            ItemDownload item=data.get(i);
            if(item.getId().equals(id))
            {
                data.remove(i);
                db.clearPending(id);
                return;
            }
        }
    }

    public void removeById(String id)
    {
        removeSingular(id);
        notifyDataSetChanged();
    }

    /**
     * Only this field is replaced, and getCount and getView read it; this method does not call
     * notifyDataSetChanged.
     */
    public void setData(ArrayList<ItemDownload> data)
    {
        this.data=data;
    }
    /**
     * Empties both the selection and the items but leaves SHARING_MODE, BACK_MODE and the buttons
     * as they were, and does not notify the grid.
     */
    public void clean()
    {
        sharing_ids.clear();
        data.clear();
    }

    public void eraseSelected()
    {
        for(String id:sharing_ids)
            removeSingular(id);

        sharing_ids.clear();
        SHARING_MODE =SHARING_NULL;
        SGI.main.BACK_MODE=0;
        padreView.findViewById(R.id.btnclearall).setVisibility(View.INVISIBLE);
        padreView.findViewById(R.id.btncloudall).setVisibility(View.INVISIBLE);
        padreView.findViewById(R.id.btnselectall).setVisibility(View.INVISIBLE);
        notifyDataSetChanged();
    }

    public void cleanSelecteds()
    {
        sharing_ids.clear();
        SHARING_MODE =SHARING_NULL;
        SGI.main.BACK_MODE=0;
        padreView.findViewById(R.id.btnclearall).setVisibility(View.INVISIBLE);
        padreView.findViewById(R.id.btncloudall).setVisibility(View.INVISIBLE);
        padreView.findViewById(R.id.btnselectall).setVisibility(View.INVISIBLE);
        notifyDataSetChanged();
    }

    /**
     * Selected items come out in selection order; for each id every matching item is added, so
     * duplicate ids in data give duplicates here. It then ends selection mode as cleanSelecteds
     * does, but without calling notifyDataSetChanged.
     */
    public ArrayList<ItemDownload> getSelectedItems()
    {
        ArrayList<ItemDownload> val =new ArrayList<>();

        for(String id:sharing_ids)
            for(int i=0;i<data.size();i++)
            {
                if(data.get(i).getId().equals(id))
                {
                    val.add(data.get(i));
                }
            }

        sharing_ids.clear();
        SHARING_MODE =SHARING_NULL;
        SGI.main.BACK_MODE=0;
        padreView.findViewById(R.id.btnclearall).setVisibility(View.INVISIBLE);
        padreView.findViewById(R.id.btncloudall).setVisibility(View.INVISIBLE);
        padreView.findViewById(R.id.btnselectall).setVisibility(View.INVISIBLE);
        return val;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        ViewHolder holder = null;

        // Standard view-holder reuse: a new row is inflated and its two ImageViews are cached in
        // the tag, while a recycled row reuses the cached ones.
        if(row == null)
        {
            row = inflater.inflate(this.layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.downloadIcon = (ImageView) row.findViewById(R.id.downloadimage);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        // Icon visibility is set on every bind because a recycled row may still show the state of
        // another item.
        if(SHARING_MODE ==SHARING_NULL)
            holder.downloadIcon.setVisibility(View.VISIBLE);
        else
            holder.downloadIcon.setVisibility(View.INVISIBLE);

        // object item based on the position
        if(position<data.size()) {

            // Final copies let the anonymous listeners and the Picasso callback reach this row's
            // holder and item.
            final ViewHolder holder1 = holder;
            final ItemDownload item = data.get(position);
            // An empty owner id marks a padding item appended by setDims.
            if(!item.getOwnerid().equals("")) {


                // resize and the transformation both target recomended, and onSuccess forces the
                // ImageView layout to the same square so cells stay uniform once a load ends.
                Picasso.with(context)
                        .load(item.getThumbnailUrl())
                        .error(android.R.drawable.stat_notify_error )
                        .transform(transformation)
                        .resize(recomended,recomended)
                        .into(holder.image, new Callback() {

                            @Override
                            public void onSuccess() {
                                ViewGroup.LayoutParams par = holder1.image.getLayoutParams();

                                par.width = recomended;
                                par.height = recomended;
                                holder1.image.setLayoutParams(par);
                            }

                            @Override
                            public void onError() {

                            }
                        });

                // A selected row shows the share overlay as its image and keeps the previous
                // drawable as background, the same layering the listeners build.
                if (isShared(item.getId())) {
                    holder.image.setBackground(holder.image.getDrawable());
                    holder.image.setImageResource(R.drawable.share_combo_alpha);
                    ViewGroup.LayoutParams par = holder.image.getLayoutParams();
                    par.width = recomended;
                    par.height = recomended;
                    holder.image.setLayoutParams(par);
                    holder.downloadIcon.setVisibility(View.INVISIBLE);
                }

                holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press only starts selection mode; in that mode it does nothing.
                        // Returning true consumes the event so no click follows it, and
                        // notifyDataSetChanged rebinds the other rows to hide their download
                        // icons.
                        if(SHARING_MODE ==SHARING_NULL) {

                            holder1.image.setBackground(holder1.image.getDrawable());
                            holder1.image.setImageResource(R.drawable.share_combo_alpha);
                            holder1.downloadIcon.setVisibility(View.INVISIBLE);
                            sharing_ids.add(item.getId());
                            SHARING_MODE =SHARING_ITEMS;
                            SGI.main.BACK_MODE=2;
                            ViewGroup.LayoutParams par =  holder1.image.getLayoutParams();
                            par.width = recomended;
                            par.height =recomended;
                            holder1.image.setLayoutParams(par);
                            notifyDataSetChanged();
                            padreView.findViewById(R.id.btnclearall).setVisibility(View.VISIBLE);
                            padreView.findViewById(R.id.btncloudall).setVisibility(View.VISIBLE);
                            padreView.findViewById(R.id.btnselectall).setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In normal mode a tap hides the icon and passes the item and SGI.main to
                        // Utils.downloadItem; in selection mode it toggles this item.
                        if(!item.getOwnerid().equals("")) {
                            if(SHARING_MODE ==SHARING_NULL){
                                log("Click Cloud");
                                holder1.downloadIcon.setVisibility(View.INVISIBLE);
                                Utils.downloadItem(item, SGI.main);
                            }
                            else
                            {
                                if(!isShared(item.getId()))
                                {

                                    holder1.image.setBackground(holder1.image.getDrawable());
                                    holder1.image.setImageResource(R.drawable.share_combo_alpha);
                                    ViewGroup.LayoutParams par =  holder1.image.getLayoutParams();
                                    par.width =recomended;
                                    par.height =recomended;
                                    holder1.image.setLayoutParams(par);
                                    holder1.downloadIcon.setVisibility(View.INVISIBLE);
                                    sharing_ids.add(item.getId());

                                }
                                else
                                {
                                    // Deselecting reverses the layering: the drawable kept as
                                    // background becomes the image again and the background is
                                    // painted white.
                                    holder1.image.setImageDrawable(holder1.image.getBackground());
                                    holder1.image.setBackgroundColor(Color.WHITE);

                                    ViewGroup.LayoutParams par =  holder1.image.getLayoutParams();
                                    par.width =recomended;
                                    par.height =recomended;
                                    holder1.image.setLayoutParams(par);

                                    // removeShared ends selection mode if this was the last
                                    // selected id.
                                    removeShared(item.getId());
                                }

                            }
                        }


                    }
                });
            }
            else
            {
                ((ImageView)row.findViewById(R.id.image)).setImageResource(R.drawable.blank);
                row.findViewById(R.id.image).setBackgroundColor(Color.WHITE);
                // Padding cells still take the square size so grid rows line up.
                ViewGroup.LayoutParams par = holder.image.getLayoutParams();
                par.width = recomended;
                par.height = recomended;
                holder.image.setLayoutParams(par);
                row.findViewById(R.id.downloadimage).setVisibility(View.INVISIBLE);
                // A recycled row still holds the listeners of the item it showed before.
                holder.image.setOnClickListener(null);
                holder.image.setOnLongClickListener(null);
            }
        }
        else
            log("En pendingadapter se intento obtener una vista sin datos de indexado");

        return row;
    }

    /**
     * Linear scan over sharing_ids, so its cost grows with the size of the selection.
     */
    public boolean isShared(String id)
    {
        boolean val=false;

        for(String ide:sharing_ids)
        {
            if(ide.equals(id)) {
                val=true;
                break;
            }
        }

        return val;
    }

    /**
     * Removes the first occurrence of id. Only when that leaves the selection empty does it leave
     * selection mode, hide the buttons and redraw; otherwise it does not redraw.
     */
    public void removeShared(String id)
    {
        boolean deleted=false;
        for(int i=0;i<sharing_ids.size();i++)
        {
            if(sharing_ids.get(i).equals(id))
            {
                deleted=true;
                sharing_ids.remove(i);
                log("Borrado de lista a compartir");
                break;
            }
        }

        if(deleted) {
            sharing_ids.trimToSize();

            if(sharing_ids.isEmpty())
            {
                SHARING_MODE =SHARING_NULL;
                SGI.main.BACK_MODE=0;
                padreView.findViewById(R.id.btnclearall).setVisibility(View.INVISIBLE);
                padreView.findViewById(R.id.btncloudall).setVisibility(View.INVISIBLE);
                padreView.findViewById(R.id.btnselectall).setVisibility(View.INVISIBLE);
                notifyDataSetChanged();
            }
        }

    }

    @Override
    public int getCount()
    {
        // Includes the padding items, since setDims adds them to data.
        return data.size();
    }

    /**
     * Cached child views of one grid row, stored in the row's tag.
     */
    static class ViewHolder
    {
        ImageView image;
        ImageView downloadIcon;
    }

    static void log(String s)
    {
        Utils.log(s);
    }


}
