/*
 * Tests the article pager opened from a home tab row: where it opens, its page-turn effect, the
 * HTML built for each kind of paragraph, and the offline copy kept in SQLite. They also cover the
 * links from the caption, writer, tags and related articles, the toolbar's text size and share
 * buttons, a refused article request, and thread release. The helpers chain together: openFromTab
 * taps a row and follows the started ArticleDetailActivity, page waits for the current page's
 * fragment view, and html reads what that page's WebView was last given.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.utils.Api;

import me.gujun.android.taggroup.TagGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ArticlePagerTest extends AppTest {
    /** Taps a row of a home tab and opens the article pager it starts. */
    static ArticleDetailActivity openFromTab(MainActivity main, int tab, int row) {
        // rows waits until the tab's list has an adapter with at least one row.
        ListView list = HomeTabsTest.rows(main, tab);
        // ListView only holds children for rows on screen, so the row is scrolled into view first
        // and its child index is row minus the first visible position: row 2 with row 1 first on
        // screen is child 1.
        list.setSelection(row);
        waitFor("row " + row, () -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
        list.getChildAt(row - list.getFirstVisiblePosition()).performClick();
        ArticleDetailActivity detail = follow(main, ArticleDetailActivity.class);
        // The pager's adapter is set after the activity has its data, so pages cannot be read
        // until it appears.
        waitFor("the pager", () -> ((ViewPager) detail.findViewById(R.id.detail_pager)).getAdapter() != null);
        return detail;
    }

    static View page(ArticleDetailActivity detail) {
        ViewPager pager = detail.findViewById(R.id.detail_pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // Waits until the fragment at the current position has created its view.
        waitFor("the page", () -> adapter.getItem(pager.getCurrentItem()).getView() != null);
        return adapter.getItem(pager.getCurrentItem()).getView();
    }

    static String html(View page) {
        WebView web = page.findViewById(R.id.detail_paragraph);
        // The shadow records the last loadDataWithBaseURL call; it stays null until the page has
        // built its HTML.
        waitFor("the article's paragraphs", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void opensAtTheTappedArticleAndShowsEveryKindOfParagraph() {
        MainActivity main = startHome();
        ArticleDetailActivity third = openFromTab(main, 1, 2);
        ViewPager pager = third.findViewById(R.id.detail_pager);
        // Tapping row 2 opens the pager at item 2, so pager positions match list rows.
        assertEquals(2, pager.getCurrentItem());
        View shown = page(third);
        waitFor("the third article's title", () -> findText(shown, "Summit news 3") != null);
        // dragging turns the page about its left edge, like a book's
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 3f);
        assertTrue(shown.getRotationY() < 0);
        assertEquals(0f, shown.getPivotX(), 0f);
        // Ends the drag so the pager is left idle before the next article is opened.
        pager.endFakeDrag();

        ArticleDetailActivity first = openFromTab(main, 1, 0);
        String html = html(page(first));
        // Each fragment must appear in the built HTML; the double space inside the img tag is part
        // of the expected markup.
        for (String part : new String[]{"Opening paragraph", "<img alt=\"Wait\"  src=\"http://localhost",
                "youtube.com/embed/abc123?autoplay=1", "href=\"https://example.org/report\"", "class=\"twitter-tweet\"",
                "Facebook post", "<blockquote>A quote", "instagram.com/p/xyz//embed", "file:///android_asset/changa.css"}) {
            assertTrue(part, html.contains(part));
        }
        // The copy is saved under the first row's article id, "1001", after its page has loaded.
        waitFor("the copy saved for offline use", () -> new MySQLiteDBHelper(first).isArticleExisting("1001"));
    }

    @Test
    public void aPageShowsTheSavedCopyWhenTheServerCannotBeReached() {
        MainActivity main = startHome();
        ArticleDetailActivity online = openFromTab(main, 1, 0);
        html(page(online));
        waitFor("the saved copy", () -> new MySQLiteDBHelper(online).isArticleExisting("1001"));

        // Points the app at port 1 on localhost, where the test expects no server, so the second
        // open must use the copy saved above.
        Api.baseUrl = "http://localhost:1/";
        ArticleDetailActivity offline = openFromTab(main, 1, 0);
        assertTrue(html(page(offline)).contains("Opening paragraph"));
    }

    @Test
    public void pageOpensCaptionWriterTagAndRelatedArticle() {
        MainActivity main = startHome();
        ArticleDetailActivity detail = openFromTab(main, 1, 0);
        View page = page(detail);
        html(page);
        View caption = page.findViewById(R.id.detail_caption_container);
        // The caption is INVISIBLE rather than GONE until the camera button is tapped.
        assertEquals(View.INVISIBLE, caption.getVisibility());
        page.findViewById(R.id.detail_camera_btn).performClick();
        assertEquals(View.VISIBLE, caption.getVisibility());

        page.findViewById(R.id.detail_writer_img).performClick();
        Intent writer = shadowOf(detail).getNextStartedActivity();
        assertEquals(WriterActivity.class.getName(), writer.getComponent().getClassName());
        // The writer image opens WriterActivity for writer "301", the writer the server gives for
        // article 1001.
        assertEquals("301", writer.getStringExtra("writer_id"));

        TagGroup tags = page.findViewById(R.id.taglistView);
        waitFor("the tags", () -> tags.getChildCount() == 2);
        // The second of the two tags is the one carrying id "202".
        tags.getChildAt(1).performClick();
        Intent tag = shadowOf(detail).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("202", tag.getStringExtra("id"));

        ViewGroup related = page.findViewById(R.id.related_article_group_container);
        // Waits for the three related-article views before tapping the first.
        waitFor("the related articles", () -> related.getChildCount() == 3);
        related.getChildAt(0).performClick();
        Intent article = shadowOf(detail).getNextStartedActivity();
        assertEquals(RelatedArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertNotNull(article.getStringExtra("id"));
    }

    @Test
    public void toolbarChangesTheTextSizeAndShares() {
        MainActivity main = startHome();
        ArticleDetailActivity detail = openFromTab(main, 1, 0);
        WebView web = page(detail).findViewById(R.id.detail_paragraph);
        int size = web.getSettings().getDefaultFontSize();
        detail.findViewById(R.id.toolbar_a_up_btn).performClick();
        // Each tap changes the WebView's default font size by 5: one up then two down leaves it 5
        // below where it started.
        assertEquals(size + 5, web.getSettings().getDefaultFontSize());
        detail.findViewById(R.id.toolbar_a_down_btn).performClick();
        detail.findViewById(R.id.toolbar_a_down_btn).performClick();
        assertEquals(size - 5, web.getSettings().getDefaultFontSize());

        detail.findViewById(R.id.toolbar_share_btn).performClick();
        // Sharing goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT; its text is the base URL plus "article/1001".
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(server.baseUrl() + "article/1001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRefusedArticleEndsItsPagesLoadWithAMessage() throws Exception {
        try (FrontServer front = new FrontServer(server.baseUrl()) {
            @Override
            protected Reply reply(String path) {
                // Only article requests are refused, with a 401 and a "{}" body; feed requests are
                // forwarded, so the home tabs load as usual.
                return path.startsWith("/api/article/") ? new Reply(401, "{}") : null;
            }
        }) {
            ArticleDetailActivity detail = openFromTab(startHome(), 1, 0);
            page(detail);
            // The refusal must end the page's load: a "Network Error" toast, then the logo coming
            // to rest.
            waitFor("the message", () -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
            assertLogoAtRest(detail);
            // Exactly one request for the article shows that the refusal is not retried.
            assertEquals(1, front.count("/api/article/1001"));
        }
    }

    @Test
    public void thePagerReleasesItsThreads() {
        MainActivity main = startHome();
        ListView list = HomeTabsTest.rows(main, 1);
        waitFor("the first row", () -> list.getChildCount() > 0);
        // Gives the home pager time to build and load the neighbouring tab, so its threads are
        // already in assertReleasesThreads' starting count.
        settle(1000); // the pager makes the next tab too
        list.getChildAt(0).performClick();
        // The intent is taken but not followed, so assertReleasesThreads builds the activity
        // itself and can destroy it afterwards.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertReleasesThreads(ArticleDetailActivity.class, intent, detail -> {
            waitFor("the pager", () -> ((ViewPager) detail.findViewById(R.id.detail_pager)).getAdapter() != null);
            html(page(detail));
            assertLogoAtRest(detail);
            ((ViewPager) detail.findViewById(R.id.detail_pager)).setCurrentItem(1);
            html(page(detail));
            assertLogoAtRest(detail);
        });
    }
}
