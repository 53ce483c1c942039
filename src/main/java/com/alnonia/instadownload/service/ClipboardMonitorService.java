package com.alnonia.instadownload.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alnonia.instadownload.DB;
import com.alnonia.instadownload.ItemDownload;
import com.alnonia.instadownload.MainActivity;
import com.alnonia.instadownload.R;
import com.alnonia.instadownload.SGI;
import com.alnonia.instadownload.User;
import com.alnonia.instadownload.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClipboardMonitorService extends Service
{
    private static final String TAG = "ClipboardManager";
    private static final String FILENAME = "clipboard-history.txt";
    private File mHistoryFile;
    private ClipboardManager mClipboardManager;
    private ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
    private DB db;
    /**
     * The application context, used to build the notification's PendingIntent.
     */
    Context context;
    /**
     * Opened on the "general" file in onCreate and read on the worker thread for the
     * "autodownload" flag that the settings screen writes.
     */
    private SharedPreferences sharedPreferences;
    private NotificationManager notificationManager;

    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener()
    {
        @Override
        public void onPrimaryClipChanged()
        {
            Log.d(TAG, "onPrimaryClipChanged");
            // Only the text of the first clip item is examined. A cleared clipboard, and empty or
            // non-text clips, are skipped by the isEmpty check below.
            ClipData clip = mClipboardManager.getPrimaryClip();
            CharSequence clipText = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
            if (!TextUtils.isEmpty(clipText))
            {
                String maybeurl=clipText.toString();
                // A shared link ends in "/?r..." after the post path. Requiring index>0 skips text
                // without that marker as well as text that begins with it.
                int index=maybeurl.indexOf("/?r");
                if (index>0)
                {
                    int index2=maybeurl.indexOf("https://www.instagram.com/p/");
                    // strip the share suffix only when a post link precedes it
                    if (index2>=0 && index2<index)
                    {
                        maybeurl=maybeurl.substring(index2,index)+"/";
                    }
                    log("Sera esta?"+maybeurl);
                }

                if (maybeurl.startsWith("https://www.instagram.com/p/"))
                {
                    if (maybeurl.endsWith("/"))
                    {
                        addPending(maybeurl);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        log("SERVICIO CREADO.. EXCELENTT!!");


        mHistoryFile = new File(getExternalFilesDir(null), FILENAME);
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The listener is called for each clipboard change for as long as the service exists.
        // onDestroy removes it again.
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        db = new DB(this);
        context = getApplicationContext();
        sharedPreferences = getSharedPreferences("general", Context.MODE_PRIVATE);
        notificationManager  =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mClipboardManager) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so binding requests get null.
        return null;
    }

    /**
     * True only for MEDIA_MOUNTED, the readable and writable state. MEDIA_MOUNTED_READ_ONLY and
     * every other state give false.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private class WriteHistoryRunnable implements Runnable {
        private final Date mNow;
        private final CharSequence mTextToWrite;

        public WriteHistoryRunnable(CharSequence textToWrite) {
            mNow = new Date(System.currentTimeMillis());
            mTextToWrite = textToWrite;
        }

        @Override
        public void run()
        {
        }
    }


    /**
     * The page is fetched on the service's worker thread, because Android forbids network calls on
     * the main thread. Copied links wait their turn there: they share the one DB helper, which
     * closes its database after each call.
     */
    private void addPending(final String url)
    {


        mThreadPool.execute(new Runnable()
        {
            public void run()
            {
                // Clears this app's earlier notifications at the start of every fetch, whether or
                // not this fetch later succeeds.
                notificationManager.cancelAll();
                log("ladingggg content basic");
                // A fresh client for each link. The finally block shuts down its connection
                // manager whether the request succeeds or throws.
                HttpClient client = new DefaultHttpClient();
                HttpGet request=new HttpGet(url);
                try
                {
                    HttpResponse response = client.execute(request);
                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                    {
                        // The whole page body is read into one string before Jsoup parses it.
                        String resultent=EntityUtils.toString(entity);
                        log("cachado");
                        Document doc= Jsoup.parse(resultent);
                        String imgurl = "";
                        String vidurl = "";
                        String usrid = "";
                        String bigurl = "";
                        Elements metaElems = doc.select("meta");
                        // When a property appears more than once, the last matching meta tag wins,
                        // since each match overwrites the variable. A property that never appears
                        // leaves its variable as initialised.
                        for (Element meta : metaElems)
                        {
                            if (meta.attr("property").equals("og:image"))
                            {
                                imgurl = meta.attr("content");
                                log("El link de la imagen es " + imgurl);
                            }
                            if (meta.attr("property").equals("og:url"))
                            {
                                bigurl=meta.attr("content");
                            }
                            if (meta.attr("property").equals("og:video:secure_url"))
                            {
                                vidurl = meta.attr("content");
                                log("El link del video es " + vidurl);
                            }
                            if (meta.attr("property").equals("instapp:owner_user_id"))
                            {
                                usrid = meta.attr("content");
                                log("El id del emisor es " + usrid);
                            }


                        }
                        //windows shared
                        metaElems=doc.select("script").attr("type","text/javascript");
                        String shared="";
                        for (Element i: metaElems)
                        {
                            String htmlb=i.html();
                            // Only the script whose text begins with window._sharedData is used.
                            // If several do, the last one wins.
                            if (htmlb.startsWith("window._sharedData"))
                            {
                                // Takes everything from the first "{" up to, but not including,
                                // the script's final character. So "window._sharedData = {...};"
                                // yields "{...}".
                                shared = htmlb.substring(htmlb.indexOf("{"), htmlb.length() - 1);
                            }
                        }

                        String id_unico="";
                        metaElems=doc.select("link");
                        for (Element i:metaElems)
                        {
                            if (i.attr("rel").equals("canonical"))
                                {
                                    id_unico=i.attr("href");
                                }
                        }

                        JSONObject jsonParent = null;
                        try {
                            // If no such script was found, shared is still empty. The JSONObject
                            // constructor then throws JSONException, which the catch below
                            // handles, so nothing is stored.
                            jsonParent = new JSONObject(shared);
                            JSONObject entrydata = jsonParent.getJSONObject("entry_data");
                            JSONArray postpage = entrydata.getJSONArray("PostPage");
                            // The media is expected at entry_data.PostPage[0].media. A missing
                            // key, wrong type or empty array throws JSONException, so the entry is
                            // neither stored nor notified.
                            JSONObject zero = postpage.getJSONObject(0);
                            JSONObject media = zero.getJSONObject("media");
                            String caption="";
                            if (media.has("caption"))
                            {
                                caption= media.getString("caption");
                            }
                            // The media id acts as the entry's title, the base of the downloaded
                            // file names and the key later passed to clearPending.
                            String title= media.getString("id");
                            log("El titulo de la imagen es "+title);
                            JSONObject owner= media.getJSONObject("owner");
                            log("La foto es de " + owner.getString("username") + " y su foto de perfil es " + owner.getString("profile_pic_url"));

                        // The entry is written before the notification and download steps, so a
                        // JSONException thrown by them does not stop it from being saved.
                        db.addEntry(usrid, owner.getString("username"),owner.getString("profile_pic_url"),bigurl,caption,title,imgurl,vidurl);

                            //show notification
                            NotificationCompat.Builder nB = new NotificationCompat.Builder(getApplicationContext());
                            nB.setSmallIcon(R.drawable.mylauncher);
                            nB.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                            nB.setContentTitle(getString(R.string.app_name));
                            nB.setContentText(getString(R.string.multimedia_added)+" "+owner.getString("username"));

                            Intent notificationIntent = new Intent(context, MainActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity that is
                            // already at the top of its task instead of stacking a new one.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent intent = PendingIntent.getActivity(context, 0,
                                    notificationIntent, 0);
                            nB.setContentIntent(intent);
                            // With the fixed id 1, each new entry's notification replaces the
                            // previous one rather than adding another.
                            notificationManager.notify(1, nB.build());




                            // An image is saved as "<media id>.jpg". A video gets a thumbnail
                            // "<id>.jpg" plus the video "<id>.mp4". The pending row for that id is
                            // then cleared, unless the download failed.
                            if (sharedPreferences.getBoolean("autodownload", false))
                            {
                                log("AUTODOWNLOAD ACTIVO");
                                String url="";

                                // The image branch runs only when no og:video:secure_url tag was
                                // found. Example: media id "123" is saved as "123.jpg" from
                                // imgurl.
                                if(vidurl.equals(""))
                                {
                                    title+=".jpg";
                                    url=imgurl;
                                }
                                else
                                {
                                    //thumbnail

                                    Utils.downloadImageThumbnailThread(imgurl,title + ".jpg",usrid);
                                    //video
                                    title+=".mp4";
                                    url=vidurl;
                                }
                                // Only this call's result decides whether the pending row is
                                // cleared. The thumbnail call in the video branch has no effect on
                                // it.
                                if (Utils.downloadImage(url,title,usrid,media.getString("id"),SGI.main))
                                    db.clearPending(media.getString("id"));


                            }


                        // The data is read on this worker thread, and swapped and signalled on
                        // the UI thread. Adapters are refreshed only if their fragments have
                        // registered them.
                        if (SGI.main!=null)
                        {
                            // Each list is read only if its adapter is already registered. A null
                            // list tells the UI step to skip that adapter.
                            final ArrayList<ItemDownload> pendings = SGI.main.adapter!=null ? db.getPendingItems() : null;
                            final ArrayList<User> users = SGI.usrsAdapter!=null ? db.getUsers() : null;

                            SGI.main.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is read from SGI again on the UI thread, because
                                    // it may have been registered or replaced after the lists were
                                    // read.
                                    if (SGI.main.adapter!=null && pendings!=null)
                                    {
                                        SGI.main.adapter.setData(pendings);
                                        SGI.main.adapter.notifyDataSetChanged();
                                    }
                                    if (SGI.usrsAdapter!=null && users!=null)
                                    {
                                        SGI.usrsAdapter.setData(users);
                                        SGI.usrsAdapter.notifyDataSetChanged();
                                    }
                                }
                            });

                        }
                        } catch (JSONException e) {
                            // A JSON failure ends the work for this link here. The log lines below
                            // still run.
                            log("ERROR PARSEANDO LOS DATOS COMPARTIDOS WEB");
                            e.printStackTrace();
                        }

                        log("shared: "+shared);

                        log("Entry agregada .... YESSSSS!!!!!-----");

                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                } finally
                {
                    // Runs after success, after an IOException, or when any other exception leaves
                    // the task, and releases the client's connections.
                    client.getConnectionManager().shutdown();
                }
            }
        });
    }

    static void log(String msg)
    {
        Utils.log(msg);
    }
}
