/*
 * Shows one issue's detail: it fetches a JSON document for the issue id passed in the intent,
 * turns it into a pager of PDF cells and a list of articles grouped under collapsible section
 * headers, and spins the toolbar logo while it waits. onCreate binds the views and calls getData,
 * which starts rotateImage and queues the request. A good response fills block_1_list,
 * block_2_list, indicatorCells and pdf_url. setDataContent then builds both adapters on the UI
 * thread, and setSize ends with stopImage. A parse error, a missing response or a non-redirect
 * status shows a toast and calls stopImage, while a failed redirect finishes the activity.
 */
package com.uk.alarab;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.uk.alarab.adapters.PdfIssueDetailListViewAdapter;
import com.uk.alarab.adapters.SliderPagerAdapter;
import com.uk.alarab.components.AnimationExecutor;
import com.uk.alarab.components.KKViewPager;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.IndicatorCell;
import com.uk.alarab.model.PDFCell;
import com.uk.alarab.model.RelatedArticleCell;
import com.uk.alarab.model.TagCell;
import com.uk.alarab.utils.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PdfDetailActivity extends FragmentActivity {

    /**
     * Public and static, so it is reached through the class rather than an instance. getData
     * assigns a new list at the start of parsing, so a later parse error leaves it holding only
     * the entries already read.
     */
    public static List<PDFCell> block_1_list;
    /**
     * Holds the articles of every block_3 section in one flat list, in response order; the
     * indicatorCells start positions index into it.
     */
    List<ArticleCell> block_2_list;
    /**
     * One entry per block_3 section, holding its name, its id and the index in block_2_list of its
     * first article.
     */
    IndicatorCell[] indicatorCells;
    /**
     * Static like block_1_list, and set from the response's pdf_url key only after all other
     * parsing has succeeded.
     */
    public static String pdf_url;
     TextView titleTextView;
     Toolbar toolbar;
     KKViewPager kkViewPager;
     ExpandableStickyListHeadersListView stickyListHeadersListView;
    LayoutInflater inflater;
    View headerView;
    private ImageView logo;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_detail);

        // Both extras come from the launching intent: id goes into the request URL unchanged and
        // title is shown as given.
        String id = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra("title");

        titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(title);

        stickyListHeadersListView = (ExpandableStickyListHeadersListView) findViewById(R.id.list_view);
        toolbar = (Toolbar) findViewById(R.id.action_bar);

        inflater = LayoutInflater.from(this);
        // Inflated with no parent; it holds the pager and becomes the list header only in
        // setDataContent, once data has arrived.
        headerView = inflater.inflate(R.layout.pdf_detail_slider, null);
        kkViewPager = (KKViewPager) headerView.findViewById(R.id.kk_pager);

        ((ImageButton) toolbar.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        logo = (ImageView) toolbar.findViewById(R.id.logo);

        // The queue is created for this activity and handed to Api.release in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        // The fetch starts right away, and its result comes back through the Volley listeners set
        // up in getData.
        getData(id);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops any spin task that would otherwise keep posting logo
        // rotations after the activity is gone.
        if (timer != null) timer.cancel();
        Api.release(requestQueue);
        super.onDestroy();
    }

    /**
     * Holds whichever spin or settle task is running; rotateImage and stopImage each cancel the
     * previous timer before replacing it.
     */
    private Timer timer;
    /**
     * Written on the timer thread and read inside runnables on the UI thread, hence volatile.
     */
    private volatile float angle;

    /**
     * The spin state lives in the timer and angle fields. Calling this again cancels the earlier
     * timer before replacing it.
     */
    public void rotateImage() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        angle = 0;
        // Runs every 5 ms with no initial delay, adding 1.8 degrees per tick, so a full turn takes
        // 200 ticks, about one second if the timer keeps pace.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads angle when it runs on the UI thread, so it may show a
                        // value the timer thread has already advanced.
                        logo.setRotationY(angle);
                    }
                });
                // The float sum is taken modulo 360, so angle stays from 0 up to just under 360;
                // for example 359.1 + 1.8 gives 0.9.
                angle = (float) (angle + 1.8) % 360;
            }
        }, 0, 5);
    }

    /**
     * Lets the logo finish its current turn instead of snapping back: it restarts from the logo's
     * present angle and keeps stepping forward until the angle wraps past 360.
     */
    public void stopImage() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        timer = new Timer();
        // Starts from the rotation actually on screen. If the logo was never turned this is 0,
        // which passes the check below at once, so the settle ends on the first tick.
        angle = logo.getRotationY();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // stop once the rotation has wrapped back to the front
                if (angle <= 1.8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logo.setRotationY(0);
                        }
                    });
                    // This cancels only the task; the Timer object stays in the timer field, where
                    // onDestroy or the next rotateImage cancels it.
                    cancel();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logo.setRotationY(angle);
                    }
                });
                angle = (float) (angle + 1.8) % 360;
            }
        }, 0, 5);
    }

    /**
     * Needs block_1_list, block_2_list and indicatorCells already filled by getData; all view work
     * is posted to the UI thread.
     */
    private void setDataContent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SliderPagerAdapter kkPagerAdapter = new SliderPagerAdapter(getSupportFragmentManager(), PdfDetailActivity.this, block_1_list);

                // Animation starts off while the adapter is attached; setSize turns it on after
                // the pager has been given its height.
                kkViewPager.setAnimationEnabled(false);
                kkViewPager.setFadeEnabled(true);
                kkViewPager.setFadeFactor(0.6f);
                kkViewPager.setAdapter(kkPagerAdapter);
                // The pager becomes the list's top row and scrolls with it, above the first
                // section header.
                stickyListHeadersListView.addHeaderView(headerView);

                //setting up the expandable sticky listview adapter.
                PdfIssueDetailListViewAdapter adapter = new PdfIssueDetailListViewAdapter(PdfDetailActivity.this, block_2_list, indicatorCells);
                stickyListHeadersListView.setAdapter(adapter);

                stickyListHeadersListView.setAnimExecutor(new AnimationExecutor());

                // Tapping a section header flips that section by its headerId: a collapsed section
                // expands and an open one collapses.
                stickyListHeadersListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                    @Override public void onHeaderClick(StickyListHeadersListView l, View header,
                                                         int itemPosition, long headerId, boolean currentlySticky) {
                        if (stickyListHeadersListView.isHeaderCollapsed(headerId)) {
                            stickyListHeadersListView.expand(headerId);
                        } else {
                            stickyListHeadersListView.collapse(headerId);
                        }
                    }
                });
                // Sizing runs last, inside the same UI runnable, so it works on the views as they
                // stand once the adapters are set.
                setSize();
            }
        });
    }

    /**
     * Sizes the pager to fill the screen height left under the toolbar, title and status bar, then
     * ends the loading spin.
     */
    private void setSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) kkViewPager.getLayoutParams();
        Rect r = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        // The top of the visible display frame is taken as the status bar height.
        int statusBarHeight = r.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        RelativeLayout.LayoutParams toolbar_layout = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        RelativeLayout.LayoutParams title_layout = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
        // Example: with MainActivity.Measuredheight 1920, toolbar 168, title 120 and status bar
        // 72, the pager gets 1920 - 168 - 120 - 72 = 1560 pixels. A view not yet measured reports
        // a measured height of 0.
        params.height = MainActivity.Measuredheight - toolbar.getMeasuredHeight() - titleTextView.getMeasuredHeight() - statusBarHeight;

        kkViewPager.setLayoutParams(params);
        // The padding is 50 px left and right and 20 px top and bottom, in raw pixels.
        kkViewPager.setPadding(50, 20, 50, 20);
        kkViewPager.setAnimationEnabled(true);
        kkViewPager.setFadeEnabled(true);
        kkViewPager.setFadeFactor(0.6f);


        // Sizing is the last step of a successful load, so the logo spin stops here.
        stopImage();
    }

    private void getData(final String id) {
        // The spin runs until one of the paths below calls stopImage.
        rotateImage();
        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any missing required key makes getString or getJSONArray throw, and the whole
                // response is dropped. setDataContent is not called; an error is shown instead.
                try {
                    // Expects one object with block_1, block_3 and pdf_url keys; the article list
                    // is built from block_3.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("block_1");
                    block_1_list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objectInArray = jsonArray.getJSONObject(i);
                        PDFCell pdfCell = new PDFCell();
                        pdfCell.id = objectInArray.getString("id");
                        pdfCell.url = objectInArray.getString("url");
                        pdfCell.image = objectInArray.getString("image");
                        pdfCell.title = objectInArray.getString("title");
                        block_1_list.add(pdfCell);
                    }

                    JSONArray blockthreearray = jsonObject.getJSONArray("block_3");
                    block_2_list = new ArrayList<>();
                    // The array is filled with empty cells first because each pass writes the
                    // start position of the next section before that section is reached.
                    indicatorCells = new IndicatorCell[blockthreearray.length()];
                    for(int i = 0; i < indicatorCells.length; i++){
                        indicatorCells[i] = new IndicatorCell();
                    }
                    for (int i = 0; i < blockthreearray.length(); i++) {
                        JSONObject objectInArray = blockthreearray.getJSONObject(i);
                        JSONArray articles = objectInArray.getJSONArray("articles");
                        indicatorCells[i].indicator = objectInArray.getString("name");
                        indicatorCells[i].id = objectInArray.getLong("id");
                        if(i == 0){
                            indicatorCells[i].start_position = 0;
                        }
                        // Each section starts where the previous one ended: with sections of 3, 5
                        // and 2 articles the start positions are 0, 3 and 8, matching indexes in
                        // block_2_list.
                        if(i < blockthreearray.length()-1){
                            indicatorCells[i+1].start_position = indicatorCells[i].start_position + articles.length();
                        }

                        for (int j = 0; j < articles.length(); j++) {
                            JSONObject object = articles.getJSONObject(j);
                            JSONArray cats = object.getJSONArray("categories");
                            ArticleCell articleCell = new ArticleCell();
                            for(int k = 0; k < cats.length(); k++)
                            {
                                // Only the id of each category object is kept, in response order.
                                JSONObject object1 = (JSONObject) cats.get(k);
                                String catid = object1.getString("id");
                                articleCell.categories.add(catid);
                            }
                            // Every article parsed here gets an empty type.
                            articleCell.type = "";
                            articleCell.id = object.getString("id");
                            articleCell.created = object.getString("created");
                            articleCell.updated = object.getString("updated");
                            articleCell.show_date = object.getString("show_date");
                            articleCell.base_url = object.getString("base_url");
                            articleCell.title = object.getString("title");
                            articleCell.titleTrim = object.getString("titleTrim");
                            articleCell.subTitle = object.getString("subTitle");
                            articleCell.summary = object.getString("summary");
                            articleCell.featuredImage = object.getString("featuredImage");
                            articleCell.imageSquare = object.getString("imageSquare");
                            articleCell.thumbnail = object.getString("thumbnail");

                            // Tags keep both name and id here, while related articles below keep
                            // only their tag names.
                            JSONArray tags = object.getJSONArray("tags");
                            for(int ii = 0; ii < tags.length(); ii++) {
                                JSONObject object1 = (JSONObject) tags.get(ii);
                                TagCell tagCell = new TagCell();
                                tagCell.name = object1.getString("name");
                                tagCell.id = object1.getString("id");
                                articleCell.tags.add(tagCell);
                            }
                            articleCell.writerId = object.getString("writerId");
                            articleCell.writer = object.getString("writer");
                            articleCell.writerBio = object.getString("writerBio");
                            articleCell.writerPicture = object.getString("writerPicture");
                            // paragraphs and related are the only optional article keys; every
                            // other key read for an article must be present.
                            if(object.has("paragraphs"))
                                articleCell.paragraphs = object.getJSONArray("paragraphs");
                            articleCell.articleUrl = object.getString("articleUrl");

                            // Set to an empty list even when related is absent, so the cell always
                            // carries a list.
                            articleCell.relatedArticleCells = new ArrayList<>();
                            if(object.has("related")) {
                                JSONArray relateds = object.getJSONArray("related");
                                for (int k = 0; k < relateds.length(); k++) {
                                    JSONObject object1 = (JSONObject) relateds.get(k);
                                    RelatedArticleCell relatedArticleCell = new RelatedArticleCell();
                                    relatedArticleCell.id = object1.getString("id");
                                    relatedArticleCell.title = object1.getString("title");
                                    relatedArticleCell.image = object1.getString("image");
                                    relatedArticleCell.tags = new ArrayList<>();
                                    JSONArray tags2 = object1.getJSONArray("tags");
                                    for( int m = 0; m<tags2.length(); m++) {
                                        JSONObject object2 = (JSONObject) tags2.get(m);
                                        relatedArticleCell.tags.add(object2.getString("name"));
                                    }

                                    relatedArticleCell.categories = new ArrayList<>();
                                    JSONArray cats2 = object1.getJSONArray("categories");
                                    for( int m = 0; m< cats2.length(); m++) {
                                        JSONObject object2 = (JSONObject) cats2.get(m);
                                        relatedArticleCell.categories.add(object2.getString("id"));
                                    }
                                    articleCell.relatedArticleCells.add(relatedArticleCell);
                                }
                            }

                            block_2_list.add(articleCell);
                        }
                    }

                    // Read only after both blocks parse, so setDataContent runs only when every
                    // required key was found.
                    pdf_url = jsonObject.getString("pdf_url");

                    setDataContent();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PdfDetailActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    stopImage();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response means no HTTP status arrived, as with a timeout or lost
                // connection; the user sees the same toast as for a parse error.
                if (error.networkResponse == null) {
                    Toast.makeText(PdfDetailActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    stopImage();
                } else {
                    int statusCode = error.networkResponse.statusCode;

                    // handle 301, 302 and 303 redirects
                    if (301 == statusCode || 302 == statusCode || 303 == statusCode) {
                        String redirectUrl = error.networkResponse.headers.get("Location");

                        // This request carries no custom headers, and if it fails the activity
                        // closes instead of showing a toast.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, redirectUrl, responseListener, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                finish();
                            }

                        });
                        // Same policy as the first request: one attempt with a 70 s timeout, with
                        // errors passed straight on.
                        stringRequest.setRetryPolicy(new RetryPolicy() {
                            @Override
                            public int getCurrentTimeout() {
                                return 70000;
                            }

                            @Override
                            public int getCurrentRetryCount() {
                                return 70000;
                            }

                            @Override
                            public void retry(VolleyError error) throws VolleyError {
                                throw error;
                            }
                        });
                        requestQueue.add(stringRequest);
                    } else {
                        Toast.makeText(PdfDetailActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                        stopImage();
                    }
                }
            }
        };
        // The URL joins Api.baseUrl, Api.apiIssueDetail, the id, Api.apiRelated1 and Api.Token,
        // and the token is also sent as the X-CSRF-Token header.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Api.baseUrl + Api.apiIssueDetail + "/" + id + "/" + Api.apiRelated1 + Api.Token, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> headers = new HashMap<>();
                return headers;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("X-CSRF-Token", Api.Token);
                return headers;
            }
        };

        // The attempt may wait 70000 ms (70 s). retry() rethrows, so a failure is not retried but
        // handed to the error listener. The retry count is only reported.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 70000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 70000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        // Volley sends the request off the main thread and calls one of the listeners above on the
        // main thread.
        requestQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
