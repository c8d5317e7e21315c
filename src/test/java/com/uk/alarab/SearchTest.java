/*
 * Drives the search box reached from the side menu. Typing a keyword sends
 * /api/search/<keyword>/30/0 and fills the result list, and a result opens
 * RelatedArticleDetailActivity with its id. The cancel icon empties the field but keeps the list's
 * adapter. The second test types three keywords in turn, expects exactly one request for each, and
 * expects the worker thread count to grow by at most five before the activity is closed.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.uk.alarab.model.BookmarkCell;
import com.uk.alarab.utils.MyAsyncStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends AppTest {
    @Test
    public void typingSearchesAndAResultOpensTheArticle() {
        MainActivity main = startHome();
        main.findViewById(R.id.menu_btn).performClick();
        main.findViewById(R.id.menu_search_btn).performClick();
        ListView results = main.findViewById(R.id.simple_list_view);
        assertEquals(View.VISIBLE, results.getVisibility());
        EditText field = main.findViewById(R.id.edittext);

        field.setText("Samir");
        // "Samir" yields two rows; the second has id "author_info".
        waitFor("the author card", () -> results.getAdapter().getCount() == 2);
        assertEquals("author_info", ((BookmarkCell) results.getAdapter().getItem(1)).id);
        waitFor("the request", () -> server.requestCount("/api/search/Samir/30/0") == 1);

        field.setText("Parliament");
        // Waits for four adapter rows and four child views, so child 1 exists to be clicked.
        waitFor("the results", () -> results.getAdapter().getCount() == 4 && results.getChildCount() == 4);
        assertEquals("البرلمان: Parliament news 1", ((BookmarkCell) results.getAdapter().getItem(1)).title);
        results.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RelatedArticleDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("id"));

        // An Arabic keyword is sent the same way and yields article 1101.
        field.setText("النفط");
        waitFor("the Arabic results", () -> results.getAdapter().getCount() == 2);
        assertEquals("1101", ((BookmarkCell) results.getAdapter().getItem(1)).id);

        main.findViewById(R.id.cancel_icon).performClick();
        assertEquals("", field.getText().toString());
        // Cancelling clears the text but keeps the adapter set.
        assertNotNull(results.getAdapter());
    }

    @Test
    public void searchesShareOneQueueAndTheAppReleasesItsThreadsWhenClosed() {
        MyAsyncStorage.storePushNotificationFlag(RuntimeEnvironment.getApplication(), true);
        assertReleasesThreads(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), main -> {
            // Waits for the landing feed before searching; the pause lets its loads finish.
            waitFor("the landing feed", () -> allText(main).contains("Issue 12"));
            settle(1000);
            main.findViewById(R.id.menu_btn).performClick();
            main.findViewById(R.id.menu_search_btn).performClick();
            EditText field = main.findViewById(R.id.edittext);
            // The thread count before any search; three searches may add at most five threads.
            int threads = workerThreads();
            for (String keyword : new String[]{"Sum", "Summ", "Summi"}) {
                // The prefix ends in "/" so that the "Sum" count does not include
                // "/api/search/Summ/30/0".
                int sent = server.requestCount("/api/search/" + keyword + "/");
                field.setText(keyword);
                waitFor("the search for " + keyword, () -> server.requestCount("/api/search/" + keyword + "/") == sent + 1);
            }
            assertLogoAtRest(main);
            waitFor("one search queue", () -> workerThreads() <= threads + 5);
        });
    }
}
