/*
 * Opens the tag screen and the writer screen with their subject in Intent extras, and checks
 * paging, row clicks, the writer header, failed loads and thread release. The test data give 30
 * articles on the first page and one on the next, so each screen must reach 30 rows, then 31 after
 * scrollToEnd. distinctIds() makes 31 mean that a new page was appended, not the first one fetched
 * again. writer() is package-visible so other tests can open a writer screen.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.uk.alarab.adapters.ArticlesByWriterGridViewAdapter;
import com.uk.alarab.adapters.TagArticleListAdapter;
import com.uk.alarab.components.HeaderGridView;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.utils.Api;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TagAndWriterTest extends AppTest {
    /**
     * Fails on any repeated id: 31 cells with one id twice leave 30 in the set, and the assertion
     * fails.
     */
    private static int distinctIds(Iterable<ArticleCell> cells) {
        HashSet<String> ids = new HashSet<>();
        int n = 0;
        for (ArticleCell cell : cells) {
            ids.add(cell.id);
            n++;
        }
        assertEquals(n, ids.size());
        return n;
    }

    private static Intent tagIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), TagDetailActivity.class)
                .putExtra("id", "201").putExtra("name", "Political news");
    }

    @Test
    public void theTagScreenListsItsArticlesPageByPage() {
        TagDetailActivity tag = launch(TagDetailActivity.class, tagIntent());
        ListView list = tag.findViewById(R.id.list_view);
        TagArticleListAdapter adapter = (TagArticleListAdapter) list.getAdapter();
        waitFor("the first page", () -> adapter.getCount() == 30);
        assertEquals("Political news", ((android.widget.TextView) tag.findViewById(R.id.tag_name)).getText().toString());
        HomeTabsTest.scrollToEnd(list);
        waitFor("the next page", () -> adapter.getCount() == 31);
        assertEquals(31, distinctIds(adapter.mList));

        // Scroll back and wait for a laid-out first row, because after scrollToEnd position 0 may
        // have no child view to click.
        list.setSelection(0);
        waitFor("the first row", () -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(tag).getNextStartedActivity();
        assertEquals(RelatedArticleDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(adapter.mList.get(0).id, open.getStringExtra("id"));
    }

    private static Intent writerIntent(String id, String name, String bio, String image) {
        return new Intent(RuntimeEnvironment.getApplication(), WriterActivity.class)
                .putExtra("writer_id", id).putExtra("writer_name", name)
                .putExtra("writer_bio", bio).putExtra("writer_image", image);
    }

    static WriterActivity writer(String id, String name, String bio, String image) {
        return launch(WriterActivity.class, writerIntent(id, name, bio, image));
    }

    @Test
    public void theWriterScreenShowsTheHeaderOverTheGridPageByPage() {
        WriterActivity screen = writer("301", "Samir Haddad", "<p>Political editor.</p><p>Other</p>", "");
        HeaderGridView grid = screen.findViewById(R.id.grid_view);
        // The grid wraps its adapter to add the header, so the article adapter is unwrapped to
        // count the articles alone.
        ArticlesByWriterGridViewAdapter adapter = (ArticlesByWriterGridViewAdapter) ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        waitFor("the first page", () -> adapter.getCount() == 30);
        // The bio arrives as HTML and only its first paragraph's text is shown: "<p>Political
        // editor.</p><p>Other</p>" becomes "Political editor.".
        assertEquals("Political editor.", ((android.widget.TextView) screen.findViewById(R.id.writer_bio)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.web_writer).getVisibility());
        assertEquals(2, grid.getNumColumns());

        // With two columns the header holds positions 0 and 1, so a third child means an article
        // cell, and position 2 is article 0.
        waitFor("the grid's cells", () -> grid.getChildCount() > 2);
        waitFor("the first article's picture", () -> ((android.widget.ImageView) grid.getChildAt(2).findViewById(R.id.article_img)).getDrawable() != null);
        assertEquals(grid.getChildAt(0).getWidth(), grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight());
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals(adapter.list.get(0).id, shadowOf(screen).getNextStartedActivity().getStringExtra("id"));

        HomeTabsTest.scrollToEnd(grid);
        waitFor("the next page", () -> adapter.getCount() == 31);
        assertEquals(31, distinctIds(adapter.list));

        WriterActivity other = writer("302", "Layla Nasser", "", "");
        // The link buttons are set once that writer's data arrive, hence the wait: writer 302
        // hides the web button that 301 shows and shows the Facebook one.
        waitFor("the author's links", () -> other.findViewById(R.id.web_writer).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, other.findViewById(R.id.fb_writer).getVisibility());
    }

    @Test
    public void aFailedPageEndsTheLoadOfTheTagAndWriterScreens() throws Exception {
        // With the base URL pointed at localhost port 1, every page request fails; standIn keeps
        // the old base URL for the FrontServer below.
        String standIn = Api.baseUrl;
        Api.baseUrl = "http://localhost:1/";
        assertLogoAtRest(launch(TagDetailActivity.class, tagIntent()));
        assertLogoAtRest(writer("301", "Samir Haddad", "", ""));

        // Answers each /api/writer/ request with status 401 and an empty JSON object.
        try (FrontServer front = new FrontServer(standIn) {
            @Override
            protected Reply reply(String path) {
                return path.startsWith("/api/writer/") ? new Reply(401, "{}") : null;
            }
        }) {
            WriterActivity refused = writer("301", "Samir Haddad", "", "");
            // The refused page shows one "Network Error" toast, ends the load and is not retried:
            // the path is requested exactly once.
            waitFor("the message", () -> ShadowToast.shownToastCount() == 1);
            assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
            assertLogoAtRest(refused);
            assertEquals(1, front.count("/api/writer/"));
        }
    }

    @Test
    public void theTagAndWriterScreensReleaseTheirThreads() {
        // Each screen is driven through both pages before the check, so the threads of the paging
        // load are covered as well as those of the first load.
        assertReleasesThreads(TagDetailActivity.class, tagIntent(), tag -> {
            ListView list = tag.findViewById(R.id.list_view);
            waitFor("the first page", () -> list.getAdapter().getCount() == 30);
            HomeTabsTest.scrollToEnd(list);
            waitFor("the next page", () -> list.getAdapter().getCount() == 31);
        });
        assertReleasesThreads(WriterActivity.class, writerIntent("301", "Samir Haddad", "", ""), screen -> {
            HeaderGridView grid = screen.findViewById(R.id.grid_view);
            // The wrapped grid's count includes the header's two positions: 30 articles give 32,
            // and the next page gives 33.
            waitFor("the first page", () -> grid.getAdapter().getCount() == 32);
            HomeTabsTest.scrollToEnd(grid);
            waitFor("the next page", () -> grid.getAdapter().getCount() == 33);
        });
    }
}
