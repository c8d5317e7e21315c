/*
 * Drives the PDF screens. PdfActivity shows a grid of issues with a month picker.
 * PdfDetailActivity shows an issue's page pager above a sectioned, collapsible article list.
 * PDFVerticalViewActivity downloads a page into files/alarab_pdf. openIssues, issues, openIssue12
 * and pickNovember are static so other test classes can reach the same screens. Several tests put
 * a FrontServer in front of the news server: its reply method answers chosen paths itself, returns
 * null for the rest, and the test checks what the screens do with refused, unreadable, empty or
 * late replies.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.uk.alarab.adapters.PDFListAdapter;
import com.uk.alarab.components.KKViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PdfTest extends AppTest {
    /**
     * Goes through the side menu: open it, tap the PDF entry, and follow the started PdfActivity.
     */
    static PdfActivity openIssues() {
        MainActivity main = startHome();
        main.findViewById(R.id.menu_btn).performClick();
        main.findViewById(R.id.menu_pdf_btn).performClick();
        return follow(main, PdfActivity.class);
    }

    static PDFListAdapter issues(PdfActivity screen) {
        GridView grid = screen.findViewById(R.id.grid_view);
        // The grid's adapter wraps PDFListAdapter, so the wrapper is unwrapped to read only the
        // issue list and its count.
        return (PDFListAdapter) ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    static PdfDetailActivity openIssue12() {
        PdfActivity screen = openIssues();
        GridView grid = screen.findViewById(R.id.grid_view);
        // Waits for both three issues and at least three child views, so getChildAt(2) below is
        // not null.
        waitFor("the issues", () -> issues(screen).getCount() == 3 && grid.getChildCount() >= 3);
        grid.getChildAt(2).performClick();
        PdfDetailActivity issue = follow(screen, PdfDetailActivity.class);
        ExpandableStickyListHeadersListView list = issue.findViewById(R.id.list_view);
        StickyListHeadersListView sticky = list;
        // Issue 12 has eight rows in its sectioned list.
        waitFor("the issue's articles", () -> sticky.getAdapter() != null && sticky.getAdapter().getCount() == 8);
        return issue;
    }

    /**
     * Depth-first search, root before children, collecting every view of the given type into out.
     * The dialog's NumberPicker wheels are found this way.
     */
    private static <V extends View> List<V> find(View root, Class<V> type, List<V> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /** Picks November 2026 in the archive picker and waits for its one issue. */
    static void pickNovember(PdfActivity screen) {
        screen.findViewById(R.id.date).performClick();
        waitFor("the picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = find(picker.getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
        // The first wheel is the month and the second the year. Month value 10 yields the
        // "11/2026" label checked later, so the month wheel counts from 0.
        wheels.get(0).setValue(10);
        wheels.get(1).setValue(2026);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // November has a single issue.
        waitFor("November's issues", () -> issues(screen).getCount() == 1);
    }

    private static Intent issueIntent(String id) {
        // The detail screen is launched with both an "id" and a "title" extra.
        return new Intent(RuntimeEnvironment.getApplication(), PdfDetailActivity.class).putExtra("id", id).putExtra("title", "Issue " + id);
    }

    @Test
    public void theIssuesGridReloadsForThePickedMonthAndOpensAnIssue() {
        PdfActivity screen = openIssues();
        waitFor("the issues", () -> issues(screen).getCount() == 3);
        // Before a month is picked, the first issue in the list is issue 12.
        assertEquals("العدد 12 Issue 12", issues(screen).mList.get(0).title);

        pickNovember(screen);
        assertEquals("العدد 10 Issue 10", issues(screen).mList.get(0).title);
        // The date label shows the picked month as month/year.
        assertEquals("11/2026", ((TextView) screen.findViewById(R.id.date)).getText().toString());
        waitFor("the request", () -> server.requestCount("/api/issues/31/0/11/2026") == 1);

        GridView grid = screen.findViewById(R.id.grid_view);
        // For November's single issue the grid holds three child views, and child 2 opens that
        // issue (id "10").
        waitFor("the cell", () -> grid.getChildCount() == 3);
        grid.getChildAt(2).performClick();
        Intent issue = shadowOf(screen).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals("10", issue.getStringExtra("id"));
    }

    @Test
    public void theIssueShowsItsPagesOverItsSectionsAndOpensThem() {
        PdfDetailActivity issue = openIssue12();
        KKViewPager pages = issue.findViewById(R.id.kk_pager);
        // Issue 12 has two pages.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("العدد 12 Issue 12", ((TextView) issue.findViewById(R.id.title)).getText().toString());
        // Both pages must be laid out, and the second must be drawn with alpha below 1.
        waitFor("the side page, faded", () -> pages.getChildCount() == 2 && pages.getChildAt(1).getAlpha() < 1f);

        ExpandableStickyListHeadersListView list = issue.findViewById(R.id.list_view);
        // Scrolling to position 1 makes the list build the first article's row.
        list.setSelection(1);
        waitFor("the first article", () -> findText(list, "Parliament news 1") != null);
        ((View) findText(list, "Parliament news 1").getParent().getParent()).performClick();
        assertEquals("1001", shadowOf(issue).getNextStartedActivity().getStringExtra("id"));

        pages.getChildAt(0).performClick();
        Intent viewer = shadowOf(issue).getNextStartedActivity();
        assertEquals(PDFVerticalViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the first page's PDF URL, built on the server's base URL.
        assertEquals(server.baseUrl() + "pdf/issue-12-page-1.pdf", viewer.getStringExtra("url"));
    }

    @Test
    public void aSectionHeaderCollapsesAndExpandsItsSection() {
        PdfDetailActivity issue = openIssue12();
        ExpandableStickyListHeadersListView list = issue.findViewById(R.id.list_view);
        // Position 4 brings the economy section's rows into view.
        list.setSelection(4);
        waitFor("the economy section", () -> findText(list, "Markets report") != null);
        View row = (View) findText(list, "Markets report").getParent().getParent();
        View header = (View) findText(list, "اقتصاد Economy").getParent();
        header.performClick();
        // One header click hides the section's rows (GONE) and marks header 2 as collapsed. A
        // second click shows them again with a real height.
        waitFor("the collapsed section", () -> row.getVisibility() == View.GONE);
        assertTrue(list.isHeaderCollapsed(2));
        header.performClick();
        waitFor("the expanded section", () -> row.getVisibility() == View.VISIBLE && row.getHeight() > 0);
        assertTrue(!list.isHeaderCollapsed(2));
    }

    /**
     * The folder the viewer downloads pages into.
     */
    private static File folder(android.content.Context context) {
        return new File(context.getFilesDir(), "alarab_pdf");
    }

    @Test
    public void theViewerDownloadsThePageAndShowsItsPageCount() {
        PdfDetailActivity issue = openIssue12();
        KKViewPager pages = issue.findViewById(R.id.kk_pager);
        waitFor("the pages", () -> pages.getChildCount() > 0);
        pages.getChildAt(0).performClick();
        PDFVerticalViewActivity viewer = follow(issue, PDFVerticalViewActivity.class);
        // The toast "1 / 2" reports page 1 of 2.
        waitFor("the page count", () -> "1 / 2".equals(ShadowToast.getTextOfLatestToast()));
        // One file is on disk while the viewer is open, and it is deleted when back is pressed.
        assertEquals(1, folder(viewer).list().length);
        viewer.onBackPressed();
        assertEquals(0, folder(viewer).list().length);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aFileTheViewerCannotOpenIsFetchedOnceMoreThenCleared() {
        openIssue12();
        // A PNG is served under a URL the viewer treats as a PDF, so opening it fails.
        String notAPdf = "/images/not-a-pdf.png";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PDFVerticalViewActivity.class)
                .putExtra("url", server.baseUrl() + notAPdf.substring(1));
        int before = server.requestCount(notAPdf);
        PDFVerticalViewActivity viewer = launch(PDFVerticalViewActivity.class, intent);
        // Exactly two fetches are expected: the first and one retry. The pause then confirms no
        // third fetch follows, and the folder must end up empty.
        waitFor("the retry", () -> server.requestCount(notAPdf) == before + 2);
        settle(1000);
        assertEquals(before + 2, server.requestCount(notAPdf));
        waitFor("the cleared folder", () -> folder(viewer).list().length == 0);
    }

    @Test
    public void aRefusedOrUnreadableReplyEndsTheLoadWithAMessage() throws Exception {
        try (FrontServer front = new FrontServer(server.baseUrl()) {
            @Override
            protected Reply reply(String path) {
                // The issue list and issue 12 get a 401 refusal. Issue 10 gets an empty object.
                // Issue 11 gets valid but empty blocks. Every other path gets null.
                if (path.startsWith("/api/issues/") || path.startsWith("/api/issue/12/")) return new Reply(401, "{}");
                if (path.startsWith("/api/issue/10/")) return new Reply(200, "{}");
                if (path.startsWith("/api/issue/11/")) return new Reply(200, "{\"block_1\": [], \"block_3\": [], \"pdf_url\": \"\"}");
                return null;
            }
        }) {
            PdfActivity grid = launch(PdfActivity.class, new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class));
            waitFor("the message", () -> ShadowToast.shownToastCount() == 1);
            // The refused list load ends with a single "Network Error" toast and the logo at rest.
            assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
            assertLogoAtRest(grid);
            // Only one list request, so a refusal is not retried.
            assertEquals(1, front.count("/api/issues/"));

            PdfDetailActivity refused = launch(PdfDetailActivity.class, issueIntent("12"));
            waitFor("the refusal", () -> ShadowToast.shownToastCount() == 2);
            assertLogoAtRest(refused);
            assertEquals(1, front.count("/api/issue/12/"));
            PdfDetailActivity unreadable = launch(PdfDetailActivity.class, issueIntent("10"));
            // An unreadable reply still produces its own toast, the third one.
            waitFor("the unreadable reply's message", () -> ShadowToast.shownToastCount() == 3);
            assertLogoAtRest(unreadable);

            PdfDetailActivity empty = launch(PdfDetailActivity.class, issueIntent("11"));
            StickyListHeadersListView list = empty.findViewById(R.id.list_view);
            waitFor("the issue without sections", () -> list.getAdapter() != null);
            // Empty blocks give an adapter with zero rows rather than an error.
            assertEquals(0, list.getAdapter().getCount());
            assertLogoAtRest(empty);
        }
    }

    @Test
    public void aMonthPickedDuringTheFirstLoadShowsThatMonthOnly() throws Exception {
        // The latch holds the reply to the first month's list request for up to 20 seconds, until
        // November is on screen. The first load's reply therefore arrives after the pick and must
        // not replace November's issues.
        CountDownLatch monthShown = new CountDownLatch(1);
        try (FrontServer front = new FrontServer(server.baseUrl()) {
            @Override
            protected Reply reply(String path) {
                try {
                    if (path.startsWith("/api/issues/20/0")) monthShown.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return null;
            }
        }) {
            PdfActivity screen = launch(PdfActivity.class, new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class));
            pickNovember(screen);
            // Releases the held reply; the pause lets it arrive before the grid is checked.
            monthShown.countDown();
            settle(1500);
            assertEquals(1, issues(screen).getCount());
            assertEquals("العدد 10 Issue 10", issues(screen).mList.get(0).title);
        }
    }

    @Test
    public void theIssueScreensReleaseTheirThreads() {
        // Each screen is launched through assertReleasesThreads and taken through its loads: the
        // grid through a month pick, the detail screen through its article list.
        assertReleasesThreads(PdfActivity.class, new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class), screen -> {
            waitFor("the issues", () -> issues(screen).getCount() == 3);
            assertLogoAtRest(screen);
            pickNovember(screen);
        });
        assertReleasesThreads(PdfDetailActivity.class, issueIntent("12"), issue -> {
            StickyListHeadersListView list = issue.findViewById(R.id.list_view);
            waitFor("the issue's articles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
            assertLogoAtRest(issue);
        });
    }
}
