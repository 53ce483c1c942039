/*
 * Starts MainActivity on a fresh install and checks its three pages, an empty pending list in the
 * newly created tables, and that ClipboardMonitorService was started.
 */
package com.alnonia.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnonia.instadownload.service.ClipboardMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThreePagesCreatesTablesAndStartsTheWatcher() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(3, activity.viewPager.getAdapter().getCount());
        // These views come from the first two pages, which the pager builds at once; the settings
        // page exists only after it becomes current and the looper idles.
        assertNotNull(activity.findViewById(R.id.howto1));
        assertNotNull(activity.findViewById(R.id.gridViewGallery));
        activity.viewPager.setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.chckBoxAutoDownload));

        // Reading the pending entries works on a new database, and there are none.
        assertTrue(new DB(activity).getPendingItems().isEmpty());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ClipboardMonitorService.class.getName(), service.getComponent().getClassName());
    }
}
