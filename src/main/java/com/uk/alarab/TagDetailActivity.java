/*
 * Shows the articles for the tag id passed in the launching intent, loading them page by page from
 * a JSON API with Volley and appending each page to a list adapter. onCreate sets up the back
 * button, title and list, then requests page zero. The scroll listener requests the next page once
 * the list rests at its bottom and no load is in flight. getDataContent starts the toolbar logo
 * spinning and builds the URL from the tag id, page size and current page. Its listeners parse the
 * response, drop articles already shown, append the rest, stop the spin and advance the page.
 * isRunning, currentPageIndex, the Timer and angle are shared by these callbacks and the timer
 * thread.
 */
package com.uk.alarab;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.uk.alarab.adapters.TagArticleListAdapter;
import com.uk.alarab.model.ArticleCell;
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

public class TagDetailActivity extends AppCompatActivity {
    private ImageView logo;
    /**
     * The timer thread writes it on each tick, and runnables posted to the UI thread read it,
     * hence volatile. It holds degrees and is kept below 360 by the modulo after each step.
     */
    private volatile float angle;
    /**
     * Only one timer drives the logo at a time: rotateImage and stopImage cancel the previous one
     * before creating its replacement, and onDestroy cancels the last one.
     */
    private Timer timer;
    /**
     * Created lazily on the first load and reused for later pages and for redirects.
     */
    private RequestQueue requestQueue;
    private StringRequest stringRequest;
    /**
     * Page number sent in the URL. It starts at 0 in onCreate and is incremented only by the
     * success listener, so a failed request leaves it unchanged and the next bottom scroll asks
     * for the same page again.
     */
    private int currentPageIndex;
    /**
     * True from the start of getDataContent until stopImage runs. The scroll listener checks it so
     * that a second page is not requested while one is still loading.
     */
    private boolean isRunning;

    private ListView listView;
    private TagArticleListAdapter articleListAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_detail);

        Toolbar bar = (Toolbar) findViewById(R.id.action_bar);

        ImageButton back_btn = (ImageButton) bar.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        logo = (ImageView)bar.findViewById(R.id.logo);

        // Declared final because the scroll listener captures it for every later page load.
        final String id = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");
        TextView nameText = (TextView)findViewById(R.id.tag_name);
        nameText.setText(name);

        Log.e(id, name);

        // The adapter starts empty. The success listener appends to its mList directly and also
        // reads that list to find duplicates.
        articleListAdapter = new TagArticleListAdapter(this, new ArrayList<ArticleCell>());
        listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(articleListAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // load the next page once the list is scrolled to the bottom and idle
                if (!absListView.canScrollList(2) && scrollState == SCROLL_STATE_IDLE && !isRunning) {
                    Log.e("only", "this is working");
                    // Uses the same page size as the first load. The page number is whatever
                    // currentPageIndex holds when this call is made.
                    getDataContent(id, 30);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setDividerHeight(0);

        currentPageIndex = 0;
        // Page zero is loaded immediately, and its row layout differs from that of later pages
        // (see the success listener).
        getDataContent(id, 30);
    }

    /**
     * Spins the logo around its Y axis. Every 5 ms the timer thread posts the current angle to the
     * UI thread and advances it by 1.8 degrees, so a full turn takes 200 ticks, about one second.
     * It restarts from 0 and first cancels any earlier timer, so two timers never write angle at
     * once.
     */
    private void rotateImage() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        angle = 0.0f;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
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
    @Override
    protected void onDestroy() {
        // Stops ticks that would otherwise keep posting rotations to the view of a destroyed
        // activity.
        if (timer != null) timer.cancel();
        Api.release(requestQueue);
        super.onDestroy();
    }

    /**
     * Lets the spin finish its current turn instead of snapping back. A fresh 5 ms timer starts
     * from the logo's present rotation and keeps adding 1.8 degrees until the modulo wraps the
     * angle to 1.8 or less, then sets the rotation to 0 and cancels itself. For example, from
     * 358.5 the next step gives 360.3 % 360 = 0.3, so the following tick resets the logo and
     * stops. Clearing isRunning reopens paging.
     */
    private void stopImage() {
        isRunning = false;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // Starting from the view's actual rotation keeps the motion continuous with where
        // rotateImage left off.
        angle = logo.getRotationY();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (angle <= 1.8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logo.setRotationY(0.0f);
                        }
                    });
                    // Cancels only this TimerTask. The Timer object stays in the field until the
                    // next rotateImage or stopImage replaces it.
                    this.cancel();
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
     * Sets isRunning and starts the spin before the request is queued, so a scroll event arriving
     * meanwhile does not start a second load.
     */
    private void getDataContent(String menuId,int pageSize) {
        isRunning = true;
        rotateImage();
        // Snapshot of the page number for the URL. The listeners below read currentPageIndex
        // itself when they run.
        final int pageIndex = currentPageIndex;
        final Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // response
                final List<ArticleCell> _originArticleList = new ArrayList<ArticleCell>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray dataArray = (JSONArray) jsonObject.get("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        final ArticleCell articleCell = new ArticleCell();
                        // Row layout. On page zero the first article is typed "cartoonist",
                        // articles 1 to 3 are "news" with the default count, and later ones are
                        // "news" with count 5. On any later page every article is "news" with
                        // count 5. For example, on page zero index 0 gives cartoonist, 2 gives
                        // news with the default count, and 4 gives news with count 5.
                        if (currentPageIndex == 0) {
                            if (i == 0) {
                                articleCell.type = "cartoonist";
                            } else {
                                articleCell.type = "news";
                                if (i > 3) {
                                    articleCell.count = 5;
                                }
                            }
                        } else {
                            articleCell.type = "news";
                            articleCell.count = 5;
                        }
                        // A missing or mistyped field throws inside this block, which drops only
                        // this article; the loop continues with the next one.
                        try {
                            JSONObject item = dataArray.getJSONObject(i);
                            JSONArray catArray = item.getJSONArray("categories");
                            for (int j = 0; j < catArray.length(); j++) {
                                JSONObject catItem = (JSONObject) catArray.get(j);
                                String catId = catItem.getString("id");
                                articleCell.categories.add(catId);
                            }
                            articleCell.id = item.getString("id");
                            articleCell.created = item.getString("created");
                            articleCell.updated = item.getString("updated");
                            articleCell.show_date = item.getString("show_date");
                            articleCell.base_url = item.getString("base_url");
                            articleCell.title = item.getString("title");
                            articleCell.titleTrim = item.getString("titleTrim");
                            articleCell.subTitle = item.getString("subTitle");
                            articleCell.summary = item.getString("summary");
                            articleCell.featuredImage = item.getString("featuredImage");
                            articleCell.scaleFeaturedImage = item.getString("scaleFeaturedImage");
                            articleCell.focusedImage = item.getString("focusedImage");
                            articleCell.imageSquare = item.getString("imageSquare");
                            articleCell.thumbnail = item.getString("thumbnail");
                            JSONArray tagArray = item.getJSONArray("tags");
                            for (int j = 0; j < tagArray.length(); j++) {
                                JSONObject tagItem = (JSONObject) tagArray.get(j);
                                TagCell tagCell = new TagCell();
                                tagCell.id = tagItem.getString("id");
                                tagCell.name = tagItem.getString("name");
                                articleCell.tags.add(tagCell);
                            }
                            articleCell.writerId = item.getString("writerId");
                            articleCell.writer = item.getString("writer");
                            articleCell.writerBio = item.getString("writerBio");
                            articleCell.writerPicture = item.getString("writerPicture");
                            // paragraphs and related are optional. Every other field read here
                            // must be present for the article to be kept.
                            if (item.has("paragraphs")) {
                                articleCell.paragraphs = item.getJSONArray("paragraphs");
                            }
                            articleCell.articleUrl = item.getString("articleUrl");
                            // Always set to a list, which stays empty when the item has no related
                            // array.
                            articleCell.relatedArticleCells = new ArrayList<RelatedArticleCell>();

                            if (item.has("related")) {
                                JSONArray relatedArticleArray = item.getJSONArray("related");

                                for (int j = 0; j < relatedArticleArray.length(); j++) {
                                    JSONObject relatedItem = (JSONObject) relatedArticleArray.get(j);
                                    RelatedArticleCell relatedArticleCell = new RelatedArticleCell();
                                    relatedArticleCell.id = relatedItem.getString("id");
                                    relatedArticleCell.title = relatedItem.getString("title");
                                    relatedArticleCell.image = relatedItem.getString("image");
                                    relatedArticleCell.tags = new ArrayList<String>();
                                    JSONArray relatedTagArray = relatedItem.getJSONArray("tags");
                                    for (int k = 0; k < relatedTagArray.length(); k++) {
                                        JSONObject relatedTagItem = (JSONObject) relatedTagArray.get(k);
                                        String tag = relatedTagItem.getString("name");
                                        relatedArticleCell.tags.add(tag);
                                    }
                                    relatedArticleCell.categories = new ArrayList<String>();
                                    JSONArray relatedCatArray = relatedItem.getJSONArray("categories");
                                    for (int k = 0; k < relatedCatArray.length(); k++) {
                                        JSONObject relatedCatItem = (JSONObject) relatedCatArray.get(k);
                                        String catId = relatedCatItem.getString("id");
                                        relatedArticleCell.categories.add(catId);
                                    }
                                    articleCell.relatedArticleCells.add(relatedArticleCell);
                                }
                            }
                            _originArticleList.add(articleCell);
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // skip articles that are already in the adapter
                    List<ArticleCell> arrangedList = new ArrayList<>();
                    // Each new id is compared against every id already in the adapter, so the cost
                    // grows with page size times list length. Ids repeated within a single
                    // response are not compared with each other here.
                    for (int j = 0; j < _originArticleList.size(); j++) {
                        ArticleCell originCell = _originArticleList.get(j);
                        boolean isNotExist = true;
                        for (int i = 0; i < articleListAdapter.mList.size(); i++) {
                            ArticleCell existCell = articleListAdapter.mList.get(i);
                            if (originCell.id.equals(existCell.id)) {
                                isNotExist = false;
                                break;
                            }
                        }
                        if (isNotExist) arrangedList.add(originCell);
                    }

                    // Taken before the new rows are added, so the smooth scroll below targets the
                    // row the reader was looking at.
                    int pos = listView.getLastVisiblePosition();
                    articleListAdapter.mList.addAll(arrangedList);
                    articleListAdapter.notifyDataSetChanged();

                    listView.smoothScrollToPosition(pos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                stopImage();

                // Advanced last, so the page-zero layout test above still sees 0 while the first
                // response is parsed.
                currentPageIndex++;
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No HTTP response at all, for instance a timeout or no connection. The spin stops
                // and paging reopens, and no message is shown.
                if (error.networkResponse == null) {
                    stopImage();
                    return;
                }
                int statusCode = error.networkResponse.statusCode;
                // For a 301, 302 or 303 a new GET is sent to the Location header using the same
                // success listener, so the redirected page is parsed and appended in the same way.
                // This request carries no custom headers, and its own error listener stops the
                // spin and shows a toast.
                if (301 == statusCode || 302 == statusCode || 303 == statusCode) {
                    // follow the redirect manually
                    String newUrl = error.networkResponse.headers.get("Location");
                    StringRequest newRequest = new StringRequest(Request.Method.GET, newUrl, successListener,new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            stopImage();
                            Toast.makeText(TagDetailActivity.this, "Network error", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Same policy as the main request: a 70 second timeout, and retry() rethrows,
                    // so a failed attempt is not repeated.
                    newRequest.setRetryPolicy(new RetryPolicy() {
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
                    requestQueue.add(newRequest);
                } else {
                    Toast.makeText(TagDetailActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    stopImage();
                }

            }
        };
        // The tag id, page size and page number become path segments. For example, id 7, size 30
        // and page 2 give ".../7/30/2" followed by the suffix and token.
        String url = Api.baseUrl+Api.apiMenuClick+menuId+"/"+pageSize+"/"+pageIndex+Api.apimenuClickprofix+Api.Token;
        stringRequest = new StringRequest(Request.Method.GET, url, successListener, errorListener) {

        @Override
        protected Map<String, String> getParams() {
            // No body parameters are supplied; for a GET, Volley sends no body in any case.
            Map<String, String> map = new HashMap<String, String>();

            return map;
        }
        /** Headers */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError
        {
            // Every page request carries JSON content headers and sends the token from Api as
            // X-CSRF-Token, the same value that is appended to the URL.
            HashMap<String, String> headers = new HashMap<String, String>();

            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            headers.put("X-CSRF-Token", Api.Token);

            return headers;
        }
        };
        // Each attempt may take up to 70000 ms. Because retry rethrows the error, Volley gives up
        // after the first failure and calls errorListener.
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

        // One queue serves every load and redirect. onDestroy cancels its requests and stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
