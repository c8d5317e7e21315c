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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PdfTest extends AppTest {
    static PdfActivity openIssues() {
        MainActivity main = startHome();
        main.findViewById(R.id.menu_btn).performClick();
        main.findViewById(R.id.menu_pdf_btn).performClick();
        return follow(main, PdfActivity.class);
    }

    static PDFListAdapter issues(PdfActivity screen) {
        GridView grid = screen.findViewById(R.id.grid_view);
        return (PDFListAdapter) ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    static PdfDetailActivity openIssue12() {
        PdfActivity screen = openIssues();
        GridView grid = screen.findViewById(R.id.grid_view);
        waitFor("the issues", () -> issues(screen).getCount() == 3 && grid.getChildCount() >= 3);
        grid.getChildAt(2).performClick();
        PdfDetailActivity issue = follow(screen, PdfDetailActivity.class);
        ExpandableStickyListHeadersListView list = issue.findViewById(R.id.list_view);
        StickyListHeadersListView sticky = list;
        waitFor("the issue's articles", () -> sticky.getAdapter() != null && sticky.getAdapter().getCount() == 8);
        return issue;
    }

    private static <V extends View> List<V> find(View root, Class<V> type, List<V> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    @Test
    public void theIssuesGridReloadsForThePickedMonthAndOpensAnIssue() {
        PdfActivity screen = openIssues();
        waitFor("the issues", () -> issues(screen).getCount() == 3);
        assertEquals("العدد 12 Issue 12", issues(screen).mList.get(0).title);

        screen.findViewById(R.id.date).performClick();
        waitFor("the picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = find(picker.getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
        wheels.get(0).setValue(10);
        wheels.get(1).setValue(2026);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("November's issues", () -> issues(screen).getCount() == 1);
        assertEquals("العدد 10 Issue 10", issues(screen).mList.get(0).title);
        assertEquals("11/2026", ((TextView) screen.findViewById(R.id.date)).getText().toString());
        waitFor("the request", () -> server.requestCount("/api/issues/31/0/11/2026") == 1);

        GridView grid = screen.findViewById(R.id.grid_view);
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
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("العدد 12 Issue 12", ((TextView) issue.findViewById(R.id.title)).getText().toString());
        waitFor("the side page, faded", () -> pages.getChildCount() == 2 && pages.getChildAt(1).getAlpha() < 1f);

        ExpandableStickyListHeadersListView list = issue.findViewById(R.id.list_view);
        list.setSelection(1);
        waitFor("the first article", () -> findText(list, "Parliament news 1") != null);
        ((View) findText(list, "Parliament news 1").getParent().getParent()).performClick();
        assertEquals("1001", shadowOf(issue).getNextStartedActivity().getStringExtra("id"));

        pages.getChildAt(0).performClick();
        Intent viewer = shadowOf(issue).getNextStartedActivity();
        assertEquals(PDFVerticalViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(server.baseUrl() + "pdf/issue-12-page-1.pdf", viewer.getStringExtra("url"));
    }

    @Test
    public void aSectionHeaderCollapsesAndExpandsItsSection() {
        PdfDetailActivity issue = openIssue12();
        ExpandableStickyListHeadersListView list = issue.findViewById(R.id.list_view);
        list.setSelection(4);
        waitFor("the economy section", () -> findText(list, "Markets report") != null);
        View row = (View) findText(list, "Markets report").getParent().getParent();
        View header = (View) findText(list, "اقتصاد Economy").getParent();
        header.performClick();
        waitFor("the collapsed section", () -> row.getVisibility() == View.GONE);
        assertTrue(list.isHeaderCollapsed(2));
        header.performClick();
        waitFor("the expanded section", () -> row.getVisibility() == View.VISIBLE && row.getHeight() > 0);
        assertTrue(!list.isHeaderCollapsed(2));
    }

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
        waitFor("the page count", () -> "1 / 2".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, folder(viewer).list().length);
        viewer.onBackPressed();
        assertEquals(0, folder(viewer).list().length);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aFileTheViewerCannotOpenIsFetchedOnceMoreThenCleared() {
        openIssue12();
        String notAPdf = "/images/not-a-pdf.png";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PDFVerticalViewActivity.class)
                .putExtra("url", server.baseUrl() + notAPdf.substring(1));
        int before = server.requestCount(notAPdf);
        PDFVerticalViewActivity viewer = launch(PDFVerticalViewActivity.class, intent);
        waitFor("the retry", () -> server.requestCount(notAPdf) == before + 2);
        settle(1000);
        assertEquals(before + 2, server.requestCount(notAPdf));
        waitFor("the cleared folder", () -> folder(viewer).list().length == 0);
    }
}
