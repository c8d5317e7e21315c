package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.utils.Api;

import me.gujun.android.taggroup.TagGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SingleArticleTest extends AppTest {
    static RelatedArticleDetailActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelatedArticleDetailActivity.class).putExtra("id", id);
        return launch(RelatedArticleDetailActivity.class, intent);
    }

    static String html(RelatedArticleDetailActivity screen) {
        // Waits until the WebView exists and has been given data through loadDataWithBaseURL.
        waitFor("the paragraphs", () -> screen.findViewById(R.id.detail_paragraph) != null
                && shadowOf((WebView) screen.findViewById(R.id.detail_paragraph)).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) screen.findViewById(R.id.detail_paragraph)).getLastLoadDataWithBaseURL().data;
    }

    private static int occurrences(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so the count is pieces minus one. For example,
        // "a x b x" split on "x" gives ["a ", " b ", ""], which is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void aViewLinkOpensTheArticleWithItsDateOnlyBlock() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.uk.alarab://article?id=1101"));
        // The manifest must resolve the link to this activity.
        assertEquals(RelatedArticleDetailActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        RelatedArticleDetailActivity screen = launch(RelatedArticleDetailActivity.class, link);
        waitFor("the article", () -> findText(screen.getWindow().getDecorView(), "Oil report") != null);
        assertTrue(allText(screen).contains("14/12/2026"));
        // Article 1101's date-only block has no writer image.
        assertNull(screen.findViewById(R.id.detail_writer_img));
    }

    @Test
    public void theSavedCopyShowsFirstThenTheServersOnce() {
        RelatedArticleDetailActivity first = open("1001");
        // its iframly paragraph has its link on the paragraph, not in its data
        assertTrue(html(first).contains("<a href=\"https://example.org/report\"><div"));
        // The first open must store the article before the offline open below.
        waitFor("the saved copy", () -> new MySQLiteDBHelper(first).isArticleExisting("1001"));

        String offline = "http://localhost:1/";
        // With the server unreachable, only the saved copy can fill the page.
        Api.baseUrl = offline;
        RelatedArticleDetailActivity cached = open("1001");
        assertEquals(1, occurrences(html(cached), "Opening paragraph"));

        Api.baseUrl = server.baseUrl();
        int before = server.requestCount("/api/article/1001");
        RelatedArticleDetailActivity both = open("1001");
        // Waits for exactly one server request; the pause then lets the server's copy render.
        waitFor("the server's copy", () -> server.requestCount("/api/article/1001") == before + 1);
        settle(500);
        // The server's copy replaces the saved one: the paragraph still appears once, not twice.
        assertEquals(1, occurrences(html(both), "Opening paragraph"));
    }

    @Test
    public void theMaintenanceReplyShowsItsTextAndCloses() throws Exception {
        // The maintenance instance answers every request with its maintenance reply.
        Api.baseUrl = NewsServer.underMaintenance().baseUrl();
        RelatedArticleDetailActivity screen = open("1001");
        String text = screen.getString(R.string.maintenance_response);
        waitFor("the maintenance text", () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theArticleOpensWriterTagAndRelatedAndChangesTextSize() {
        RelatedArticleDetailActivity screen = open("1001");
        html(screen);
        screen.findViewById(R.id.detail_writer_img).performClick();
        Intent writer = shadowOf(screen).getNextStartedActivity();
        assertEquals(WriterActivity.class.getName(), writer.getComponent().getClassName());
        // The writer's bio is passed on as HTML.
        assertEquals("<p>Political editor, محرر سياسي.</p>", writer.getStringExtra("writer_bio"));

        TagGroup tags = screen.findViewById(R.id.taglistView);
        tags.getChildAt(0).performClick();
        // The first tag opens the tag with id "201".
        assertEquals("201", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));

        ViewGroup related = screen.findViewById(R.id.related_article_group_container);
        related.getChildAt(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RelatedArticleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("id"));

        WebView web = screen.findViewById(R.id.detail_paragraph);
        int size = web.getSettings().getDefaultFontSize();
        screen.findViewById(R.id.toolbar_a_up_btn).performClick();
        // One tap on the larger-text button adds 5 to the WebView's default font size.
        assertEquals(size + 5, web.getSettings().getDefaultFontSize());
        screen.findViewById(R.id.toolbar_share_btn).performClick();
        // Share starts a chooser; the wrapped intent carries the article URL.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.baseUrl() + "article/1001", share.getStringExtra(Intent.EXTRA_TEXT));
        View caption = screen.findViewById(R.id.detail_caption_container);
        screen.findViewById(R.id.detail_camera_btn).performClick();
        // The camera button shows the caption container.
        assertEquals(View.VISIBLE, caption.getVisibility());
    }

    @Test
    public void theFontButtonsWaitForTheArticleAndAFailedLoadEndsTheSpin() {
        // With the server unreachable, the font buttons are pressed before any article loads; the
        // loading logo must still come to rest.
        Api.baseUrl = "http://localhost:1/";
        RelatedArticleDetailActivity screen = open("1002");
        screen.findViewById(R.id.toolbar_a_up_btn).performClick();
        screen.findViewById(R.id.toolbar_a_down_btn).performClick();
        assertLogoAtRest(screen);
    }
}
