/*
 * Tests bookmarks. The toolbar's bookmark button stores the shown article and answers with a
 * dialog, and the side menu lists the stored bookmarks. A right-to-left swipe on a row reveals its
 * delete button, and deleting a row also changes MainActivity.bookmarkCells; a restart reads the
 * list back from storage. The last test checks that BookmarkListAdapter keeps which rows are
 * swiped open across saveStates and restoreStates.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.uk.alarab.adapters.BookmarkListAdapter;
import com.uk.alarab.model.BookmarkCell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BookmarkTest extends AppTest {
    /**
     * Reads the dialog's shown texts and then dismisses it, so the next tap's dialog is the one
     * ShadowDialog reports as latest.
     */
    private static String bookmark(Activity screen) {
        screen.findViewById(R.id.toolbar_mark_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = String.join(" ", texts(dialog.getWindow().getDecorView()));
        dialog.dismiss();
        return text;
    }

    /** Swipes a row of the list from right to left. */
    static void swipe(View row) {
        // The gesture starts 10 px inside the right edge at mid-height, makes five moves 40 px
        // apart and 10 ms apart, and lifts at x = width - 210 at t + 60 ms.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        float x = row.getWidth() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x - step * 40, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
    }

    @Test
    public void bookmarksAreAddedOnceListedDeletedAndKept() {
        MainActivity main = startHome();
        ArticleDetailActivity pager = ArticlePagerTest.openFromTab(main, 1, 0);
        // Bookmarking the same article twice must give a different dialog text the second time;
        // the list below then holds it only once.
        assertTrue(bookmark(pager).contains("نجاح !"));
        assertTrue(bookmark(pager).contains("محزر!"));
        Intent link = new Intent(main, RelatedArticleDetailActivity.class).putExtra("id", "1101");
        // Opened directly with id "1101" so that a second, different article is bookmarked.
        RelatedArticleDetailActivity single = launch(RelatedArticleDetailActivity.class, link);
        waitFor("the article", () -> findText(single.getWindow().getDecorView(), "Oil report") != null);
        assertTrue(bookmark(single).contains("نجاح !"));

        main.findViewById(R.id.menu_btn).performClick();
        main.findViewById(R.id.menu_bookmark_btn).performClick();
        ListView list = main.findViewById(R.id.simple_list_view);
        waitFor("the bookmarks", () -> list.getChildCount() == 2);
        // The first row is the article bookmarked from the pager, its title stored with the prefix
        // shown.
        assertEquals("البرلمان: Parliament news 1", ((BookmarkCell) list.getAdapter().getItem(0)).title);

        swipe(list.getChildAt(0));
        View front = list.getChildAt(0).findViewById(R.id.front_layout);
        // A negative translationX means the row's front layer has slid left, exposing item_delete
        // behind it.
        waitFor("the delete button", () -> front.getTranslationX() < 0);
        list.getChildAt(0).findViewById(R.id.item_delete).performClick();
        // Waits for both the adapter count and the child count, so the list has laid itself out
        // again after the removal.
        waitFor("the deleted row gone", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        // Deleting a row also removes it from the static MainActivity.bookmarkCells.
        assertEquals(1, MainActivity.bookmarkCells.size());

        list.getChildAt(0).findViewById(R.id.front_layout).performClick();
        // Tapping the remaining row's front layer opens article "1101".
        assertEquals("1101", shadowOf(main).getNextStartedActivity().getStringExtra("id"));

        // a restart reads them back
        MainActivity.bookmarkCells = null;
        startHome();
        assertEquals(1, MainActivity.bookmarkCells.size());
        assertEquals("1101", MainActivity.bookmarkCells.get(0).id);
    }

    @Test
    public void openRowsAreSavedAndRestored() {
        MainActivity main = startHome();
        List<BookmarkCell> cells = new ArrayList<>();
        for (String id : new String[]{"1001", "1002"}) {
            BookmarkCell cell = new BookmarkCell();
            cell.id = id;
            cell.title = "Article " + id;
            cells.add(cell);
        }
        // The static list is replaced before the bookmark button is tapped, so the list shows
        // exactly these two cells.
        MainActivity.bookmarkCells = cells;
        main.findViewById(R.id.menu_bookmark_btn).performClick();
        ListView list = main.findViewById(R.id.simple_list_view);
        BookmarkListAdapter adapter = (BookmarkListAdapter) list.getAdapter();
        waitFor("the rows", () -> list.getChildCount() == 2);
        // Only the second row is swiped; the first must stay closed, as checked at the end.
        swipe(list.getChildAt(1));
        waitFor("the open row", () -> list.getChildAt(1).findViewById(R.id.front_layout).getTranslationX() < 0);
        Bundle state = new Bundle();
        adapter.saveStates(state);

        BookmarkListAdapter restored = new BookmarkListAdapter(main, cells);
        // States are restored before the adapter is set, so the rows are built already open where
        // they were saved.
        restored.restoreStates(state);
        list.setAdapter(restored);
        waitFor("the rows again", () -> list.getChildCount() == 2);
        waitFor("the restored open row", () -> list.getChildAt(1).findViewById(R.id.front_layout).getTranslationX() < 0);
        assertEquals(0f, list.getChildAt(0).findViewById(R.id.front_layout).getTranslationX(), 0f);
    }
}
