package com.alnonia.instadownload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.alnonia.instadownload.service.ClipboardMonitorService;
import com.alnonia.instadownload.stubs.PostServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Test helpers: the app started as a user starts it, posts on the stand-in server, and a bounded
 * wait for the app's worker threads.
 */
class Fixture {

    /**
     * MainActivity from the launcher, and the clipboard service it starts.
     */
    static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(ClipboardMonitorService.class).create();
        return app;
    }

    /**
     * A post on the stand-in server, with bytes made from its names; returns its link.
     */
    static PostServer.Post post(String shortcode, String mediaId, String ownerId, boolean video) {
        PostServer.Post post = new PostServer.Post();
        post.shortcode = shortcode;
        post.mediaId = mediaId;
        post.ownerId = ownerId;
        post.username = "user" + ownerId;
        post.caption = "caption of " + mediaId;
        post.image = png(mediaId);
        post.video = video ? bytes("video " + mediaId) : null;
        post.profilePicture = png(ownerId);
        return post;
    }

    static String serve(PostServer.Post post) throws Exception {
        return PostServer.get().add(post);
    }

    /**
     * Copies each post's link, waits until the service stored them all, then comes back to
     * MainActivity so that its pending page shows them.
     */
    static void pend(ActivityController<MainActivity> main, PostServer.Post... posts) throws Exception {
        for (PostServer.Post post : posts)
            copy(serve(post));
        final int count = posts.length;
        waitFor("the pending entries", new Callable<Boolean>() {
            public Boolean call() {
                return new DB(RuntimeEnvironment.getApplication()).getPendingItems().size() == count;
            }
        });
        comeBack(main);
    }

    /**
     * Leaves MainActivity and comes back to it, which rebuilds its pages from the database.
     */
    static void comeBack(ActivityController<MainActivity> main) {
        main.pause().stop().restart().start().resume();
        idle();
    }

    /**
     * The user ids that the gallery lists, in its order.
     */
    static List<String> galleryIds() {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < SGI.usrsAdapter.getCount(); i++)
            ids.add(SGI.usrsAdapter.getItem(i).getId());
        return ids;
    }

    /**
     * Copies each post's link with auto-download on, and waits until its files are there and
     * it is no longer pending.
     */
    static void download(final PostServer.Post... posts) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("general", 0).edit().putBoolean("autodownload", true).commit();
        for (PostServer.Post post : posts)
            copy(serve(post));
        for (PostServer.Post post : posts) {
            waitFor("the image", holds(file(post.ownerId, post.mediaId + ".jpg"), post.image));
            if (post.video != null)
                waitFor("the video", holds(file(post.ownerId, post.mediaId + ".mp4"), post.video));
        }
        waitFor("the downloads cleared from pending", new Callable<Boolean>() {
            public Boolean call() {
                for (ItemDownload item : new DB(app).getPendingItems())
                    for (PostServer.Post post : posts)
                        if (item.getId().equals(post.mediaId))
                            return false;
                return true;
            }
        });
    }

    /**
     * Waits until the app asked for the post's image, which the stand-in drops halfway, and
     * removed the broken file.
     */
    static void waitForDroppedImage(final String ownerId, final String mediaId) throws Exception {
        waitFor("the download to start", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return PostServer.get().hits("/media/" + mediaId + ".jpg") > 0;
            }
        });
        waitFor("the broken file removed", new Callable<Boolean>() {
            public Boolean call() {
                return !file(ownerId, mediaId + ".jpg").exists();
            }
        });
    }

    /**
     * A small PNG whose colour comes from the text, so that each post's image differs.
     */
    static byte[] png(String text) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                image.setRGB(x, y, text.hashCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * <dir>/<owner>/<name>
     */
    static File file(String ownerId, String name) {
        return new File(SGI.getDirectory() + "/" + ownerId, name);
    }

    static Callable<Boolean> holds(final File file, final byte[] bytes) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return file.exists() && Arrays.equals(bytes, Files.readAllBytes(file.toPath()));
            }
        };
    }

    /**
     * Idles the main looper until the condition holds, for 20 seconds at most.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                idle();
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
