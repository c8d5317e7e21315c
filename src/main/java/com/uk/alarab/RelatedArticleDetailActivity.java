/*
 * Shows one article in a pull-to-zoom layout, built from a cached database row first when one
 * exists and then from a fresh network response. onCreate wires the toolbar (share, font size,
 * bookmark) and, 50 ms later, starts the spinning logo and loads content: intents with ACTION_VIEW
 * go straight to getDataContent, others render the cached row through setDetailContent and then
 * still call getDataContent. The network success path replaces current_article, saves it through
 * MySQLiteDBHelper.insertArticle, renders it again and winds the logo down with stopImage.
 * setDetailContent turns the article's paragraph list into one HTML body in str_greatHtmlString,
 * which htmlString wraps and loads into a WebView.
 */
package com.uk.alarab;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.Glide;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.BookmarkCell;
import com.uk.alarab.model.RelatedArticleCell;
import com.uk.alarab.model.TagCell;
import com.uk.alarab.utils.Api;
import com.uk.alarab.utils.MyAsyncStorage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most handlers read the shared current_article field, so they act on whichever copy (cached or
 * network) was rendered last.
 */
public class RelatedArticleDetailActivity extends AppCompatActivity {

    /**
     * Assigned in setDetailContent; its header, zoom and content views are replaced on every
     * render.
     */
    private PullToZoomScrollViewEx scrollView;

    private ImageView logo;
    private Timer timer;
    /**
     * Written by the Timer thread every tick and read by runnables posted to the UI thread, hence
     * volatile; holds degrees in [0, 360).
     */
    private volatile float angle;
    public MySQLiteDBHelper mySQLiteDBHelper;
    private String id;
    private int mScreenWidth;
    /**
     * Starts holding only the intent id, is filled from the cached row, then is replaced by a new
     * object once the network response parses.
     */
    private ArticleCell current_article;
    private WebView web_paragraph;
    /**
     * Accumulates the HTML body fragments for the paragraphs; str_fullHtml holds the last complete
     * document built from it by htmlString.
     */
    private String str_fullHtml;
    private String str_greatHtmlString;
    private RequestQueue requestQueue;

    /**
     * Reads the article id, builds the toolbar actions and schedules the spinner and the loading
     * on the main looper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mySQLiteDBHelper = new MySQLiteDBHelper(this);
        requestQueue = Volley.newRequestQueue(this);
        str_fullHtml = "";
        str_greatHtmlString = "";
        setContentView(R.layout.activity_related_article_detail);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth  = dm.widthPixels;

        // The id comes from the "id" extra when present; otherwise it is read from the "id" query
        // parameter of the intent data URI, as for a link opened with ACTION_VIEW.
        id = getIntent().getStringExtra("id");
        if(id == null || id.equals("")) id = getIntent().getData().getQueryParameter("id");
        final String action_type = getIntent().getAction();
        Log.e("received_value",id);


        Toolbar toolbar = findViewById(R.id.actionbar_detail);
        ImageButton toolbar_back_btn = toolbar.findViewById(R.id.toolbar_back_btn);
        // Runs the normal back handling and then finishes this screen as well.
        toolbar_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });
        ImageButton toolbar_share_btn = toolbar.findViewById(R.id.toolbar_share_btn);
        // Shares the article URL as plain text through the system chooser, with a fixed subject.
        toolbar_share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharereturnIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharereturnIntent.setType("text/plain");

                String shareTitle = current_article.articleUrl;

                String shareNewsSubject = "AlArab";
                sharereturnIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareNewsSubject);
                sharereturnIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);

                Intent returnIntent = Intent.createChooser(sharereturnIntent, "Share via");
                startActivity(returnIntent);
            }
        });
        ImageButton toolbar_a_up_btn = toolbar.findViewById(R.id.toolbar_a_up_btn);
        ImageButton toolbar_a_down_btn = toolbar.findViewById(R.id.toolbar_a_down_btn);

        // Changes the WebView default font size by 5 per tap, e.g. 16 becomes 21 and a tap on the
        // other button returns it to 16; the null check covers taps before the first render
        // created web_paragraph.
        toolbar_a_up_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (web_paragraph == null) return;
                WebSettings webSettings = web_paragraph.getSettings();
                int desiredSizeInDp = webSettings.getDefaultFontSize();
                desiredSizeInDp += 5;
                webSettings.setDefaultFontSize(desiredSizeInDp);
            }
        });
        toolbar_a_down_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (web_paragraph == null) return;
                WebSettings webSettings = web_paragraph.getSettings();
                int desiredSizeInDp = webSettings.getDefaultFontSize();
                desiredSizeInDp -= 5;
                webSettings.setDefaultFontSize(desiredSizeInDp);
            }
        });
        ImageButton toolbar_mark_btn = toolbar.findViewById(R.id.toolbar_mark_btn);
        // Adds the article to the shared bookmark list unless an entry with the same id is already
        // there; one dialog builder is reused and given the title and message of whichever branch
        // runs.
        toolbar_mark_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RelatedArticleDetailActivity.this);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Linear scan by id; the first match shows a dialog and returns, so a duplicate
                // entry is never added.
                for(int i = 0 ; i < MainActivity.bookmarkCells.size() ; i ++) {
                    if(current_article.id.equals(MainActivity.bookmarkCells.get(i).id)) {
                        builder.setTitle("محزر!");
                        builder.setMessage("تمت إضافة هذا الأخبار بالفعل في الإشارة المرجعية !");
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        return;
                    }
                }

                // Only id, title and the three image URLs are copied into the bookmark entry.
                BookmarkCell bookmarkCell = new BookmarkCell();
                bookmarkCell.id = current_article.id;
                bookmarkCell.title = current_article.title;
                bookmarkCell.featuredImage = current_article.featuredImage;
                bookmarkCell.imageSquare = current_article.imageSquare;
                bookmarkCell.thumbnail = current_article.thumbnail;


                // The in-memory list in MainActivity is changed first and then written out by
                // MyAsyncStorage, so both hold the new entry.
                MainActivity.bookmarkCells.add(bookmarkCell);

                builder.setTitle("نجاح !");
                builder.setMessage("تمت إضافة الأخبار بنجاح في الإشارة المرجعية!");
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                MyAsyncStorage.storeBookmarkList(RelatedArticleDetailActivity.this);

            }
        });

        logo = toolbar.findViewById(R.id.logo);

        // Gives the cache lookup below an id before any data has arrived.
        current_article = new ArticleCell();
        current_article.id = this.id;

        // The spinner and the loading both start 50 ms after onCreate on the main thread.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                rotateImage();

                // Link-opened intents skip the cache and go straight to the network request.
                if(action_type != null && action_type.equals(Intent.ACTION_VIEW)) {
                    getDataContent(id);

                } else {
                    // When a cached row exists it is rendered at once; the network request below
                    // still runs in both cases and re-renders with fresh data.
                    boolean is_existed = mySQLiteDBHelper.isArticleExisting(current_article.id);
                    if (is_existed) {
                        Cursor res = mySQLiteDBHelper.getArticle(current_article.id);

                        // Copies each cursor column into current_article; an empty cursor skips
                        // rendering but the cursor is still closed.
                        if (res.moveToFirst()) {
                            String id = res.getString(res.getColumnIndex("id"));
                            current_article.id = id;
                            String title = res.getString(res.getColumnIndex("title"));
                            current_article.title = title;
                            String base_url = res.getString(res.getColumnIndex("base_url"));
                            current_article.base_url = base_url;
                            String created = res.getString(res.getColumnIndex("created"));
                            current_article.created = created;
                            String updated = res.getString(res.getColumnIndex("updated"));
                            current_article.updated = updated;
                            String show_date = res.getString(res.getColumnIndex("show_date"));
                            current_article.show_date = show_date;
                            String titleTrim = res.getString(res.getColumnIndex("titleTrim"));
                            current_article.titleTrim = titleTrim;
                            String subTitle = res.getString(res.getColumnIndex("subTitle"));
                            current_article.subTitle = subTitle;
                            String summary = res.getString(res.getColumnIndex("summary"));
                            current_article.summary = summary;
                            String featuredImage = res.getString(res.getColumnIndex("featuredImage"));
                            current_article.featuredImage = featuredImage;
                            String scaleFeaturedImage = res.getString(res.getColumnIndex("scaleFeaturedImage"));
                            current_article.scaleFeaturedImage = scaleFeaturedImage;
                            String imageSquare = res.getString(res.getColumnIndex("imageSquare"));
                            current_article.imageSquare = imageSquare;
                            String thumbnail = res.getString(res.getColumnIndex("thumbnail"));
                            current_article.thumbnail = thumbnail;

                            // Categories are stored as one string separated by ";", e.g. "12; 34"
                            // becomes "12" and "34" after trim; null or empty adds nothing.
                            String categories_str = res.getString(res.getColumnIndex("categories"));
                            if (categories_str != null && !categories_str.equals("")) {
                                String[] arrayString = categories_str.split(";");
                                if (arrayString.length > 0) {
                                    for (int i = 0; i < arrayString.length; i++) {
                                        current_article.categories.add(arrayString[i].trim());
                                    }
                                }
                            }


                            // Tags are stored as a JSON array of objects with id and name; a parse
                            // error is logged and stops adding tags, leaving those read so far.
                            String tags_json = res.getString(res.getColumnIndex("tags"));
                            try {
                                JSONArray tagsArray = new JSONArray(tags_json);
                                for (int i = 0; i < tagsArray.length(); i++) {
                                    JSONObject object = tagsArray.getJSONObject(i);
                                    TagCell tagCell = new TagCell();
                                    tagCell.id = object.getString("id");
                                    tagCell.name = object.getString("name");

                                    current_article.tags.add(tagCell);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String writerId = res.getString(res.getColumnIndex("writerId"));
                            current_article.writerId = writerId;
                            String writer = res.getString(res.getColumnIndex("writer"));
                            current_article.writer = writer;
                            String writerBio = res.getString(res.getColumnIndex("writerBio"));
                            current_article.writerBio = writerBio;
                            String writerPicture = res.getString(res.getColumnIndex("writerPicture"));
                            current_article.writerPicture = writerPicture;

                            // Paragraphs are stored as JSON text; if it fails to parse, paragraphs
                            // keeps its previous value and setDetailContent returns early when
                            // that is null.
                            String paragraphs = res.getString(res.getColumnIndex("paragraphs"));
                            try {
                                current_article.paragraphs = new JSONArray(paragraphs);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String articleUrl = res.getString(res.getColumnIndex("articleUrl"));
                            current_article.articleUrl = articleUrl;

                            // Related articles are stored as a JSON array of objects with id,
                            // title, image and an optional single categories string.
                            String relatedArticleCells = res.getString(res.getColumnIndex("relatedArticleCells"));
                            try {
                                JSONArray relatedArticleCellsArray = new JSONArray(relatedArticleCells);
                                for (int i = 0; i < relatedArticleCellsArray.length(); i++) {
                                    JSONObject object = relatedArticleCellsArray.getJSONObject(i);

                                    RelatedArticleCell articleCell = new RelatedArticleCell();
                                    articleCell.id = object.getString("id");
                                    articleCell.title = object.getString("title");
                                    articleCell.image = object.getString("image");

                                    articleCell.categories = new ArrayList<>();
                                    // Only one value is stored per related article here, so the
                                    // list has at most one entry.
                                    if(object.has("categories")) {
                                        articleCell.categories.add(object.getString("categories"));
                                    }

                                    current_article.relatedArticleCells.add(articleCell);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The count column is read as an int straight into the model.
                            int count = res.getInt(res.getColumnIndex("count"));
                            current_article.count = count;

                            // Renders the cached copy so content shows before the network answers.
                            try {
                                setDetailContent();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Closed after reading, whether or not a row was found.
                        res.close();
                    }
                    // Uses the id field from the intent, not the local id read from the cursor,
                    // which is scoped to the block above.
                    getDataContent(id);
                }
            }
        }, 50);
    }

    /**
     * Stops the spinner's timer thread so it no longer posts to the logo, and hands the request
     * queue to Api.release before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) timer.cancel();
        Api.release(requestQueue);
        super.onDestroy();
    }

    /**
     * Spins the logo around its Y axis: every 5 ms the timer adds 1.8 degrees modulo 360, so one
     * full turn takes 200 ticks, about one second.
     */
    public void rotateImage() {
        angle = 0f;
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Delay 0 and period 5 ms; the tick runs on the Timer thread, so the view change is posted
        // to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logo.setRotationY(angle);
                    }
                });
                // The cast is applied to the sum and the modulo is taken in float, e.g. 358.2 +
                // 1.8 gives 360, which becomes 0.
                angle = (float) (angle + 1.8) % 360;
            }
        }, 0, 5);
    }


    /**
     * Winds the spin down: starting from the logo's current rotation it keeps turning forward at
     * the same speed until the angle wraps past 360, then sets 0 and cancels itself.
     */
    public void stopImage() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // Starts from what the view shows now, e.g. 90 degrees needs (360 - 90) / 1.8 = 150 ticks,
        // about 0.75 s, to reach the stop check.
        angle = logo.getRotationY();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // An angle of 1.8 or less means the wrap has happened, or the logo was already at
                // rest at 0, so it is snapped to 0 and the task cancels.
                if(angle <= 1.8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logo.setRotationY(0);
                        }
                    });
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
     * Builds the whole detail view from current_article: header and zoom image, summary caption,
     * title, writer block, WebView body, related articles and tags. It is called once for the
     * cached copy and again for the network copy, and each call inflates fresh views and sets them
     * on the scroll view.
     */
    private void setDetailContent() throws JSONException {
        // Reset so the second render does not append the paragraph HTML after the first render's
        // copy.
        str_greatHtmlString = "";
        scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scrollview);

        // 头部view
        View headView = LayoutInflater.from(this).inflate(R.layout.relateddetail_header, null, false);
        View zoomView = LayoutInflater.from(this).inflate(R.layout.relateddetail_zoom, null, false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.relateddetail_content, null, false);

        // The scroll view is given its three parts with parallax and zoom turned off, so the image
        // stays a fixed header.
        scrollView.setHeaderView(headView);
        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(contentView);
        scrollView.setParallax(false);
        scrollView.setZoomEnabled(false);

        final ImageView img_featured = zoomView.findViewById(R.id.iv_zoom);

        // Loads the scaled featured image only when its URL is not empty.
        if(!current_article.scaleFeaturedImage.equals("")) {

            // After the image loads, the header is resized to the full screen width and the image
            // view's current layout height.
            Picasso.get().load(current_article.scaleFeaturedImage).into(img_featured, new Callback() {
                @Override
                public void onSuccess() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img_featured.getLayoutParams();

                    Log.e("test: ", "" + params.width + ": " + params.height );

                    LinearLayout.LayoutParams newParams =
                            new LinearLayout.LayoutParams(mScreenWidth, params.height);

                    scrollView.setHeaderLayoutParams(newParams);
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }

        ((TextView)headView.findViewById(R.id.detail_summary)).setText(current_article.summary);

        final LinearLayout caption_layout = headView.findViewById(R.id.detail_caption_container);
        caption_layout.setVisibility(View.INVISIBLE);
        final ImageButton detail_camera_btn = headView.findViewById(R.id.detail_camera_btn);


        // The camera button only toggles the caption holding the summary, so it is hidden when the
        // summary is empty.
        if(current_article.summary.equals("")) detail_camera_btn.setVisibility(View.INVISIBLE);

        // Toggles the caption between VISIBLE and INVISIBLE; it starts INVISIBLE above.
        detail_camera_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(caption_layout.getVisibility() == View.VISIBLE) {
                    caption_layout.setVisibility(View.INVISIBLE);
                } else {
                    caption_layout.setVisibility(View.VISIBLE);
                }
            }
        });
        ((TextView)contentView.findViewById(R.id.detail_title)).setText(current_article.title);

        ImageButton detail_fb_btn = contentView.findViewById(R.id.detail_fb_writer_btn);
        detail_fb_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getPackageInfo throws when the package is not installed, which lands in the
                    // catch and shows the toast; a failing startActivity shows the same toast.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent fb_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page"));
                    startActivity(fb_intent);
                } catch (Exception e) {
                    Toast.makeText(RelatedArticleDetailActivity.this, "Facebook app not installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageButton detail_twitter_btn = contentView.findViewById(R.id.detail_twitter_writer_btn);
        detail_twitter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getPackageManager().getPackageInfo("com.twitter.android", 0);
                    Intent twitter_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user"));
                    twitter_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(twitter_intent);
                } catch (Exception e) {
                    Toast.makeText(RelatedArticleDetailActivity.this, "Twitter app not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout writer_container = contentView.findViewById(R.id.detail_writer_container);
        View writer_content;
        // A non-empty writer gets the full writer layout with name, date and a tappable picture;
        // otherwise a layout with only the date is used.
        if(!current_article.writer.equals("")) {
            writer_content = getLayoutInflater().inflate(R.layout.detail_by_writer, null);

            TextView detail_show_date = writer_content.findViewById(R.id.detail_show_date);
            detail_show_date.setText(current_article.show_date);

            TextView detail_writer_name = writer_content.findViewById(R.id.detail_writer_name);
            detail_writer_name.setText(current_article.writer);

            CircleImageView detail_writer_img = writer_content.findViewById(R.id.detail_writer_img);
            detail_writer_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RelatedArticleDetailActivity.this, WriterActivity.class);
                    intent.putExtra("writer_id", current_article.writerId);
                    intent.putExtra("writer_name", current_article.writer);
                    intent.putExtra("writer_bio", current_article.writerBio);
                    intent.putExtra("writer_image", current_article.writerPicture);
                    startActivity(intent);
                }
            });


            // The picture is loaded only for a non-empty URL; otherwise the view keeps its layout
            // default.
            if(!current_article.writerPicture.equals("")) {
                Picasso.get().load(current_article.writerPicture).into(detail_writer_img);
            }
        } else {
            // Fallback block for articles without a writer, showing just the display date.
            writer_content = getLayoutInflater().inflate(R.layout.detail_by_no_writer, null);
            TextView detail_show_date = writer_content.findViewById(R.id.detail_show_date);
            detail_show_date.setText(current_article.show_date);
        }
        writer_container.addView(writer_content);

        // Stored in the field so the toolbar font buttons can reach the WebView after rendering.
        web_paragraph = contentView.findViewById(R.id.detail_paragraph);

        WebSettings webSettings = web_paragraph.getSettings();
        // JavaScript, DOM storage and script-opened windows are enabled for the embedded players
        // and social widget scripts the HTML below can contain.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        web_paragraph.setWebChromeClient(new WebChromeClient() {

        });
        // With a WebViewClient set, links tapped in the body load inside this WebView.
        web_paragraph.setWebViewClient(new WebViewClient() {

        });


        // Without paragraphs, nothing is loaded into the WebView and the related articles and tags
        // below are not shown either.
        if(current_article.paragraphs == null) return;

        for (int i = 0; i < current_article.paragraphs.length(); i++) {
            JSONObject object = (JSONObject) current_article.paragraphs.get(i);

            // Each paragraph becomes one HTML fragment chosen by its "type"; unknown types add
            // nothing, and a missing required key throws JSONException out of this method.
            String type = object.getString("type");
            if (type.equals("image")) {
                // A missing url gives an empty src; "%%" in the format string is a literal percent
                // sign, so the image is 100% wide.
                String img_url = object.has("url") ? object.getString("url") : "";
                String strHtmlString = String.format(
                        "<br> <img alt=\"Wait\"  src=\"%s\" style=\"width:100%%;\">",
                        img_url
                );

                str_greatHtmlString = str_greatHtmlString + " <br> " + strHtmlString;
            } else if (type.equals("video")) {

                // The player parameters are appended after "?", so the url is expected to carry no
                // query of its own.
                String url = object.getString("url");
                String strHtmlString = String.format(
                        "<br> <br> <iframe id=\"ytplayer\" type=\"text/html\" width=\"100%% \" height=\"320px\"   src=\"%s?autoplay=1&controls=0&playsinline=1&modestbranding=1&rel=0&showinfo=0&autohide=1&html5=1\" webkit-playsinline frameborder=\"0\"></iframe>",
                        url
                );
                str_greatHtmlString = str_greatHtmlString + "<br>" + strHtmlString;
            } else if (type.equals("text")) {
                if(object.has("text")) {

                    String text = object.getString("text");

                    // A paragraph holding only a newline is skipped.
                    if(!text.equals("\n")) {
                        // keep only the part between <body> and </body>
                        String[] arrayString = text.split("<body>");
                        // Text without a body tag contributes nothing, e.g.
                        // "<html><body><p>Hi</p></body></html>" yields "<p>Hi</p>", while plain
                        // "Hi" yields "".
                        String before_string = arrayString.length > 1 ? arrayString[1] : "";

                        String[] arrayString1 = before_string.split("</body>");
                        before_string = arrayString1[0];
                        str_greatHtmlString = str_greatHtmlString + before_string;
                    }
                }

            } else if (type.equals("iframly")) {

                // Link card built from the nested "data" object; absent fields become empty
                // strings, and the link uses data.url or else the paragraph's own url, which
                // optString gives as "" when absent.
                JSONObject mObject = new JSONObject();

                if (object.has("data")) mObject = object.getJSONObject("data");

                String image = mObject.has("image") ? mObject.getString("image") : "";
                String title = mObject.has("title") ? mObject.getString("title") : "";
                String description = mObject.has("description") ? mObject.getString("description") : "";

                // Escaped "%%" again means a literal percent in the output.
                String strHtmlString = String.format(
                        "<br> <a href=\"%s\"><div style=\"border:1px solid #000000;margin:0 20px;\"> <div> <img style=\"width:100%%\" src=\"%s\"> </div> <div style=\"padding:6px;\"> <a style=\"font-size: 20px;font-family: 'Source Sans Pro',sans-serif;font-weight: 900;color: #3b3b3b;text-decoration: none;\">%s</a> <p><a style=\"color: #3b3b3b;text-decoration: none; font-size:20px;\">%s</a></p> </div></div></a>",
                        mObject.has("url") ? mObject.getString("url") : object.optString("url"), image, title, description
                );

                str_greatHtmlString = str_greatHtmlString + strHtmlString;
            } else if (type.equals("twitter")) {

                // The url is placed in a blockquote that the widget script turns into an embedded
                // post.
                String url = object.getString("url");

                String strHtmlString = String.format(
                        "<br><div> <script src=\"https://platform.twitter.com/widgets.js\"></script>   <blockquote class=\"twitter-tweet\"> <a href=\"%s\"></a> </blockquote> </div>",
                        url
                );

                str_greatHtmlString = str_greatHtmlString + "   " + strHtmlString;

            } else if (type.equals("facebook")) {
                // For this type and "quote" the url value is inserted into the HTML as it is.
                String url = object.getString("url");

                str_greatHtmlString = str_greatHtmlString + "<br>" + url;
            } else if (type.equals("quote")) {
                String url = object.getString("url");

                str_greatHtmlString = str_greatHtmlString + "<br>" + url;
            } else if (type.equals("instagram")) {
                // A missing url yields "/embed" alone.
                String url = object.has("url") ? object.getString("url") : "";

                // Drops the share suffix and adds the embed path, e.g.
                // ".../p/abc?utm_source=ig_web_copy_link" becomes ".../p/abc/embed".
                url = url.replace("?utm_source=ig_web_copy_link", "");
                url = url + "/embed";

                String iframe = "<iframe width=100% height=\"auto\" src=\"" + url + "\" frameborder=\"1\"></iframe>";
                str_greatHtmlString = str_greatHtmlString + "<br>" + iframe;

            }
        }

        // The asset base URL lets the stylesheet links in htmlString resolve from the app assets;
        // nothing is loaded when no paragraph produced HTML.
        if(!str_greatHtmlString.equals("")) web_paragraph.loadDataWithBaseURL("file:///android_asset/", htmlString(), "text/html", "UTF-8", null);

        LinearLayout related_container = contentView.findViewById(R.id.related_article_group_container);
        // One row per related article with title, image and its first tag name, or a blank label
        // when it has no tags.
        for(int i = 0; i < current_article.relatedArticleCells.size(); i ++) {
            View related_item = getLayoutInflater().inflate(R.layout.detail_related_article_item, null);
            TextView cell_title = related_item.findViewById(R.id.related_article_cell_title);
            cell_title.setText(current_article.relatedArticleCells.get(i).title);

            ImageView cell_img = related_item.findViewById(R.id.related_article_cell_img);
            Glide.with(this).load(current_article.relatedArticleCells.get(i).image).into(cell_img);

            TextView cell_tag = related_item.findViewById(R.id.related_article_cell_tag);
            if(current_article.relatedArticleCells.get(i).tags != null && current_article.relatedArticleCells.get(i).tags.size() > 0) {
                cell_tag.setText(current_article.relatedArticleCells.get(i).tags.get(0));
            } else {
                cell_tag.setText("");
            }
            related_container.addView(related_item);
            // The index is passed by value so each row opens the article at its own position.
            setOnClickListener(i, related_item);
        }


        final TagGroup mTagGroup = (TagGroup) contentView.findViewById(R.id.taglistView);

        // The tag group is only filled when the article has tags; the click listener below is set
        // either way.
        if(current_article.tags != null && current_article.tags.size() > 0) {
            List<String> stringList = new ArrayList<>();


            ResourcesCompat.getFont(this, R.font.hacen_algeria_bd);

            for (int i = 0; i < current_article.tags.size(); i++) {
                stringList.add(current_article.tags.get(i).name
                );
            }
            mTagGroup.setTags(stringList);
        }
        mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {

                // Finds the tapped tag by name; the first match wins on duplicate names and index
                // 0 is used when none matches.
                int index = 0;
                for(int i = 0 ; i < current_article.tags.size(); i ++) {
                    if(current_article.tags.get(i).name.equals(tag)) {
                        index = i;
                        break;
                    }
                }

                // Opens the tag screen with that tag's id and the tapped name.
                Intent intent = new Intent(RelatedArticleDetailActivity.this, TagDetailActivity.class);
                intent.putExtra("id", current_article.tags.get(index).id);
                intent.putExtra("name", tag);
                startActivity(intent);
            }
        });

        TextView rArticleLabel = contentView.findViewById(R.id.detail_related_article_label);
        rArticleLabel.setText("مقالات ذات صلة");
    }

    /**
     * Makes a related row open another instance of this activity with the related article's id and
     * title; with no intent action it takes the cache-then-network path.
     */
    private void setOnClickListener(final int position, final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("test", "" + position);
                Intent intent = new Intent(RelatedArticleDetailActivity.this, RelatedArticleDetailActivity.class);
                intent.putExtra("id", current_article.relatedArticleCells.get(position).id);
                intent.putExtra("title", current_article.relatedArticleCells.get(position).title);
                startActivity(intent);
            }
        });
    }

    /**
     * Wraps the accumulated body in a full HTML document linking two stylesheets from the assets,
     * stores it in str_fullHtml and returns it.
     */
    private String htmlString() {
        str_fullHtml = "<!DOCTYPE html><html><head><style ='text-align: right;'></style><link href=\"file:///android_asset/changa.css\" type=\"text/css\" rel=\"stylesheet\"/><link href=\"file:///android_asset/font.css\" type=\"text/css\" rel=\"stylesheet\"/><meta http-equiv=\"Content-Security-Policy\" content=\"policy-definition\"></head><body>" + str_greatHtmlString + "</body></html>";

        return str_fullHtml;
    }

    /**
     * Requests the article by id, parses the "data" object into a new ArticleCell, caches it,
     * renders it and winds the spinner down. A 301, 302 or 303 answer is followed once to its
     * Location header with the same success listener; other errors show a toast.
     */
    private void getDataContent(final String article_id) {
        // shared by the first request and a redirected one
        final Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                // A body equal to the maintenance text is shown as a toast and the activity is
                // asked to finish.
                if(result.equals(getString(R.string.maintenance_response))) {
                    Toast.makeText(RelatedArticleDetailActivity.this, getString(R.string.maintenance_response), Toast.LENGTH_LONG).show();
                    finish();
                }

                try {
                    JSONObject object = new JSONObject(result);

                    JSONObject object_extra = object.getJSONObject("data");

                    object_extra.getJSONArray("categories");

                    // A fresh model is used so the tag and related lists do not pile up on top of
                    // the cached copy's entries.
                    current_article = new ArticleCell();
                    current_article.id = object_extra.getString("id");
                    current_article.created = object_extra.getString("created");
                    current_article.updated = object_extra.getString("updated");
                    current_article.show_date = object_extra.getString("show_date");
                    current_article.base_url  = object_extra.getString("base_url");
                    current_article.title = object_extra.getString("title");
                    current_article.titleTrim  = object_extra.getString("titleTrim");
                    current_article.subTitle = object_extra.getString("subTitle");
                    current_article.summary  = object_extra.getString("summary");
                    current_article.featuredImage = object_extra.getString("featuredImage");
                    current_article.scaleFeaturedImage = object_extra.getString("scaleFeaturedImage");
                    current_article.imageSquare = object_extra.getString("imageSquare");
                    current_article.thumbnail = object_extra.getString("thumbnail");

                    // Every key read with getString or getJSONArray is required; a missing one
                    // throws, the catch only logs it, and nothing is stored or rendered.
                    JSONArray tags = object_extra.getJSONArray("tags");
                    for (int i = 0; i < tags.length(); i++) {
                        JSONObject object1 = (JSONObject) tags.get(i);

                        TagCell tagCell = new TagCell();
                        tagCell.name = object1.getString("name");
                        tagCell.id = object1.getString("id");

                        current_article.tags.add(tagCell);
                    }

                    current_article.writerId = object_extra.getString("writerId");
                    current_article.writer = object_extra.getString("writer");
                    current_article.writerBio = object_extra.getString("writerBio");
                    current_article.writerPicture = object_extra.getString("writerPicture");

                    current_article.paragraphs = object_extra.getJSONArray("paragraphs");
                    current_article.articleUrl = object_extra.getString("articleUrl");

                    // Related tags keep only their names, and related categories keep only the id
                    // of each category object.
                    current_article.relatedArticleCells = new ArrayList<>();
                    JSONArray related_array = object_extra.getJSONArray("related");
                    for (int i = 0; i < related_array.length(); i++) {
                        JSONObject object2 = (JSONObject) related_array.get(i);

                        RelatedArticleCell relatedArticleCell = new RelatedArticleCell();
                        relatedArticleCell.id = object2.getString("id");
                        relatedArticleCell.title = object2.getString("title");
                        relatedArticleCell.image = object2.getString("image");

                        // The first of these names is what the related row shows as its tag label.
                        relatedArticleCell.tags = new ArrayList<>();

                        JSONArray tags_array = object2.getJSONArray("tags");
                        for (int j = 0; j < tags_array.length(); j++) {
                            JSONObject object4 = (JSONObject) tags_array.get(j);
                            relatedArticleCell.tags.add(object4.getString("name"));
                        }

                        relatedArticleCell.categories = new ArrayList<>();
                        JSONArray categories_array = object2.getJSONArray("categories");

                        for (int j = 0; j < categories_array.length(); j++) {
                            JSONObject object5 = (JSONObject) categories_array.get(j);
                            relatedArticleCell.categories.add(object5.getString("id"));

                        }

                        current_article.relatedArticleCells.add(relatedArticleCell);
                    }

                    // Saved before rendering so a later open of the same id without ACTION_VIEW
                    // can show this copy straight away.
                    mySQLiteDBHelper.insertArticle(current_article);

                    // Re-renders the screen with the network copy, replacing the views built from
                    // the cache.
                    setDetailContent();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Runs after success or a parse failure alike, turning the running spin into the
                // wind-down of stopImage.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    stopImage();
                }
            }
        };

        // The id is URL-encoded between the Api path pieces, and the token is appended to the URL
        // as well as sent as a header below.
        StringRequest request = new StringRequest(Request.Method.GET,
                Api.baseUrl + Api.apiRelated + Uri.encode(article_id) + Api.apiRelated1 + Api.Token,
                successListener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // No network response, as with a timeout or no connection, only winds the
                        // spinner down, with no toast.
                        if(error.networkResponse == null) {
                            stopImage();
                            return;
                        }

                        int statusCode = error.networkResponse.statusCode;

                        // Only 301, 302 and 303 are followed; any other status shows the generic
                        // error toast.
                        if (HttpURLConnection.HTTP_MOVED_PERM == statusCode || HttpURLConnection.HTTP_MOVED_TEMP == statusCode || (statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                            // extract the redirect URL
                            String redirectURL = error.networkResponse.headers.get("Location");
                            // create a request with the redirect URL
                            StringRequest redirectRequest = new StringRequest(Request.Method.GET,
                                    redirectURL, successListener, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(RelatedArticleDetailActivity.this, "Network error", Toast.LENGTH_LONG).show();
                                }
                            });
                            // Same policy as the first request: 70 s per attempt and no retry,
                            // since retry rethrows the error.
                            redirectRequest.setRetryPolicy(new RetryPolicy() {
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
                            // Enqueued on the activity's queue; a failure of this request only
                            // shows a toast.
                            requestQueue.add(redirectRequest);
                        } else {
                            Toast.makeText(RelatedArticleDetailActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                        }
                        // Reached after enqueuing a redirect too, so the spinner winds down before
                        // the redirected request answers.
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            stopImage();
                        }
                    }
                }
        ) {

            // Returns an empty map, so the request carries no form parameters.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }


            // Asks for JSON and sends the Api token as the X-CSRF-Token header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                params.put("X-CSRF-Token", Api.Token);
                return params;
            }

        };

        // Each attempt may take 70 s; retry rethrows the error, so Volley reports the first
        // failure without trying again.
        request.setRetryPolicy(new RetryPolicy() {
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
        // Enqueued on the queue created in onCreate; responses are delivered to the listeners on
        // the main thread.
        requestQueue.add(request);
    }
}
