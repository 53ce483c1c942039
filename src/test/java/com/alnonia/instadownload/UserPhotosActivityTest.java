/*
 * Robolectric tests that drive UserPhotosActivity through the Fixture helpers: each test adds
 * posts, opens the screen with a user id, clicks grid cells and buttons, then checks the started
 * intents, the views, the files on disk and the stored items. shownIds and cell both read the
 * static SGI.imagesAdapter list, so they only make sense after open() has filled the grid. Every
 * click that changes the screen is followed by idle() before the next assertion.
 */
package com.alnonia.instadownload;

import static com.alnonia.instadownload.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.VideoView;

import com.alnonia.instadownload.stubs.PostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class UserPhotosActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passes the user id in the "id" extra, runs Robolectric's full setup, and calls idle() before
     * handing the activity back, so callers read the grid only afterwards.
     */
    private UserPhotosActivity open(String userId) {
        Intent intent = new Intent(app, UserPhotosActivity.class).putExtra("id", userId);
        UserPhotosActivity activity = Robolectric.buildActivity(UserPhotosActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private List<String> shownIds() {
        List<String> ids = new ArrayList<String>();
        // Entries whose owner id is the empty string are left out; cell() treats the index in this
        // filtered list as the grid position.
        for (ItemDownload item : SGI.imagesAdapter.data)
            if (!item.getOwnerid().equals(""))
                ids.add(item.getId());
        return ids;
    }

    /**
     * The thumbnail of the grid cell showing this item.
     */
    private View cell(UserPhotosActivity activity, String id) {
        GridView grid = (GridView) activity.findViewById(R.id.gridViewUser);
        // An id missing from the list gives -1, which reaches getChildAt as a negative index.
        int position = shownIds().indexOf(id);
        // getChildAt counts only views on screen, hence the offset; e.g. position 3 with first
        // visible position 2 gives child 1. Callers use getParent() on the result to reach sibling
        // views.
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.image);
    }

    @Test
    public void galleryListsUsersWithDownloadsAndOpensThem() throws Exception {
        ActivityController<MainActivity> main = startApp();
        // The post handed to pend (owner 901) does not appear in the gallery below, while the
        // downloaded one (902) does.
        pend(main, post("GAL1", "5001", "901", false));
        download(post("GAL2", "5002", "902", false));
        comeBack(main);

        assertEquals(java.util.Arrays.asList("0000FRANQUITO", "902"), galleryIds());
        GridView gallery = (GridView) main.get().findViewById(R.id.gridViewGallery);
        // Child 1 is the second gallery entry, "902", so the started intent carries that id.
        gallery.getChildAt(1).performClick();

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UserPhotosActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("902", started.getStringExtra("id"));
    }

    @Test
    public void userScreenShowsTheUsersItemsAndAllUsersNewestFirst() throws Exception {
        startApp();
        // The final true argument goes with the .mp4 files and the visible play icon checked in
        // these tests.
        download(post("USR1", "5101", "911", false), post("USR2", "5102", "912", true),
                post("USR3", "5103", "911", true));

        UserPhotosActivity user = open("911");
        assertEquals("USER911", ((android.widget.TextView) user.findViewById(R.id.txtNickname)).getText().toString());
        // Only owner 911's items show, in the order they were downloaded; 912's item is left out.
        assertEquals(java.util.Arrays.asList("5101", "5103"), shownIds());
        // The play icon is a sibling of the thumbnail, so it is found through the cell's parent.
        View play = ((View) cell(user, "5103").getParent()).findViewById(R.id.playimage);
        assertEquals(View.VISIBLE, play.getVisibility());
        user.findViewById(R.id.profileImgUserPageView).performClick();
        Intent profile = shadowOf(user).getNextStartedActivity();
        assertEquals(Uri.parse("http://instagram.com/_u/user911"), profile.getData());
        assertEquals("com.instagram.android", profile.getPackage());

        // Opening "0000FRANQUITO" lists the items of both owners in reverse download order.
        open("0000FRANQUITO");
        assertEquals(java.util.Arrays.asList("5103", "5102", "5101"), shownIds());
    }

    @Test
    public void itemViewShowsCopiesSharesOpensAndPlays() throws Exception {
        startApp();
        PostServer.Post photo = post("VIEW1", "5201", "921", false);
        download(photo, post("VIEW2", "5202", "921", true));
        UserPhotosActivity user = open("921");
        // A photo is expected at the owner's folder under the media id with a .jpg suffix.
        Uri photoFile = Uri.fromFile(file("921", "5201.jpg"));

        cell(user, "5201").performClick();
        idle();
        EditText caption = (EditText) user.findViewById(R.id.contentData);
        assertEquals(photo.caption, caption.getText().toString());
        // A long press copies the caption to the clipboard and shows the copied toast.
        caption.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(photo.caption, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.toast_copiado), ShadowToast.getTextOfLatestToast());

        user.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(user).getNextStartedActivity();
        // The share button starts a chooser; the ACTION_SEND it wraps carries the photo file as
        // its stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(photoFile, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // For a photo this preview starts an outside viewer; for a video (below) the same click
        // plays it in place.
        user.findViewById(R.id.videopopupPreview).performClick();
        Intent view = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(photoFile, view.getData());

        // Back leaves the item view for the grid, so the next cell click works.
        user.onBackPressed();
        idle();
        cell(user, "5202").performClick();
        idle();
        VideoView video = (VideoView) user.findViewById(R.id.videopopup);
        View preview = user.findViewById(R.id.videopopupPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        assertEquals(View.GONE, preview.getVisibility());
        // Playback is started and points at the owner's .mp4 file for the video.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(Uri.fromFile(file("921", "5202.mp4")).toString(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void deletingTheLastItemRemovesTheUserAndClosesTheScreen() throws Exception {
        ActivityController<MainActivity> main = startApp();
        download(post("DEL1", "5301", "931", false), post("DEL2", "5302", "931", true));
        comeBack(main);
        assertTrue(galleryIds().contains("931"));
        UserPhotosActivity user = open("931");

        cell(user, "5301").performClick();
        idle();
        user.findViewById(R.id.imgDelete).performClick();
        idle();
        // With one of two items left, the screen stays open.
        assertFalse(user.isFinishing());
        assertFalse(file("931", "5301.jpg").exists());
        assertEquals("5302", new DB(app).getUserItems("931").get(0).getId());
        assertEquals(1, new DB(app).getUserItems("931").size());

        // Clicked again without picking a cell; this second click removes 5302, the item that
        // remains.
        user.findViewById(R.id.imgDelete).performClick();
        idle();
        // Removing the last item finishes the screen, drops the user from the gallery and makes
        // getUser return null.
        assertTrue(user.isFinishing());
        assertFalse(file("931", "5302.mp4").exists());
        assertFalse(galleryIds().contains("931"));
        assertEquals(null, new DB(app).getUser("931"));
    }

    @Test
    public void selectionSharesAndTrashesTheSelectedItems() throws Exception {
        startApp();
        download(post("SH1", "5401", "941", false), post("SH2", "5402", "941", false),
                post("SH3", "5403", "941", true));
        UserPhotosActivity user = open("941");

        // A long press starts selection; later plain clicks add cells to it.
        cell(user, "5401").performLongClick();
        idle();
        cell(user, "5402").performClick();
        idle();
        // Share shows while only photos are selected.
        assertEquals(View.VISIBLE, user.shareBtn.getVisibility());
        user.shareBtn.performClick();
        Intent share = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The streams follow the order the items were selected.
        assertEquals(java.util.Arrays.asList(Uri.fromFile(file("941", "5401.jpg")),
                Uri.fromFile(file("941", "5402.jpg"))), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Back clears the selection instead of closing the screen.
        user.onBackPressed();
        idle();
        assertFalse(user.isFinishing());
        assertEquals(View.INVISIBLE, user.shareBtn.getVisibility());

        cell(user, "5401").performLongClick();
        idle();
        cell(user, "5403").performClick();
        idle();
        // Mixing a photo with a video hides share but keeps trash.
        assertEquals(View.INVISIBLE, user.shareBtn.getVisibility());
        assertEquals(View.VISIBLE, user.trashBtn.getVisibility());
        user.trashBtn.performClick();
        idle();

        // Only the unselected photo stays, both in the grid and on disk.
        assertEquals(java.util.Arrays.asList("5402"), shownIds());
        assertFalse(file("941", "5401.jpg").exists());
        assertFalse(file("941", "5403.mp4").exists());
        assertTrue(file("941", "5402.jpg").exists());
    }
}
