/*
 * Drives the clipboard watcher end to end under Robolectric: each test serves a post on the test
 * PostServer, copies its link through the ClipboardManager, and checks the pending rows in DB, the
 * files under SGI.getDirectory(), the notification and the pending grid. The service works off the
 * main thread, so tests poll with waitFor or sleep and then idle the main looper to run what it
 * posted there.
 */
package com.alnonia.instadownload;

import static com.alnonia.instadownload.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;

import com.alnonia.instadownload.service.ClipboardMonitorService;
import com.alnonia.instadownload.stubs.PostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class ClipboardMonitorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * True as soon as any notification has been posted.
     */
    private final Callable<Boolean> notified = new Callable<Boolean>() {
        public Boolean call() {
            return shadowOf(notifications).size() > 0;
        }
    };

    /**
     * Copies the link, waits for the notification, and comes back to MainActivity through it.
     */
    private ArrayList<ItemDownload> copyAndComeBack(ActivityController<MainActivity> main, String link)
            throws Exception {
        copy(link);
        waitFor("the notification", notified);
        // The service's notification has id 1; its text must start with the multimedia_added
        // string and its tap must open MainActivity.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)
                .startsWith(app.getString(R.string.multimedia_added)));
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());

        // Restarting runs MainActivity.onRestart, which rebuilds the pages so the grid reads what
        // the service stored.
        comeBack(main);
        return new DB(app).getPendingItems();
    }

    @Test
    public void copiedPhotoLinkBecomesPendingEntry() throws Exception {
        ActivityController<MainActivity> main = startApp();
        PostServer.Post post = post("PHOTO1", "1001", "501", false);
        // Non-ASCII characters in the caption check that the text comes through the page fetch and
        // the database unchanged.
        post.caption = "Sunset at the pier \u00e9t\u00e9";
        String link = serve(post);

        ArrayList<ItemDownload> pending = copyAndComeBack(main, link);

        assertEquals(1, pending.size());
        ItemDownload item = pending.get(0);
        assertEquals("1001", item.getId());
        assertEquals("501", item.getOwnerid());
        assertEquals("user501", item.getOwnerNick());
        assertEquals("Sunset at the pier \u00e9t\u00e9", item.getDescription());
        assertEquals(PostServer.BASE + "/media/1001.jpg", item.getThumbnailUrl());
        // A photo stores an empty video url, not null.
        assertEquals("", item.getVideourl());
        // The owner's profile picture is saved beside the media, at <dir>/501/profile.jpg.
        assertTrue(holds(file("501", "profile.jpg"), post.profilePicture).call());
        GridView grid = (GridView) main.get().findViewById(R.id.gridViewPendings);
        assertEquals("1001", ((ItemDownload) grid.getAdapter().getItem(0)).getId());
    }

    @Test
    public void linkCopiedWhileTheGridShowsReachesItOnTheUiThread() throws Exception {
        ActivityController<MainActivity> main = startApp();
        pend(main, post("SHOWN1", "1006", "505", false));
        // The list object the adapter holds before the second link arrives.
        ArrayList<ItemDownload> shown = main.get().adapter.data;

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied directly instead of through copy(), which would idle the main looper and run the
        // service's posted update before the check below.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", serve(post("SHOWN2", "1007", "505", false))));
        long end = System.currentTimeMillis() + 20000;
        // Polls the database and sleeps without idling, so whatever the service posts to the main
        // thread stays queued; the extra half second gives it time to post.
        while (new DB(app).getPendingItems().size() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Thread.sleep(500);

        // Until the main looper runs, the adapter still holds the same list; after idle the second
        // entry, 1007, is at index 1.
        assertSame(shown, main.get().adapter.data);
        idle();
        assertEquals("1007", main.get().adapter.data.get(1).getId());
    }

    @Test
    public void copiedVideoLinkWithShareSuffixBecomesPendingVideo() throws Exception {
        ActivityController<MainActivity> main = startApp();
        String link = serve(post("VIDEO1", "1002", "502", true));

        // The query suffix after the link still resolves to the post, so the pending entry has the
        // .mp4 url.
        ArrayList<ItemDownload> pending = copyAndComeBack(main, link + "?r=wa1");

        assertEquals(1, pending.size());
        assertEquals("1002", pending.get(0).getId());
        assertEquals(PostServer.BASE + "/media/1002.mp4", pending.get(0).getVideourl());
    }

    @Test
    public void otherTextAndPagesWithoutSharedDataStoreNothing() throws Exception {
        startApp();
        PostServer.Post post = post("BARE1", "1003", "503", false);
        // The page is served without the shared data the service parses, so no entry can be built
        // from it.
        post.sharedData = false;
        serve(post);

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // If the explore link or the text with words before the post link were taken as a post,
        // /p/BARE1/ would be fetched more than once; the assertion of exactly one hit proves only
        // the bare link was followed.
        copy("https://www.instagram.com/explore/");
        copy("see https://www.instagram.com/p/BARE1/");
        copy("https://www.instagram.com/p/BARE1/");
        waitFor("the page fetch", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return PostServer.get().hits("/p/BARE1/") > 0;
            }
        });
        // A grace period for any late store or notification before checking that none happened.
        Thread.sleep(500);
        idle();

        assertEquals(1, PostServer.get().hits("/p/BARE1/"));
        assertTrue(new DB(app).getPendingItems().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void autoDownloadSettingDownloadsCopiedPostAtOnce() throws Exception {
        ActivityController<MainActivity> main = startApp();
        // Page 2 is the settings page; idling lets the pager create it before its checkbox is
        // looked up.
        main.get().viewPager.setCurrentItem(2);
        idle();
        ((CheckBox) main.get().findViewById(R.id.chckBoxAutoDownload)).performClick();
        // Ticking the box saves "autodownload" in the "general" preferences, which the service
        // reads.
        assertTrue(app.getSharedPreferences("general", 0).getBoolean("autodownload", false));
        final PostServer.Post post = post("AUTO1", "1004", "504", false);

        copy(serve(post));

        // With auto-download the image reaches <dir>/504/1004.jpg and the row leaves pending
        // without any tap.
        waitFor("the download", holds(file("504", "1004.jpg"), post.image));
        waitFor("the pending row cleared", new Callable<Boolean>() {
            public Boolean call() {
                return new DB(app).getPendingItems().isEmpty();
            }
        });

        PostServer.Post dropped = post("AUTO2", "1005", "504", false);
        // The server cuts this image off halfway; the broken file is removed and 1005 stays
        // pending, first in the list since 1004 was already cleared.
        dropped.dropsMedia = true;
        copy(serve(dropped));
        waitForDroppedImage("504", "1005");
        Thread.sleep(500);
        assertEquals("1005", new DB(app).getPendingItems().get(0).getId());
    }

    @Test
    public void bootStartsTheClipboardWatcher() {
        // The boot broadcast alone, with no activity running, must start ClipboardMonitorService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ClipboardMonitorService.class.getName(), started.getComponent().getClassName());
    }
}
