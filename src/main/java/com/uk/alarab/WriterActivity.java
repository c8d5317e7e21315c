/*
 * Shows one writer's profile and a paged grid of that writer's articles, fetched as JSON through
 * Volley. onCreate fills a header view from the intent extras, attaches an empty adapter and
 * requests the first page. setGridViewAdapter then loads 30 articles per page, and stopping at the
 * bottom of the grid requests the next one. Each response is parsed into ArticleCell objects,
 * filtered against ids already loaded, and appended to the grid, and the first response also wires
 * the header's social buttons. While a page loads, the toolbar logo spins through rotateImage and
 * stopImage, and the isRunning flag they set keeps a scroll from starting a second load at the
 * same time.
 */
package com.uk.alarab;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;
import com.uk.alarab.adapters.ArticlesByWriterGridViewAdapter;
import com.uk.alarab.components.HeaderGridView;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.RelatedArticleCell;
import com.uk.alarab.model.TagCell;
import com.uk.alarab.utils.Api;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriterActivity extends AppCompatActivity {

    private HeaderGridView gridView;
    /**
     * Writer id from the launching intent, placed into every page URL.
     */
    private String writer_id;
    /**
     * Every article loaded so far, kept only so later pages can drop ids already shown.
     */
    private List<ArticleCell> articleCellList;
    /**
     * Zero-based page number sent in the URL. A value of 0 also marks the first response, which
     * fills the header links. It is incremented only after a page parses.
     */
    private int currentPageIndex;
    private RequestQueue requestQueue;
    /**
     * Most recent page request, replaced on each load.
     */
    private StringRequest stringRequest;
    private View headerView;
    /**
     * Its list is what the grid shows and what item-click positions index into.
     */
    private ArticlesByWriterGridViewAdapter mAdapter;

    /**
     * True from rotateImage until stopImage, so it stays set while a page request is in flight.
     * The scroll listener refuses to start a load while it is true.
     */
    private boolean isRunning;
    /**
     * Current logo rotation in degrees. It is written on the Timer thread and read by runnables on
     * the UI thread, hence volatile.
     */
    private volatile float angle;
    /**
     * Drives the logo animation. Each start or stop cancels the previous Timer and creates a new
     * one.
     */
    private Timer timer;
    private ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writer);

        articleCellList = new ArrayList<>();

        // The writer_image and writer_bio extras are compared to the empty string below, so the
        // caller has to supply them.
        writer_id = getIntent().getStringExtra("writer_id");
        String writer_name = getIntent().getStringExtra("writer_name");
        String writer_bio = getIntent().getStringExtra("writer_bio");
        String writer_image = getIntent().getStringExtra("writer_image");

        currentPageIndex = 0;
        gridView = findViewById(R.id.grid_view);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // canScrollList with a positive direction is false once the last row is fully
                // shown. Combined with the idle state, a load fires when the user stops at the
                // bottom rather than on every scroll frame.
                if(!absListView.canScrollList(2) && scrollState == SCROLL_STATE_IDLE && !isRunning) {
                    Log.e("only","this is working");
                    setGridViewAdapter(30);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Inflated without a parent because addHeaderView attaches it to the grid.
        headerView = LayoutInflater.from(this).inflate(R.layout.writer_header, null);
        CircleImageView writerImageView = headerView.findViewById(R.id.writer_img);
        // An empty URL skips Picasso, leaving whatever image the header layout defines.
        if (!writer_image.equals("")) {
            Picasso.get().load(writer_image).into(writerImageView);
        }
        TextView writerName = headerView.findViewById(R.id.writer_name);
        writerName.setText(writer_name);
        TextView writerBio = headerView.findViewById(R.id.writer_bio);
        String cleanBio = writer_bio;
        // Keeps only the text between the first <p> and the next </p>. For example,
        // "<p>Poet</p><p>More</p>" becomes "Poet". An empty bio is shown as is.
        if(!writer_bio.equals("")) cleanBio = writer_bio.split("<p>")[1].split("</p>")[0];
        writerBio.setText(cleanBio);

        // Guards against adding the same header twice.
        if(gridView.getHeaderViewCount() == 0) gridView.addHeaderView(headerView);
        // The adapter starts empty, and every page appends to mAdapter.list.
        mAdapter = new ArticlesByWriterGridViewAdapter(new ArrayList<>(), this);
        gridView.setAdapter(mAdapter);

        // Loads page 0 with 30 articles.
        setGridViewAdapter(30);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // the first two grid positions belong to the header row
                if(i < 2) return;
                Log.e("test", "" + i);
                Intent intent = new Intent(WriterActivity.this, RelatedArticleDetailActivity.class);
                // Subtracting 2 maps a grid position to a list index. For example, position 2
                // opens mAdapter.list item 0.
                intent.putExtra("id", mAdapter.list.get(i - 2).id);
                intent.putExtra("title", mAdapter.list.get(i - 2).title);
                startActivity(intent);
            }
        });

        Toolbar toolbar = findViewById(R.id.actionBar);
        ImageButton backBtn = toolbar.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        logo = toolbar.findViewById(R.id.logo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending requests keeps their callbacks from touching views after the
        // activity is gone. The queue and the logo timer are then released.
        if (timer != null) timer.cancel();
        Api.release(requestQueue);
        super.onDestroy();
    }

    /**
     * Restarts the spin from 0 degrees. Every 5 ms the task posts the current angle to the logo,
     * then adds 1.8, so a full turn takes 200 ticks, about one second. The modulo keeps the angle
     * below 360.
     */
    public void rotateImage() {
        isRunning = true;
        if (timer != null) timer.cancel();
        timer = new Timer();
        angle = 0;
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

    /**
     * Instead of snapping the logo back, it continues forward in 1.8-degree steps from the current
     * rotation until the angle is at most 1.8, then sets 0 and ends. For example, 356.4 goes to
     * 358.2, then to 0.0 (360 mod 360), and the next tick stops it. It reads the view, so it must
     * run on the UI thread.
     */
    public void stopImage() {
        isRunning = false;
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();

        // Starts from the rotation the view actually shows, not from the field.
        angle = logo.getRotationY();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(angle <= 1.8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logo.setRotationY(0);
                        }
                    });
                    // Cancels only this task. The Timer itself is cancelled on the next
                    // rotateImage or stopImage call or in onDestroy.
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
     * count is the page size placed in the URL. Starting the spin here sets isRunning, which
     * blocks further scroll-triggered loads until one of the listeners calls stopImage.
     */
    private void setGridViewAdapter(int count) {
        rotateImage();
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Header links come only from the first page's author_info. Later pages skip
                    // this block.
                    if(currentPageIndex == 0) {
                        JSONObject infoObject = jsonObject.getJSONObject("author_info");

                        if(infoObject.has("facebook")) {
                            final String fb_link = infoObject.getString("facebook");
                            ImageButton fb_writer = headerView.findViewById(R.id.fb_writer);
                            // INVISIBLE keeps the button's space in the header layout. If the key
                            // is absent, the button keeps its layout default.
                            if(fb_link.equals("")) {
                                fb_writer.setVisibility(View.INVISIBLE);
                            } else {
                                fb_writer.setVisibility(View.VISIBLE);
                                fb_writer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The stored value is appended to the site's base URL.
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://www.facebook.com/" + fb_link));
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                        if(infoObject.has("twitter")) {
                            final String twitter_link = infoObject.getString("twitter");
                            ImageButton twt_writer = headerView.findViewById(R.id.twitter_writer);
                            if(twitter_link.equals("")) {
                                twt_writer.setVisibility(View.INVISIBLE);
                            } else {
                                twt_writer.setVisibility(View.VISIBLE);
                                twt_writer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://twitter.com/" + twitter_link));
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                        if(infoObject.has("website")) {
                            final String web_link = infoObject.getString("website");
                            ImageButton web_writer = headerView.findViewById(R.id.web_writer);
                            if(web_link.equals("")) {
                                web_writer.setVisibility(View.INVISIBLE);
                            } else {
                                web_writer.setVisibility(View.VISIBLE);
                                web_writer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The website value is used as a complete URL.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_link));
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    }

                    JSONArray block2Array = new JSONArray();
                    block2Array = (JSONArray) jsonObject.get("block_2");

                    List<ArticleCell> articleCells = new ArrayList<>();

                    for(int i = 0; i < block2Array.length(); i++) {
                        JSONObject articleObject = (JSONObject) block2Array.get(i);
                        JSONArray categories = articleObject.getJSONArray("categories");

                        ArticleCell articleCell = new ArticleCell();
                        // The id is read before the duplicate check, and the remaining fields are
                        // read only for new articles.
                        articleCell.id = articleObject.getString("id");

                        // skip articles that were already loaded on an earlier page
                        boolean isAdded = false;
                        for(int j = 0; j < articleCellList.size(); j ++) {
                            ArticleCell alreadyExistedCell = articleCellList.get(j);
                            if (articleCell.id.equals(alreadyExistedCell.id)) {
                                isAdded = true;
                                break;
                            }
                        }

                        // Every field below is read with getString or getJSONArray, which throw
                        // JSONException when a key is missing. That abandons the whole page in the
                        // catch block.
                        if (!isAdded) {
                            articleCell.created = articleObject.getString("created");
                            articleCell.updated = articleObject.getString("updated");
                            articleCell.show_date = articleObject.getString("show_date");
                            articleCell.base_url = articleObject.getString("base_url");
                            articleCell.title = articleObject.getString("title");
                            articleCell.titleTrim = articleObject.getString("titleTrim");
                            articleCell.subTitle = articleObject.getString("subTitle");
                            articleCell.summary = articleObject.getString("summary");

                            articleCell.featuredImage = articleObject.getString("featuredImage");
                            articleCell.imageSquare = articleObject.getString("imageSquare");
                            articleCell.thumbnail = articleObject.getString("thumbnail");

                            JSONArray tagArray = articleObject.getJSONArray("tags");

                            for (int tagIndex = 0; tagIndex < tagArray.length(); tagIndex++) {
                                JSONObject tagObject = (JSONObject) tagArray.get(tagIndex);
                                TagCell tagCell = new TagCell();
                                tagCell.name = tagObject.getString("name");
                                tagCell.id = tagObject.getString("id");
                                articleCell.tags.add(tagCell);
                            }

                            articleCell.writerId = articleObject.getString("writerId");
                            articleCell.writer = articleObject.getString("writer");
                            articleCell.writerBio = articleObject.getString("writerBio");
                            articleCell.writerPicture = articleObject.getString("writerPicture");
                            articleCell.paragraphs = articleObject.getJSONArray("paragraphs");
                            articleCell.articleUrl = articleObject.getString("articleUrl");

                            // Related articles keep only their id, title, image, tag names and
                            // category ids.
                            articleCell.relatedArticleCells = new ArrayList<>();
                            JSONArray relatedArticles = articleObject.getJSONArray("related");

                            for (int j = 0; j < relatedArticles.length(); j++) {
                                JSONObject relatedObject = (JSONObject) relatedArticles.get(j);
                                RelatedArticleCell relatedArticleCell = new RelatedArticleCell();

                                relatedArticleCell.id = relatedObject.getString("id");
                                relatedArticleCell.title = relatedObject.getString("title");
                                relatedArticleCell.image = relatedObject.getString("image");

                                relatedArticleCell.tags = new ArrayList<>();
                                JSONArray tagsArray = relatedObject.getJSONArray("tags");
                                for (int k = 0; k < tagsArray.length(); k++) {
                                    JSONObject object = (JSONObject) tagsArray.get(k);
                                    relatedArticleCell.tags.add(object.getString("name"));
                                }
                                relatedArticleCell.categories = new ArrayList<>();
                                JSONArray categoriesArray = relatedObject.getJSONArray("categories");
                                for (int k = 0; k < categoriesArray.length(); k++) {
                                    JSONObject object = (JSONObject) categoriesArray.get(k);
                                    relatedArticleCell.categories.add(object.getString("id"));
                                }

                                articleCell.relatedArticleCells.add(relatedArticleCell);
                            }
                            articleCells.add(articleCell);
                        }
                    }
                    // articleCellList records ids for later duplicate checks. The adapter list is
                    // what the grid draws and what clicks index.
                    articleCellList.addAll(articleCells);
                    mAdapter.list.addAll(articleCells);

                    // invalidateViews redraws rows already on screen, and notifyDataSetChanged
                    // makes the grid recount its items for the appended ones.
                    gridView.invalidateViews();
                    mAdapter.notifyDataSetChanged();

                    // The next bottom-of-grid scroll asks for the following page. A failed page
                    // leaves the index unchanged, so the same page is requested again.
                    currentPageIndex++;

                    // Volley delivers responses on the main thread, so this runs immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopImage();
                        }
                    });

                } catch (JSONException e) {
                    // Nothing from this page reaches either list, because both addAll calls come
                    // after the loop.
                    e.printStackTrace();
                    stopImage();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no HTTP response at all, as with a timeout or no connection. The spin
                // is stopped without a message.
                if(error.networkResponse == null) {
                    stopImage();
                    return;
                }
                // follow redirects manually by requesting the Location header
                if (301 == error.networkResponse.statusCode
                        || error.networkResponse.statusCode == 302
                        || error.networkResponse.statusCode == 303) {

                    // The redirected request reuses successListener, so its body is parsed like a
                    // normal page and stops the spin. Until then the logo keeps turning. It
                    // carries none of the custom headers of the original request.
                    String location = error.networkResponse.headers.get("Location");

                    StringRequest newReq = new StringRequest(Request.Method.GET,
                            location, successListener,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failing redirect closes the activity instead of showing a
                                    // message.
                                    finish();
                                }
                            });

                    // Same policy as the page request: 70-second timeout and no retries.
                    newReq.setRetryPolicy(new RetryPolicy() {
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

                    requestQueue.add(newReq);
                } else {
                    // Any other status shows a toast and stops the spin. The page index stays
                    // unchanged, so scrolling again retries it.
                    Toast.makeText(WriterActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    stopImage();
                }
            }
        };

        // The path carries writer id, page size and page number. For example, writer 7, count 30,
        // page 2 gives apiWriterInfo + "7/30/2?_format=json&key=" + Token. The same token is also
        // sent in the X-CSRF-Token header.
        stringRequest = new StringRequest(Request.Method.GET, Api.baseUrl + Api.apiWriterInfo + writer_id + "/" + count + "/" + currentPageIndex +"?_format=json&key=" + Api.Token, successListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String> ();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("X-CSRF-Token", Api.Token);
                return headers;
            }
        };

        // Each attempt may take up to 70000 ms. retry rethrows the error, so Volley never retries
        // and a failure goes straight to errorListener.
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
        // One queue serves every page and redirect. onDestroy cancels its requests and stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
