/*
 * Exercises the pending page's grid and buttons: entries are put in place by copying links and
 * coming back to MainActivity, then cells are tapped or long pressed and the selection buttons
 * clicked. Results are checked in the files on disk, the DB's pending rows, the adapter's list and
 * the gallery; downloads run off the main thread, so they are awaited with waitFor.
 */
package com.alnonia.instadownload;

import static com.alnonia.instadownload.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.alnonia.instadownload.stubs.PostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class PendingPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final Callable<Boolean> nothingPending = new Callable<Boolean>() {
        public Boolean call() {
            return new DB(app).getPendingItems().isEmpty();
        }
    };

    /**
     * The thumbnail of the pending item with this id, in the grid that the pending page shows.
     */
    private View cell(MainActivity main, String id) {
        // Finds the adapter position of the id, then the grid child by subtracting the first
        // visible position, since a GridView holds children only for cells on screen.
        GridView grid = (GridView) main.findViewById(R.id.gridViewPendings);
        for (int i = 0; i < main.adapter.data.size(); i++)
            if (main.adapter.data.get(i).getId().equals(id))
                return grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.image);
        throw new AssertionError("no cell for " + id);
    }

    @Test
    public void tappingPendingItemsDownloadsThem() throws Exception {
        ActivityController<MainActivity> main = startApp();
        PostServer.Post photo = post("TAP1", "2001", "601", false);
        PostServer.Post video = post("TAP2", "2002", "602", true);
        pend(main, photo, video);

        // With no selection active, a plain tap downloads the item.
        cell(main.get(), "2001").performClick();
        cell(main.get(), "2002").performClick();

        waitFor("the photo", holds(file("601", "2001.jpg"), photo.image));
        // A video saves both its thumbnail as 2002.jpg and its video as 2002.mp4.
        waitFor("the video's thumbnail", holds(file("602", "2002.jpg"), video.image));
        waitFor("the video", holds(file("602", "2002.mp4"), video.video));
        waitFor("nothing pending", nothingPending);
        // A finished download adds the owner to the gallery.
        waitFor("the gallery listing the photo's owner", new Callable<Boolean>() {
            public Boolean call() {
                return galleryIds().contains("601");
            }
        });
    }

    @Test
    public void droppedDownloadStaysPendingWithoutAFile() throws Exception {
        ActivityController<MainActivity> main = startApp();
        PostServer.Post photo = post("DROP1", "2101", "611", false);
        photo.dropsMedia = true;
        pend(main, photo);

        cell(main.get(), "2101").performClick();

        waitForDroppedImage("611", "2101");
        // The dropped download leaves the entry pending in both the database and the grid's list.
        assertEquals("2101", new DB(app).getPendingItems().get(0).getId());
        assertEquals("2101", main.get().adapter.data.get(0).getId());
    }

    @Test
    public void selectAllThenClearLeavesNothingPending() throws Exception {
        ActivityController<MainActivity> main = startApp();
        pend(main, post("SEL1", "3001", "701", false), post("SEL2", "3002", "701", false));

        // A long press starts selection mode: BACK_MODE becomes 2 and the selection buttons show.
        cell(main.get(), "3001").performLongClick();
        assertEquals(2, main.get().BACK_MODE);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btnselectall).getVisibility());
        main.get().findViewById(R.id.btnselectall).performClick();
        // Select all adds both ids, skipping the blank padding cells, which have an empty owner.
        assertEquals(2, main.get().adapter.sharing_ids.size());
        // Clear all erases the selected entries from the database; their cells turn into blank
        // padding and selection mode ends.
        main.get().findViewById(R.id.btnclearall).performClick();

        assertTrue(nothingPending.call());
        for (ItemDownload item : main.get().adapter.data)
            assertEquals("", item.getOwnerid());
        assertEquals(0, main.get().BACK_MODE);

        // the blank cell now in the row that showed 3001 does nothing
        idle();
        // The first child is now blank; tapping or long pressing it must start neither a selection
        // nor a download, and the sleep gives any download thread time to write 3001.jpg if one
        // had started.
        View blank = ((GridView) main.get().findViewById(R.id.gridViewPendings)).getChildAt(0).findViewById(R.id.image);
        blank.performClick();
        blank.performLongClick();
        Thread.sleep(500);
        idle();
        assertEquals(0, main.get().BACK_MODE);
        assertFalse(file("701", "3001.jpg").exists());
    }

    @Test
    public void downloadSelectedAndBackDuringSelection() throws Exception {
        ActivityController<MainActivity> main = startApp();
        PostServer.Post first = post("SEL3", "3003", "702", false);
        PostServer.Post second = post("SEL4", "3004", "702", true);
        PostServer.Post third = post("SEL5", "3005", "702", false);
        pend(main, first, second, third);

        cell(main.get(), "3005").performLongClick();
        // Back during a selection clears it instead of finishing the activity, and the
        // download-selected button hides again.
        main.get().onBackPressed();
        assertFalse(main.get().isFinishing());
        assertEquals(0, main.get().BACK_MODE);
        assertTrue(main.get().adapter.sharing_ids.isEmpty());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.btncloudall).getVisibility());

        cell(main.get(), "3003").performLongClick();
        // While in selection mode a tap adds 3004 to the selection instead of downloading it;
        // btncloudall then downloads 3003 and 3004.
        cell(main.get(), "3004").performClick();
        main.get().findViewById(R.id.btncloudall).performClick();

        waitFor("the photo", holds(file("702", "3003.jpg"), first.image));
        waitFor("the video", holds(file("702", "3004.mp4"), second.video));
        waitFor("the video's thumbnail", holds(file("702", "3004.jpg"), second.image));
        waitFor("only the unselected one pending", new Callable<Boolean>() {
            public Boolean call() {
                return new DB(app).getPendingItems().size() == 1;
            }
        });
        assertEquals("3005", new DB(app).getPendingItems().get(0).getId());
        // 3005 was never selected, so no file is written for it.
        assertFalse(file("702", "3005.jpg").exists());
    }

    @Test
    public void openAppButtonStartsTheAppOnlyWhenInstalled() {
        MainActivity main = startApp().get();
        View button = main.findViewById(R.id.btnopenapp);

        // Without the com.instagram.android package installed the button starts nothing; once a
        // launcher activity is registered for it, the button starts that activity.
        button.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        button.performClick();

        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void listRowClearButtonDropsTheEntry() throws Exception {
        ActivityController<MainActivity> main = startApp();
        pend(main, post("ROW1", "4001", "801", false));
        DB db = new DB(app);
        // ListpendingsAdapterBack is built directly over the DB's pending list, outside any page,
        // with a plain LinearLayout as parent for getView.
        ListpendingsAdapterBack adapter = new ListpendingsAdapterBack(main.get(), db.getPendingItems(), db);

        View row = adapter.getView(0, null, new LinearLayout(main.get()));
        // The clear button drops the row from the adapter and the entry from the database, leaving
        // owner 801 with no items.
        row.findViewById(R.id.imgClear).performClick();

        assertEquals(0, adapter.getCount());
        assertTrue(nothingPending.call());
        assertTrue(db.getUserItems("801").isEmpty());
    }
}
