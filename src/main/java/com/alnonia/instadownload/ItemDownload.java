/*
 * Holds one downloadable post: its URLs, description, ids, owner nick, local thumbnail and video
 * files, and a lazily decoded thumbnail bitmap with an overlay applied. String fields default to
 * "" so the adapter's equals("") tests work on items built with the no-argument constructor: an
 * empty owner id marks a filler cell and an empty video URL marks a still image.
 */
package com.alnonia.instadownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ItemDownload {
    private String bigUrl="";
    private String thumbnailUrl = "";
    private String videourl="";
    private String description="";
    private String id="";
    private String ownerid="";
    private String ownerNick="";
    private File thumbnail;
    private File video;
    private Bitmap bitmap;
    /**
     * Defaults to true and is set only through setPhoto; it is independent of videourl, which the
     * adapter uses instead.
     */
    private boolean photo=true;


    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }



    /**
     * Decodes the thumbnail file again on each call and caches nothing. It needs setThumbnail to
     * have been called first.
     */
    public Bitmap getNaturalBitmap(){
        Bitmap bit=BitmapFactory.decodeFile(getThumbnail().getAbsolutePath());
        return Utils.putNaturalOverlay(bit);
    }

    /**
     * The overlay is applied only when decoding succeeded, so a missing or unreadable file leaves
     * bitmap null.
     */
    public void setBitmap() {

        bitmap=BitmapFactory.decodeFile(getThumbnail().getAbsolutePath());

       if (bitmap!=null)
        bitmap=Utils.putOverlay(bitmap);
    }

    /**
     * Lazy: the first call decodes and overlays. After a failed decode, each later call tries
     * again because bitmap stays null.
     */
    public Bitmap getBitmap() {

        if (bitmap==null){
            setBitmap();
        }

        return bitmap;
    }
    public File getVideo() {


        return video;
    }
    public void setVideo(File video) {
        this.video = video;
    }

    public File getThumbnail() {


        return thumbnail;
    }

    public void setThumbnail(File thumbnail) {
        this.thumbnail = thumbnail;
    }
    public String getOwnerNick() {
        return ownerNick;
    }

    public void setOwnerNick(String ownerNick) {
        this.ownerNick = ownerNick;
    }

    public ItemDownload(){}

    /**
     * The argument order (description before id, then owner id, video URL and nick) differs from
     * the field order. Files and bitmap stay null and photo stays true.
     */
    public ItemDownload(String bigUrl, String thumbnailUrl,String descrip,String id,String ownerid,String videoUrl,String owner_nick) {
        this.bigUrl = bigUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.description=descrip;
        this.id=id;
        this.ownerid=ownerid;
        this.videourl=videoUrl;
        this.ownerNick=owner_nick;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(String ownerid) {
        this.ownerid = ownerid;
    }

    public String getVideourl() {
        return videourl;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }


    public String getBigUrl() {
        return bigUrl;
    }

    public void setBigUrl(String bigUrl) {
        this.bigUrl = bigUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }




}
