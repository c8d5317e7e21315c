/*
 * Tests the home ViewPager's tabs: the row types each tab's feed holds, the cached first page
 * shown when the server fails, and the next page appended when the list is scrolled to its end.
 * They also cover pull-to-refresh with and without a network, and a load that ends on a refused or
 * unreadable reply. tab selects a page and waits for its fragment view, rows waits for that tab's
 * list to fill, and types reads each ArticleCell's type from the adapter's mList.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.uk.alarab.adapters.ArticleListAdapter;
import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.utils.Api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTabsTest extends AppTest {
    static View tab(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.category_viewpager);
        // Selecting the page makes the pager create its fragment; the wait covers both the adapter
        // being set and the fragment's view existing.
        pager.setCurrentItem(index);
        waitFor("tab " + index, () -> pager.getAdapter() != null
                && ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView() != null);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    static ListView rows(MainActivity main, int index) {
        View tab = tab(main, index);
        ListView list = tab.findViewById(R.id.articleList);
        waitFor("rows of tab " + index, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static List<String> types(ListView list) {
        List<String> types = new ArrayList<>();
        for (ArticleCell cell : ((ArticleListAdapter) list.getAdapter()).mList) types.add(cell.type);
        return types;
    }

    @Test
    public void eachTabShowsItsKindOfFeed() {
        MainActivity main = startHome();
        ListView landingRows = rows(main, 0);
        List<String> landing = types(landingRows);
        // The landing feed's first row is the issue; tapping it opens PdfDetailActivity with id
        // "12".
        assertEquals("issue", landing.get(0));
        landingRows.getChildAt(0).performClick();
        Intent issue = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals("12", issue.getStringExtra("id"));
        assertTrue(landing.containsAll(Arrays.asList("featured", "news", "opinion", "cartoonist")));
        assertEquals("footer", landing.get(landing.size() - 1));

        List<String> general = types(rows(main, 2));
        assertEquals("featured", general.get(0));
        assertEquals("news", general.get(1));
        // Compared as sets, so tab 3 must hold only opinion rows, in any number and order.
        assertEquals(new HashSet<>(Arrays.asList("opinion")), new HashSet<>(types(rows(main, 3))));
        assertEquals("cartoonist", types(rows(main, 5)).get(0));
        assertEquals("opinion", types(rows(main, 6)).get(0));
        // Tab 9 is not a list; it only needs to show the "About us" text.
        View about = tab(main, 9);
        assertNotNull(findText(about, "About us"));
    }

    @Test
    public void aTabShowsItsCachedFirstPageWhenTheServerFailsOrCannotBeReached() {
        MainActivity online = startHome();
        rows(online, 1);
        // Tab 1's first page is 30 rows, and all 30 must be in the database before the server is
        // made to fail.
        waitFor("the cache of tab 1", () -> count(online, 1) == 30);

        // Two failures are tried: a base URL under "missing/", which the NewsServer answers with
        // an error, and port 1, where no connection is made.
        for (String failing : new String[]{server.baseUrl() + "missing/", "http://localhost:1/"}) {
            Api.baseUrl = failing;
            // A fresh MainActivity is started for each failure, without waiting for the landing
            // feed, which may never arrive.
            MainActivity offline = startCachedHome();
            ListView list = rows(offline, 1);
            assertEquals(30, list.getAdapter().getCount());
            ArticleCell first = ((ArticleListAdapter) list.getAdapter()).mList.get(0);
            assertEquals("البرلمان: Parliament news 1", first.title);
            // The cached row also brings back its three related articles.
            assertEquals(3, first.relatedArticleCells.size());
        }
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageWithoutRepeats() {
        MainActivity main = startHome();
        ListView list = rows(main, 1);
        waitFor("the first page", () -> list.getAdapter().getCount() == 30);
        scrollToEnd(list);
        // The list grows from 30 to 36 rows, and the 36 ids collected below are all distinct, so
        // no row is appended twice.
        waitFor("the second page", () -> list.getAdapter().getCount() == 36);
        HashSet<String> ids = new HashSet<>();
        for (ArticleCell cell : ((ArticleListAdapter) list.getAdapter()).mList) ids.add(cell.id);
        assertEquals(36, ids.size());
        // The follow-up page is asked for exactly once, by a path ending in "/20".
        waitFor("the request from 20 on", () -> server.requestCount("/api/articles/2/30/20") == 1);
    }

    @Test
    public void pullingToRefreshReloadsTheFirstPage() {
        MainActivity main = startHome();
        ListView list = rows(main, 1);
        SwipeRefreshLayout swipe = tab(main, 1).findViewById(R.id.swiperefresh);
        // Waits until the first load has ended and the spinner is down, so the request count read
        // next is stable.
        waitFor("the first page", () -> list.getAdapter().getCount() == 30 && !swipe.isRefreshing());
        waitFor("the first request", () -> server.requestCount("/api/articles/2/30/0") > 0);
        int before = server.requestCount("/api/articles/2/30/0");
        // The listener is read from SwipeRefreshLayout's private mListener field, so a pull can be
        // fired without a touch gesture.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        // One pull must send exactly one more request for the first page.
        waitFor("the reload", () -> server.requestCount("/api/articles/2/30/0") == before + 1 && !swipe.isRefreshing());
        waitFor("the reloaded rows", () -> list.getAdapter().getCount() == 30);

        // without a network the pull is only dismissed
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, onRefresh must take the spinner down at once and send nothing;
        // settle then checks no request follows later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        swipe.setRefreshing(true);
        listener.onRefresh();
        assertFalse(swipe.isRefreshing());
        settle(300);
        assertEquals(before + 1, server.requestCount("/api/articles/2/30/0"));
    }

    static void scrollToEnd(AbsListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor("the end of the list", () -> !list.canScrollList(1));
        // The app's scroll listener is called directly with SCROLL_STATE_IDLE, as after a scroll
        // that has come to rest at the end.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private MainActivity startCachedHome() {
        MainActivity main = startApp();
        // Waits only for the pager's adapter, since the landing feed may never arrive when the
        // server fails.
        waitFor("the cached home", () -> ((ViewPager) main.findViewById(R.id.category_viewpager)).getAdapter() != null);
        return main;
    }

    private static int count(MainActivity main, int tab) {
        // The cursor is closed by try-with-resources; its row count is the number of articles
        // stored for that tab.
        try (Cursor cursor = new MySQLiteDBHelper(main).getAllArticles(tab)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aRefusedOrUnreadableReplyEndsATabsLoad() throws Exception {
        try (FrontServer front = new FrontServer(server.baseUrl()) {
            @Override
            protected Reply reply(String path) {
                // the landing issue is refused, then comes without an issue; tab 1's page is unreadable
                if (path.startsWith("/api/issues/1/0")) return count(path) == 1 ? new Reply(401, "{}") : new Reply(200, "{\"data\": []}");
                // Tab 1's first page gets "{}", a 200 with no data in it.
                return path.startsWith("/api/articles/2/30/0") ? new Reply(200, "{}") : null;
            }
        }) {
            MainActivity main = startApp();
            waitFor("the refusal's message", () -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
            SwipeRefreshLayout landing = tab(main, 0).findViewById(R.id.swiperefresh);
            SwipeRefreshLayout.OnRefreshListener pullLanding = ReflectionHelpers.getField(landing, "mListener");
            settle(300);
            // After the refusal and a pause, only one landing request was sent, so the refusal is
            // not retried on its own.
            assertEquals(1, front.count("/api/issues/1/0"));
            for (int n = 2; n <= 3; n++) {
                int sent = n;
                // Each of the two pulls must send exactly one more landing request, which shows
                // that the earlier load ended rather than hanging.
                pullLanding.onRefresh();
                waitFor("landing request " + n, () -> front.count("/api/issues/1/0") == sent);
                settle(300);
            }

            SwipeRefreshLayout tab1 = tab(main, 1).findViewById(R.id.swiperefresh);
            waitFor("tab 1's page", () -> front.count("/api/articles/2/30/0") == 1);
            settle(300);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tab1, "mListener")).onRefresh();
            // After the unreadable page, a pull on tab 1 still sends a second request, so that
            // load ended too.
            waitFor("tab 1's second request", () -> front.count("/api/articles/2/30/0") == 2);
        }
    }
}
