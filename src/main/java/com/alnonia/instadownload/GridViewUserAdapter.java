/*
 * Backs a grid of downloaded items and drives a multi-select sharing mode on top of it. getView
 * reuses rows through ViewHolder, loads each thumbnail with Picasso as a square of side recomended
 * (computed in setDims), and attaches click listeners chosen by SHARING_MODE and by whether the
 * item is already in sharing_ids. A long press while browsing starts an image or video selection.
 * Later clicks add or remove entries, and removeShared recomputes the mode through determinate.
 * Each change calls reBuild, so every visible row is redrawn with listeners that match the new
 * state, while share and trash buttons on SGI.usrsActivity are toggled on the UI thread.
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
import java.util.HashMap;

public class GridViewUserAdapter extends ArrayAdapter<ItemDownload> {
    private Context context;
    private int layoutResourceId;
    public ArrayList<ItemDownload> data;
    /**
     * Current selection state: SHARING_NULL is normal browsing, SHARING_IMG or SHARING_VID means
     * the selection was started by a long press on that kind of item, and SHARING_MIX is set once
     * an item of the other kind is added.
     */
    public int SHARING_MODE=SHARING_NULL;
    public static final int SHARING_NULL=0;
    public static final int SHARING_IMG=1;
    public static final int SHARING_VID=2;
    public static final int SHARING_MIX=3;

    /**
     * ITEM_ID and ITEM_TYPE are the only keys used in the maps stored in sharing_ids.
     */
    public static final int ITEM_ID=0;
    public static final int ITEM_TYPE=1;

    // Each entry maps ITEM_ID to the item id and ITEM_TYPE to "1" (image) or "2" (video)
    public ArrayList<HashMap<Integer, String>> sharing_ids=new ArrayList<>();
    Activity usractivity;
    int height=0;
    int width=0;
    /**
     * Side length in pixels of each square cell; it stays 150 until setDims computes it from the
     * real width.
     */
    int recomended=150;
    /**
     * Column divisor chosen by setDims; generateYapa also uses it as the number of filler items to
     * append.
     */
    int factor=4;
    Bitmap bt1;


    public GridViewUserAdapter(Context context, int layoutResourceId, ArrayList<ItemDownload> data,Activity activity) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.usractivity=activity;


    }

/**
 * Recomputes only when the size actually changes. factor climbs from 4 while width/factor stays
 * above 180 and then steps back once. For width 1080 the loop stops at 6 (1080/6 = 180), factor
 * becomes 5 and recomended 216. For width 600 the loop never runs, factor becomes 3 and recomended
 * 200.
 */
public void setDims(int ancho,int alto){
    if(width!=ancho || height!=alto){
        width=ancho;
        height=alto;
        factor=4;
        while ((width/factor)>180){
            factor++;
        }
        factor--;
        log("Nuevas dims en adapt de descargas: "+ancho+","+alto+" con recomended de "+width/factor+" y factor de "+factor);
        recomended=width/factor;

        // The activity passed to the constructor must contain R.id.gridViewUser, or the cast and
        // setColumnWidth call fail.
        GridView grid= (GridView) usractivity.findViewById(R.id.gridViewUser);
        grid.setColumnWidth(recomended);

    // Runs on every dimension change, appending factor more blank items to data each time.
    generateYapa();

    }
}

    // Appends one blank filler item per column at the end of the grid
    public void generateYapa(){

    // Fillers keep an empty owner id, which is the test getView uses to draw them as inert white
    // cells.
    for(int i=0;i<factor;i++){
        ItemDownload itemYapa=new ItemDownload();
        itemYapa.setOwnerid("");
        itemYapa.setOwnerNick("");
        itemYapa.setThumbnailUrl("");
        data.add(itemYapa);
    }


    }


/**
 * Counts the data field rather than ArrayAdapter's own list, so getCount follows whatever list
 * setData installed.
 */
public int getCount(){
    return data.size();
}
    /**
     * Only this field is reassigned: the list handed to the superclass constructor stays in place,
     * and nothing is redrawn until reBuild is called.
     */
    public void setData(ArrayList<ItemDownload> myData){
        data=myData;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is supplied; otherwise the cached
        // ViewHolder is reused.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.playIcon = (ImageView) row.findViewById(R.id.playimage);
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) row.getTag();
        }
        final ItemDownload item = data.get(position);

        // A real item has a non-empty owner id; filler items from generateYapa go to the final
        // else branch.
        if (!item.getOwnerid().equals("")){
            // Copied to a final local so the anonymous Picasso callback can reach the holder.
            final ViewHolder holder1=holder;

            // centerCrop with resize yields a square of side recomended. The placeholder shows
            // until the load finishes, and onSuccess then forces the view's layout params to the
            // same square.
            Picasso.with(context).load(item.getThumbnail())
                    .placeholder(R.drawable.default_image).centerCrop()
                    .transform(transformation).resize(recomended,recomended).into(holder.image, new Callback() {
                @Override
                public void onSuccess() {

                    ViewGroup.LayoutParams lp = holder1.image.getLayoutParams();
                    lp.width = recomended;
                    lp.height = recomended;
                    holder1.image.setLayoutParams(lp);
                }

                @Override
                public void onError() {

                }
            });

            // An empty video URL means a still image, so the play icon is hidden.
            if (item.getVideourl().equals("")) {
                holder.playIcon.setVisibility(View.INVISIBLE);


               // While browsing, a click opens the item. The condition is checked again at click
               // time because a long press may have switched the adapter or activity into sharing
               // before this listener fires.
               if(SHARING_MODE==SHARING_NULL) {
                   holder.image.setOnClickListener(new View.OnClickListener() {
                       public void onClick(View v) {
                            log("CLICKKK MANNNNN USERR IMAGE");
                            if (SHARING_MODE==SHARING_NULL && SGI.usrsActivity.MODE!=UserPhotosActivity.MODE_SHARING) {
                           SGI.usrsActivity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   SGI.usrsActivity.setOnView(item);
                               }
                           });

                       }
                   }
               });
                   // A long press starts an image selection through shareImg.
                   holder.image.setOnLongClickListener( shareImg( item,  holder));

               }
else{
     // Image selection mode: a selected image gets the share overlay. The loaded thumbnail is
     // moved into the background so the overlay resource drawn on top leaves it visible. A click
     // then removes the image, while an unselected image is added on click.
     if(SHARING_MODE==SHARING_IMG){
         if(isShared(item.getId())) {
             holder.image.setBackground(holder.image.getDrawable());
             holder.image.setImageResource(R.drawable.share_combo_alpha);

             holder.image.setOnClickListener(removeShareItem(item));

             log("chequeado");
         }else {
             holder.image.setOnClickListener(addShareItem(item,holder,true));
             log("podria ser compartidoimg");
         }
    }
    else{

        if(isShared(item.getId())) {
            holder.image.setBackground(holder.image.getDrawable());
            holder.image.setImageResource(R.drawable.share_combo_alpha);
            holder.image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeShared(item.getId());
                    reBuild();
                }
            });
        }else {
            holder.image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SHARING_MODE=SHARING_MIX;
                    log("SHARING MODE EN MIX");
                    showBtnShare(false);
                    addShareItem(item,true);
                }
            });
        }
        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

               }
            }
            }
            else {
                // Video items mirror the image branches above, with type "2", and also hide the
                // play icon once selected.
                holder.playIcon.setVisibility(View.VISIBLE);
                if(SHARING_MODE==SHARING_NULL) {
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            log("CLICKKK MANNNNN USERRR VIDEO");
                          if (SHARING_MODE==SHARING_NULL && SGI.usrsActivity.MODE!=UserPhotosActivity.MODE_SHARING) {

                                SGI.usrsActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SGI.usrsActivity.setOnViewVideo(item);
                                    }
                                });

                          }
                        }
                    });
                    holder.image.setOnLongClickListener(shareVid(item,holder));
                }
else{
                    // Video selection mode: videos toggle in and out of sharing_ids on click, like
                    // images do in SHARING_IMG.
                    if(SHARING_MODE==SHARING_VID){
                        if(isShared(item.getId())) {
                            holder.playIcon.setVisibility(View.INVISIBLE);
                            holder.image.setBackground(holder.image.getDrawable());
                            holder.image.setImageResource(R.drawable.share_combo_alpha);

                            holder.image.setOnClickListener(removeShareItem(item));

                            log("chequeado");
                        }else {
                            holder.image.setOnClickListener(addShareItem(item,holder,false));
                            log("podria ser compartido");
                        }

                    }
                    else{

                        if(isShared(item.getId())) {
                            holder.playIcon.setVisibility(View.INVISIBLE);

                            holder.image.setBackground(holder.image.getDrawable());
                            holder.image.setImageResource(R.drawable.share_combo_alpha);
                            holder.image.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    removeShared(item.getId());
                                    reBuild();
                                }
                            });
                        }else {
                            holder.image.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    SHARING_MODE=SHARING_MIX;
                                    log("SHARING MODE EN MIX");
                                    showBtnShare(false);
                                    addShareItem(item,false);
                                }
                            });
                        }
                        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return false;
                            }
                        });
                    }

                }


            }
        }
        else {
            // A filler cell shows the blank drawable on white and is sized to the same square as
            // real cells. Its no-op listeners overwrite any left over from the recycled row, so
            // tapping a filler never opens or selects anything.
            holder.playIcon.setVisibility(View.INVISIBLE);
            ((ImageView) row.findViewById(R.id.image)).setImageResource(R.drawable.blank);
            row.findViewById(R.id.image).setBackgroundColor(Color.WHITE);

            ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
            lp.width = recomended;
            lp.height = recomended;
            holder.image.setLayoutParams(lp);
            row.findViewById(R.id.downloadimage).setVisibility(View.INVISIBLE);

            row.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                }
            });
            row.findViewById(R.id.image).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });


        }


    return row;
}
    /**
     * Scales Picasso's output to exactly recomended × recomended without filtering. When the
     * bitmap is already that size, createScaledBitmap may return the source itself, which is why
     * the source is recycled only when a different bitmap comes back.
     */
    transient Transformation transformation = new Transformation() {
        @Override public Bitmap transform(Bitmap source) {

            Bitmap result = Bitmap.createScaledBitmap(source, recomended, recomended, false);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        // Picasso uses this string to identify the transformation in its cache keys.
        @Override public String key() {
            return "transformation " + "desiredWidth";
        }
    };
/**
 * Caches the two image views of a row so recycled rows skip findViewById.
 */
static class ViewHolder{

    ImageView image;
    ImageView playIcon;
}

    /**
     * Redraws every visible row, which is how listeners and overlays are reassigned after any
     * selection change.
     */
    public void reBuild(){

        notifyDataSetChanged();
        log("data changed----------------");
    }

/**
 * Acts only in browsing mode. It returns true in all cases, consuming the long press so the plain
 * click listener does not also fire. The pressed image is recorded as type "1", the share and
 * trash buttons appear, and the grid is rebuilt.
 */
public View.OnLongClickListener shareImg(final ItemDownload item, final ViewHolder holder){


    return new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
             if(SHARING_MODE==SHARING_NULL){
                 SHARING_MODE=SHARING_IMG;
                 // MODE_SHARING on the activity blocks the normal open-on-click while selection
                 // lasts; removeShared resets it to MODE_HOME.
                 SGI.usrsActivity.MODE= UserPhotosActivity.MODE_SHARING;
                 holder.image.setImageResource(R.drawable.share_combo);
                 HashMap<Integer,String> hashitem=new HashMap<>();
                 hashitem.put(ITEM_ID,item.getId());
                 hashitem.put(ITEM_TYPE,"1");
                 sharing_ids.add(hashitem);
                 reBuild();
                 showBtnShare(true);
                 showBtnTrash(true);




             }


            return true;
        }
    };
   }

    /**
     * Same as shareImg, but it enters SHARING_VID and records the item as type "2".
     */
    public View.OnLongClickListener shareVid(final ItemDownload item, final ViewHolder holder){


        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if(SHARING_MODE==SHARING_NULL){
                    SHARING_MODE=SHARING_VID;
                    SGI.usrsActivity.MODE= UserPhotosActivity.MODE_SHARING;
                    holder.image.setImageResource(R.drawable.share_combo);
                    HashMap<Integer,String> hashitem=new HashMap<>();
                    hashitem.put(ITEM_ID,item.getId());
                    hashitem.put(ITEM_TYPE,"2");
                    sharing_ids.add(hashitem);
                    reBuild();
                    showBtnShare(true);
                    showBtnTrash(true);


                }

                return true;
            }
        };
    }

    /**
     * Does not check for duplicates and leaves SHARING_MODE unchanged; getView attaches it only to
     * unselected items while the selection is still of one type.
     */
    public View.OnClickListener addShareItem(final ItemDownload item, final ViewHolder holder,final boolean isimg){


        return new View.OnClickListener() {
            public void onClick(View v) {
                log("add listen");
                holder.image.setImageResource(R.drawable.share_combo);
                HashMap<Integer,String> hashitem=new HashMap<>();
                hashitem.put(ITEM_ID,item.getId());
                if(isimg)
                hashitem.put(ITEM_TYPE,"1");
                else
                hashitem.put(ITEM_TYPE,"2");

                sharing_ids.add(hashitem);
                reBuild();

            }
        };
    }

    /**
     * Variant called directly from the SHARING_MIX click handlers; the overlay comes from the
     * rebuild, because getView then sees the item as shared.
     */
    public void addShareItem(final ItemDownload item,final boolean isimg){

                log("add listen");

                HashMap<Integer,String> hashitem=new HashMap<>();
                hashitem.put(ITEM_ID,item.getId());
                if(isimg)
                    hashitem.put(ITEM_TYPE,"1");
                else
                    hashitem.put(ITEM_TYPE,"2");

                sharing_ids.add(hashitem);
                reBuild();


    }

    /**
     * Removes by id and rebuilds, so the row loses its overlay and gets the add listener again.
     */
    public View.OnClickListener removeShareItem(final ItemDownload item){


        return new View.OnClickListener() {
            public void onClick(View v) {
                       log("remove listen");

                removeShared(item.getId());
                reBuild();

            }
        };
    }

    /**
     * Linear scan over sharing_ids; every entry is created with an ITEM_ID value, so get never
     * returns null here.
     */
    public  boolean isShared(String itemid){
        boolean ret=false;

        for (HashMap<Integer,String> ide:sharing_ids){
            if (ide.get(ITEM_ID).equals(itemid)){
                ret=true;
                break;
            }

        }

             return ret;

    }
    /**
     * Any type other than "1" counts as video. An empty list leaves both flags false and returns
     * SHARING_VID, which is why removeShared calls this only when entries remain.
     */
    public int determinate(){
        int res=0;
        boolean[] tiene={false,false};

        for (HashMap<Integer,String> ide:sharing_ids){
            if (ide.get(ITEM_TYPE).equals("1")) tiene[0]=true;
            else tiene[1]=true;
        }

        if(tiene[0] && tiene[1]){
            res=SHARING_MIX;
        }
        else{
            if(tiene[0])res=SHARING_IMG;
            else res=SHARING_VID;
        }

        return res;
    }
    /**
     * Removes only the first entry with this id, and only a successful removal changes the mode or
     * the buttons.
     */
    public void removeShared(String itemid){
        int i=0;
        boolean encontrado=false;
        while (i<sharing_ids.size()) {

                if (sharing_ids.get(i).get(ITEM_ID).equals(itemid)) {
                    encontrado = true;
                    sharing_ids.remove(i);

                    log("Borrado de lista a compartir------");
                    break;
                }
                i++;
        }

        if(encontrado) {
            sharing_ids.trimToSize();


            // Clearing the last entry returns both the adapter and the activity to browsing and
            // hides both buttons.
            if (sharing_ids.isEmpty()) {
                SHARING_MODE = SHARING_NULL;
                SGI.usrsActivity.MODE = UserPhotosActivity.MODE_HOME;
                showBtnShare(false);
                showBtnTrash(false);

            } else {
                int determinated = determinate();

                log("determminated "+determinated+" in removeshared");
                SHARING_MODE = determinated;
                // The share button reappears only when a single type remains, since it was hidden
                // on entering SHARING_MIX; the trash button is not changed here.
                if (determinated==SHARING_IMG || determinated==SHARING_VID) {
                    showBtnShare(true);

                }
            }
        }

    }

    /**
     * Posted to the UI thread, so it can be called from any thread; showBtnTrash follows the same
     * pattern for the trash button.
     */
    private void showBtnShare(final boolean status){
        SGI.usrsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(status)
                SGI.usrsActivity.shareBtn.setVisibility(View.VISIBLE);
                else
                    SGI.usrsActivity.shareBtn.setVisibility(View.INVISIBLE);
            }
        });
    }
    private void showBtnTrash(final boolean status){
        SGI.usrsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(status)
                    SGI.usrsActivity.trashBtn.setVisibility(View.VISIBLE);
                else
                    SGI.usrsActivity.trashBtn.setVisibility(View.INVISIBLE);
            }
        });
    }

/**
 * Forwards all adapter logging to Utils.log.
 */
static void log(String msg){

    Utils.log(msg);
    }
    }
