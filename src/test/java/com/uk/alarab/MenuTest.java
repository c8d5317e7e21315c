/*
 * Checks where the side menu's entries come from. A first launch fills the list and the SQLite
 * cache with ten entries from the server. Later launches against a server that answers with an
 * error, or against a port where nothing listens, still show the ten cached entries. With no
 * active network and an empty cache, the main activity finishes without sending any menu request.
 * startMain records the request count before each launch in menuRequestsBefore, so the offline
 * test counts only requests made after that launch.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.utils.Api;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {
    /**
     * A list whose adapter is not set yet counts as empty, so a polled condition reads 0 instead
     * of throwing a NullPointerException.
     */
    private static int menuCount(ListView menu) {
        return menu.getAdapter() == null ? 0 : menu.getAdapter().getCount();
    }

    @Test
    public void menuComesFromTheServerAndIsCached() {
        MainActivity main = startHome();
        assertEquals(10, menuCount(main.findViewById(R.id.menu_list)));
        try (Cursor cached = new MySQLiteDBHelper(main).getAllMenus()) {
            assertEquals(10, cached.getCount());
            // Position 9 is the last of the ten cached rows.
            cached.moveToPosition(9);
            assertEquals("من نحن About", cached.getString(cached.getColumnIndex("title")));
        }
    }

    @Test
    public void menuFallsBackToTheCacheWhenTheServerFailsOrIsUnreachable() {
        // The cache is filled here first; without this launch the broken-server launches below
        // would have nothing to fall back on.
        startHome();
        // an HTTP error: no such route on the server
        Api.baseUrl = server.baseUrl() + "missing/";
        MainActivity afterError = startMain();
        waitFor("the cached menu", () -> menuCount(afterError.findViewById(R.id.menu_list)) == 10);
        // On an HTTP error the cached entries appear and the network toast is shown as well.
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        // no answer at all: nothing listens there
        Api.baseUrl = "http://localhost:1/";
        MainActivity unreachable = startMain();
        waitFor("the cached menu", () -> menuCount(unreachable.findViewById(R.id.menu_list)) == 10);
        // An unreachable host also falls back to the cache, and the activity stays open, unlike
        // the empty-cache case below.
        assertFalse(unreachable.isFinishing());
    }

    @Test
    public void withoutNetworkAnEmptyCacheFinishesTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        waitFor("the offline message", () -> "No data saved for offline status".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.isFinishing());
        // The difference from the count taken in startMain must be 0, so the app never tried the
        // menu endpoint while offline.
        assertEquals(0, server.requestCount("/api/menu?") - menuRequestsBefore);
    }

    /**
     * Written by startMain just before each launch.
     */
    private int menuRequestsBefore;

    private MainActivity startMain() {
        menuRequestsBefore = server.requestCount("/api/menu?");
        return startApp();
    }
}
