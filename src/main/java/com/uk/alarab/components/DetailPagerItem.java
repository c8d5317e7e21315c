/*
 * Shows one article as a page inside ArticleDetailActivity. The page has a zoomable header image,
 * a title, writer and tag block, an HTML body in a WebView, and a list of related articles.
 * onCreateView builds the static views from the ArticleCell handed to newInstance. If the
 * activity's SQLite helper already holds that article, it refills the cell from the cursor and
 * renders the cached body. It then always requests the article from the API, stores the parsed
 * result and renders again. The isloaded flag and the cleared related container let that second
 * render replace the first one instead of adding to it. onDestroy cancels pending requests and
 * releases the WebView, so no late response touches a destroyed page.
 */
package com.uk.alarab.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.uk.alarab.ArticleDetailActivity;
import com.uk.alarab.R;
import com.uk.alarab.RelatedArticleDetailActivity;
import com.uk.alarab.TagDetailActivity;
import com.uk.alarab.WriterActivity;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.RelatedArticleCell;
import com.uk.alarab.model.TagCell;
import com.uk.alarab.utils.Api;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailPagerItem extends Fragment {
    /**
     * Root inflated from the page-curl layout; it is returned from onCreateView and holds the zoom
     * scroll view.
     */
    private ViewGroup rootview;
    /**
     * Set in newInstance and again in onCreateView from getActivity(). Every use casts it to
     * ArticleDetailActivity, so hosting this fragment in any other activity throws
     * ClassCastException.
     */
    private Context context;

    GenericRequestBuilder<Uri, InputStream,
            BitmapFactory.Options, BitmapFactory.Options> SIZE_REQUEST;
    /**
     * Target of the scaled featured image load in loadExtraData, and the view Glide clears in
     * onDestroy.
     */
    private ImageView img_featured;

    /**
     * Scrolling body of the page, handed to the scroll view. It supplies the title, social
     * buttons, writer slot, tag group, WebView and related-article container.
     */
    private View contentView;
    private StringRequest stringRequest;
    /**
     * Article being shown. A successful API response replaces this reference with a new cell, so
     * click listeners that read the field later see the newest data.
     */
    private ArticleCell mContent;
    private int currentViewPagerIndex;
    public WebView web_paragraph;
    /**
     * Body HTML assembled by loadExtraData from the paragraph blocks. It is reset at the start of
     * each assembly and wrapped by htmlString().
     */
    private String str_greatHtmlString = "";
    /**
     * Guards the WebView load so each data source loads the page at most once. It is cleared in
     * onCreateView and again before the network render.
     */
    private boolean isloaded;
    /**
     * Created lazily on the first fetch and reused for redirect follow-ups. stopFetching and
     * onDestroy act on it only when it exists.
     */
    private RequestQueue requestQueue;
    private PullToZoomScrollViewEx scrollView;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Stores its arguments straight into fields instead of a Bundle. The retained instance set in
     * onCreate is what keeps them across configuration changes. content must already have non-null
     * summary, writer, tags and writerPicture, because loadViewForCode calls methods on them
     * before any cache or network data arrives.
     */
    public static DetailPagerItem newInstance(ArticleCell content, Context context, int currentViewPagerIndex) {
        DetailPagerItem f = new DetailPagerItem();
        f.mContent = content;
        f.context = (ArticleDetailActivity) context;
        f.currentViewPagerIndex = currentViewPagerIndex;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mContent and currentViewPagerIndex, which are never saved
        // to a Bundle, when the activity is recreated.
        setRetainInstance(true);

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Screen size is captured first, because the header image callback in loadExtraData sizes
        // the header to mScreenWidth.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenHeight = dm.heightPixels;
        mScreenWidth = dm.widthPixels;

        context = getActivity();
        rootview = (ViewGroup) inflater
                .inflate(R.layout.detail_item_container_page_curl, container, false);

        // The content view is inflated before loadViewForCode so that method can attach it to the
        // scroll view and fill its title, writer and tags.
        contentView = inflater.inflate(R.layout.relateddetail_content, container, false);
        web_paragraph= contentView.findViewById(R.id.detail_paragraph);
        web_paragraph.getSettings().setJavaScriptEnabled(true);
        isloaded = false;
        ((ArticleDetailActivity)context).rotateImage();

        // The static views are filled from the cell passed to newInstance, before the cache read
        // below. The cached values therefore reach only the parts that loadExtraData redraws:
        // header image, HTML body and related list.
        loadViewForCode();
        if (((ArticleDetailActivity)context).mySQLiteDBHelper.isArticleExisting(mContent.id)) {
            Cursor cursor = ((ArticleDetailActivity)context).mySQLiteDBHelper.getArticle(mContent.id);
            // moveToFirst returns false for an empty cursor. The cell is then left as passed in,
            // and the cursor is still closed below.
            if (cursor.moveToFirst()) {
                // read the cached article back into mContent
                mContent.id = cursor.getString(cursor.getColumnIndex("id"));
                mContent.title = cursor.getString(cursor.getColumnIndex("title"));
                mContent.base_url = cursor.getString(cursor.getColumnIndex("base_url"));
                mContent.created = cursor.getString(cursor.getColumnIndex("created"));
                mContent.updated = cursor.getString(cursor.getColumnIndex("updated"));
                mContent.show_date = cursor.getString(cursor.getColumnIndex("show_date"));
                mContent.titleTrim = cursor.getString(cursor.getColumnIndex("titleTrim"));
                mContent.subTitle = cursor.getString(cursor.getColumnIndex("subTitle"));
                mContent.summary = cursor.getString(cursor.getColumnIndex("summary"));
                mContent.featuredImage = cursor.getString(cursor.getColumnIndex("featuredImage"));
                mContent.scaleFeaturedImage = cursor.getString(cursor.getColumnIndex("scaleFeaturedImage"));
                mContent.focusedImage = cursor.getString(cursor.getColumnIndex("focusedImage"));
                mContent.imageSquare = cursor.getString(cursor.getColumnIndex("imageSquare"));
                mContent.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
                String categories = cursor.getString(cursor.getColumnIndex("categories"));
                // Categories are stored as one semicolon-joined string, for example "News; Sport"
                // becomes ["News", "Sport"] after trim. A null or empty column keeps whatever list
                // the cell already had.
                if (categories != null && !categories.equals("")){
                    String[] categ_items = categories.split(";");
                    if (categ_items.length > 0){
                        mContent.categories = new ArrayList();
                        for (int i = 0; i < categ_items.length; i++){
                            mContent.categories.add(categ_items[i].trim());
                        }
                    }
                }
                String strJson = cursor.getString(cursor.getColumnIndex("tags"));
                // The tags list is created before the loop. A malformed entry therefore leaves a
                // partly filled list, and the exception is only logged.
                try {
                    JSONArray ja = new JSONArray(strJson);
                    mContent.tags = new ArrayList();
                    for (int j = 0; j < ja.length(); j++){
                        JSONObject jo = ja.getJSONObject(j);
                        TagCell tagCell = new TagCell();
                        tagCell.id = jo.getString("id");
                        tagCell.name = jo.getString("name");
                        mContent.tags.add(tagCell);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mContent.writerId = cursor.getString(cursor.getColumnIndex("writerId"));
                mContent.writer = cursor.getString(cursor.getColumnIndex("writer"));
                mContent.writerBio = cursor.getString(cursor.getColumnIndex("writerBio"));
                mContent.writerPicture = cursor.getString(cursor.getColumnIndex("writerPicture"));

                String strParagraphs = cursor.getString(cursor.getColumnIndex("paragraphs"));
                try {
                    mContent.paragraphs = new JSONArray(strParagraphs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mContent.articleUrl = cursor.getString(cursor.getColumnIndex("articleUrl"));

                String strRelatedArticle = cursor.getString(cursor.getColumnIndex("relatedArticleCells"));
                try {
                    // Cached related entries store categories and tags as single strings. When
                    // present, each becomes a one-element list, unlike the network parser, which
                    // builds one element per JSON item.
                    JSONArray ja = new JSONArray(strRelatedArticle);
                    mContent.relatedArticleCells = new ArrayList();
                    for (int i = 0; i < ja.length(); i++){
                        JSONObject joRelated = ja.getJSONObject(i);
                        RelatedArticleCell relatedArticleCell = new RelatedArticleCell();
                        relatedArticleCell.id = joRelated.getString("id");
                        relatedArticleCell.title = joRelated.getString("title");
                        relatedArticleCell.image = joRelated.getString("image");

                        relatedArticleCell.categories = new ArrayList<>();
                        if (joRelated.has("categories")){
                            relatedArticleCell.categories.add(joRelated.getString("categories"));
                        }
                        relatedArticleCell.tags = new ArrayList<>();
                        if (joRelated.has("tags")){
                            relatedArticleCell.tags.add(joRelated.getString("tags"));
                        }

                        mContent.relatedArticleCells.add(relatedArticleCell);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Renders the cached copy immediately. isloaded is still false here, so the
                // WebView loads this HTML.
                mContent.count = cursor.getInt(cursor.getColumnIndex("count"));
                // load extra data to show
                try {
                    // Any JSONException thrown while assembling the HTML stops the rest of
                    // loadExtraData, including the related list. It is logged here so the network
                    // fetch below still runs.
                    loadExtraData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
        }

        // get Data From API
        getDataContent(mContent.id);
        return rootview;
    }

    @Override
    public void onDestroy() {
        // Glide is cleared only while the activity is still running. When the activity is
        // finishing, the image is left to go with it.
        if (context!= null && !((ArticleDetailActivity) context).isFinishing()){
            Glide.get(context);
            Glide.clear(img_featured);
        }
        // Cancelling every queued request first means Volley does not deliver responses to
        // listeners that touch this destroyed fragment or its WebView.
        stopFetching();
        if (requestQueue != null) requestQueue.stop();
        //web view
        if (web_paragraph != null) {
            // The WebView is destroyed and nulled here, so any later call to loadExtraData on this
            // instance would hit a null web_paragraph.
            web_paragraph.destroy();
            web_paragraph = null;
        }
        super.onDestroy();
    }

    /**
     * Builds one GET request for the article id, with a success listener, a redirect-aware error
     * listener and a no-retry policy, and adds it to the shared queue. The success listener is
     * reused for a followed redirect, so both paths parse and render the same way.
     */
    private void getDataContent(String id) {
        Response.Listener<String> res = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                JSONObject jo;
                try {
                    // The payload sits under "data". Every getString/getJSONArray here requires
                    // its key, so one missing field aborts the whole parse and leaves both the
                    // stored and the shown article untouched.
                    JSONObject jo1 = new JSONObject(response);
                    jo = jo1.getJSONObject("data");
                    JSONArray jaCategories = jo.getJSONArray("categories");
                    // A fresh cell replaces mContent. Fields not read below, such as categories
                    // and count, are left at the ArticleCell defaults.
                    mContent = new ArticleCell();
                    mContent.id = jo.getString("id");
                    mContent.created = jo.getString("created");
                    mContent.updated = jo.getString("updated");
                    mContent.show_date = jo.getString("show_date");
                    mContent.base_url = jo.getString("base_url");
                    mContent.title = jo.getString("title");
                    mContent.titleTrim = jo.getString("titleTrim");
                    mContent.subTitle = jo.getString("subTitle");
                    mContent.summary = jo.getString("summary");
                    mContent.featuredImage = jo.getString("featuredImage");
                    mContent.scaleFeaturedImage = jo.getString("scaleFeaturedImage");
                    mContent.focusedImage = jo.getString("focusedImage");
                    mContent.imageSquare = jo.getString("imageSquare");
                    mContent.thumbnail = jo.getString("thumbnail");

                    JSONArray ja = jo.getJSONArray("tags");
                    mContent.tags = new ArrayList();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo1_0 = (JSONObject) ja.get(i);
                        TagCell tagCell = new TagCell();
                        tagCell.name = jo1_0.getString("name");
                        tagCell.id = jo1_0.getString("id");
                        mContent.tags.add(tagCell);
                    }
                    mContent.writerId = jo.getString("writerId");
                    mContent.writer = jo.getString("writer");
                    mContent.writerBio = jo.getString("writerBio");
                    mContent.writerPicture = jo.getString("writerPicture");
                    mContent.paragraphs = jo.getJSONArray("paragraphs");
                    mContent.articleUrl = jo.getString("articleUrl");
                    mContent.relatedArticleCells = new ArrayList();
                    JSONArray rja = jo.getJSONArray("related");
                    for (int i = 0; i < rja.length(); i++) {
                        JSONObject jo2 = (JSONObject) rja.get(i);
                        RelatedArticleCell relatedArticleCell = new RelatedArticleCell();
                        relatedArticleCell.id = jo2.getString("id");
                        relatedArticleCell.title = jo2.getString("title");
                        relatedArticleCell.image = jo2.getString("image");

                        // Related tags keep only each item's name and related categories keep only
                        // each item's id. Related entries built here therefore differ in shape
                        // from those rebuilt from the cache.
                        relatedArticleCell.tags = new ArrayList();
                        JSONArray ja_tag = jo2.getJSONArray("tags");
                        for (int j = 0; j < ja_tag.length(); j++) {
                            JSONObject jo3 = (JSONObject) ja_tag.get(j);
                            relatedArticleCell.tags.add(jo3.getString("name"));
                        }

                        relatedArticleCell.categories = new ArrayList<>();
                        JSONArray ja_category = jo2.getJSONArray("categories");
                        for (int j = 0; j < ja_category.length(); j++) {
                            JSONObject jo4 = (JSONObject) ja_category.get(j);
                            relatedArticleCell.categories.add(jo4.getString("id"));
                        }
                        mContent.relatedArticleCells.add(relatedArticleCell);
                    }

                    // Save the article for offline use
                    ((ArticleDetailActivity)context).mySQLiteDBHelper.insertArticle(mContent);

                    // Show data to view, replacing the cached copy
                    isloaded = false;
                    loadExtraData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((ArticleDetailActivity) context).stopImage();

            }

        };

        Response.ErrorListener err = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply arrived at all, for example a timeout
                // or no connection. Only the indicator is stopped, and no toast is shown.
                if (error.networkResponse == null) {
                    ((ArticleDetailActivity) context).stopImage();
                    return;
                }
                int code = error.networkResponse.statusCode;
                // For 301, 302 and 303 the Location header is requested with a plain GET through
                // the same success listener. That request carries none of the JSON or token
                // headers set on the first one.
                if(301 == code || 302 == code || 303 == code){
                    // follow the redirect manually
                    String location = error.networkResponse.headers.get("Location");
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, location,res, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context,"Network error",Toast.LENGTH_LONG).show();
                        }
                    });
                    // Same policy as the main request: a 70000 ms timeout, and retry rethrows, so
                    // the request gives up after its first failure.
                    RetryPolicy retryPolicy                     = new RetryPolicy() {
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
                    };
                    stringRequest.setRetryPolicy(retryPolicy);

                    requestQueue.add(stringRequest);
                }else{
                    Toast.makeText(context, "Network Error", Toast.LENGTH_LONG).show();
                }
                ((ArticleDetailActivity) context).stopImage();
            }
        };

        // The URL is formed by concatenating the Api pieces around the id, with the token appended
        // at the end; the token is also sent as a header below.
        stringRequest = new StringRequest(Request.Method.GET, Api.baseUrl + Api.apiRelated + id + Api.apiRelated1 + Api.Token, res, err) {
            @Override
            protected Map<String, String> getParams() {
                // Left empty; for a GET request Volley does not send a body, so this has no effect
                // on the request.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("Content-Type", "application/json");
                headerParams.put("Accept", "application/json");
                headerParams.put("X-CSRF-Token", Api.Token);
                return headerParams;
            }

        };

        // Volley calls retry after a timeout or failure. Rethrowing there ends the request at
        // once, so the single attempt may wait up to 70 seconds.
        RetryPolicy retryPolicy                     = new RetryPolicy() {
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
        };
        stringRequest.setRetryPolicy(retryPolicy);

        // The queue is created only once per fragment, and the redirect branch above reuses it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(stringRequest);
    }

    private class ViewHolder {
        public View main_container_view;
    }

    /**
     * Configures the pull-to-zoom scroll view with a header, a zoom image view and the content
     * view, then fills the parts that come from the initial cell. These are the summary caption,
     * title, social buttons, writer block and tag group. They are not redrawn when cached or
     * network data arrives later.
     */
    private void loadViewForCode(){
        scrollView = rootview.findViewById(R.id.scrollview);

        //禁用下拉缩放功能
        scrollView.setZoomEnabled(false);
        scrollView.setParallax(true);

        // Header and zoom views are inflated with a null parent, so their root layout attributes
        // are not applied until the scroll view adopts them.
        View headView = LayoutInflater.from(context).inflate(R.layout.relateddetail_header, null, false);

        //设置放大View
        View zoomView = LayoutInflater.from(context).inflate(R.layout.relateddetail_zoom, null, false);
        RelativeLayout.LayoutParams zoomLayoutParams = (RelativeLayout.LayoutParams) zoomView.getLayoutParams();

        // 设置HeaderView和ZoomView
        scrollView.setHeaderView(headView);
        scrollView.setZoomView(zoomView);

        // 设置滑动的View
        scrollView.setScrollContentView(contentView);

        img_featured = (ImageView) zoomView.findViewById(R.id.iv_zoom);


        ((TextView)headView.findViewById(R.id.detail_summary)).setText(mContent.summary);
        final LinearLayout caption_layout = (LinearLayout)headView.findViewById(R.id.detail_caption_container);

        // The caption starts hidden and is shown only by the camera button toggle below. The
        // button itself is hidden when the summary is empty, so an empty caption can never be
        // shown.
        caption_layout.setVisibility(View.INVISIBLE);
        ImageButton camera_btn = (ImageButton)headView.findViewById(R.id.detail_camera_btn);
        if (mContent.summary.equals(""))
            camera_btn.setVisibility(View.INVISIBLE);
        camera_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (caption_layout.getVisibility() == View.VISIBLE){
                    caption_layout.setVisibility(View.INVISIBLE);
                }
                else {
                    caption_layout.setVisibility(View.VISIBLE);
                }
            }
        });

        ((TextView)contentView.findViewById(R.id.detail_title)).setText(mContent.title);
        ImageButton fb_btn = (ImageButton)contentView.findViewById(R.id.detail_fb_writer_btn);
        fb_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPackageInfo throws NameNotFoundException when the package is absent. Catching
                // Exception also covers the case where startActivity finds nothing to handle the
                // URI, and both end in the same toast.
                try{
                    // throws if the app is not installed
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo("com.facebook.katana", 0);
                    Intent goFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page"));
                    startActivity(goFacebook);
                }catch(Exception e){
                    Toast.makeText(context, "Facebook app not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton twitter_btn = (ImageButton)contentView.findViewById(R.id.detail_twitter_writer_btn);
        twitter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // throws if the app is not installed
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo("com.twitter.android", 0);
                    Intent goTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user"));
                    // This intent is started with FLAG_ACTIVITY_NEW_TASK, unlike the other social
                    // button's intent.
                    goTwitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goTwitter);
                }catch(Exception e){
                    Toast.makeText(context,"Twitter app not installed",Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout writer_container = (LinearLayout)contentView.findViewById(R.id.detail_writer_container);
        View writer_view;
        // A non-empty writer gets the layout with name, picture and a tap target. Otherwise the
        // no-writer layout shows only the date.
        if (!mContent.writer.equals("")) {
            writer_view = getLayoutInflater().inflate(R.layout.detail_by_writer, null);

            ((TextView)writer_view.findViewById(R.id.detail_show_date)).setText(mContent.show_date);
            ((TextView)writer_view.findViewById(R.id.detail_writer_name)).setText(mContent.writer);

            CircleImageView writer_img = writer_view.findViewById(R.id.detail_writer_img);
            writer_img.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras are read from mContent when tapped, so they reflect the latest
                    // replaced cell rather than the one used to draw the name.
                    Intent writerIntent=new Intent(context, WriterActivity.class);
                    writerIntent.putExtra("writer_id",mContent.writerId);
                    writerIntent.putExtra("writer_name",mContent.writer);
                    writerIntent.putExtra("writer_bio",mContent.writerBio);
                    writerIntent.putExtra("writer_image",mContent.writerPicture);

                    startActivity(writerIntent);
                }
            });

            // The picture is loaded only for a non-empty URL, and an empty string leaves the
            // layout's default image.
            if (!mContent.writerPicture.equals(""))
                Picasso.get().load(mContent.writerPicture).into(writer_img);
        }
        else {
            writer_view = getLayoutInflater().inflate(R.layout.detail_by_no_writer, null);
            ((TextView)writer_view.findViewById(R.id.detail_show_date)).setText(mContent.show_date);
        }
        writer_container.addView(writer_view);

        TagGroup mTagGroup = (TagGroup) contentView.findViewById(R.id.taglistView);

        // Tags are passed to the group by name only. The id is found again by name in the click
        // listener below.
        if (mContent.tags.size() > 0) {
            ArrayList arrayList = new ArrayList();
            Typeface arabicSevenFont = ResourcesCompat.getFont(context,R.font.hacen_algeria_bd);
            for (int z = 0; z < mContent.tags.size(); z++) {
                arrayList.add(mContent.tags.get(z).name);
            }
            mTagGroup.setTags(arrayList);
        }

        mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                // The first tag whose name equals the clicked text wins, so duplicate names all
                // open the first one's id. If no name matches, the index stays 0. Note that
                // mContent.tags is read at click time.
                int tagIndex = 0;
                for (int z = 0; z < mContent.tags.size(); z++) {
                    if (mContent.tags.get(z).name.equals(tag)){
                        tagIndex = z;
                        break;
                    }
                }
                Intent intent = new Intent(context, TagDetailActivity.class);
                intent.putExtra("id", mContent.tags.get(tagIndex).id);
                intent.putExtra("name", tag);
                context.startActivity(intent);
            }
        });

        ((TextView)contentView.findViewById(R.id.detail_related_article_label)).setText("مقالات ذات صلة");
    }

    /**
     * Redraws the data-driven parts: header image, HTML body and related list. It is called for
     * the cached copy and again for the network copy. JSONExceptions from required paragraph
     * fields propagate to the caller and skip everything after the failing block.
     */
    private void loadExtraData() throws JSONException {
        if (!mContent.scaleFeaturedImage.equals("")) {
            // Picasso loads asynchronously. The header is resized only after the image arrives,
            // and a failed load leaves the header as laid out.
            Picasso.get().load(mContent.scaleFeaturedImage).into(img_featured, new Callback() {
                @Override
                public void onSuccess() {
                    // The casts assume the zoom image sits in a FrameLayout. lp.height is the
                    // declared layout height, which can be a MATCH_PARENT or WRAP_CONTENT constant
                    // rather than pixels.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img_featured.getLayoutParams();

                    //log image width and height
                    Log.e("test: ", lp.width + ": " + lp.height);

                    // The header takes the full screen width captured in onCreateView, combined
                    // with that height.
                    LinearLayout.LayoutParams headLayoutParams = new LinearLayout.LayoutParams(mScreenWidth, lp.height);
                    scrollView.setHeaderLayoutParams(headLayoutParams);
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }

        WebSettings settings = web_paragraph.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Setting a WebViewClient makes link taps load inside this WebView instead of leaving the
        // app.
        web_paragraph.setWebChromeClient(new WebChromeClient() {
        });
        web_paragraph.setWebViewClient(new WebViewClient() {

        });

        // An article without paragraphs returns here, before the related list, so related items
        // from an earlier render stay as they were.
        if (mContent.paragraphs == null)
            return;

        str_greatHtmlString = "";

        // Each block's "type" is required. Unknown types are skipped silently, and the markup of
        // each known type is appended in order.
        for (int i = 0; i < mContent.paragraphs.length(); i++) {
            JSONObject jo = (JSONObject) mContent.paragraphs.get(i);
            String type = jo.getString("type");
            if (type.equals("image")) {
                String url = jo.has("url") ? jo.getString("url") : "";
                // "%%" escapes the percent sign in String.format, so the style comes out as
                // width:100%.
                String html_img = String.format("<br> <img alt=\"Wait\"  src=\"%s\" style=\"width:100%%;\">", url);
                str_greatHtmlString= str_greatHtmlString + " <br> " + html_img;
            }else if (type.equals("video")){
                String strUrl = jo.getString("url");
                // The player options are appended after a "?". For a URL ending in /embed/abc the
                // src becomes /embed/abc?autoplay=1&controls=0&..., and a missing "url" throws.
                String html_video = String.format("<br> <br> <iframe id=\"ytplayer\" type=\"text/html\" width=\"100%% \" height=\"320px\"   src=\"%s?autoplay=1&controls=0&playsinline=1&modestbranding=1&rel=0&showinfo=0&autohide=1&html5=1\" webkit-playsinline frameborder=\"0\"></iframe>", strUrl);

                str_greatHtmlString = str_greatHtmlString + "<br>" + html_video;
            }else if (type.equals("text")){
                if (jo.has("text")) {
                    String html_text = jo.getString("text");
                    if (!html_text.equals("\n")) {
                        // keep only what lies between <body> and </body>
                        String htmlContentlist[] = html_text.split("<body>");
                        String htmlContentlist_0 = "";
                        if (htmlContentlist.length > 1)
                            htmlContentlist_0 = htmlContentlist[1];

                        String descr[] = htmlContentlist_0.split("</body>");
                        String htmlContent = descr[0];

                        str_greatHtmlString = str_greatHtmlString + htmlContent;
                    }
                }
            }else if (type.equals("iframly")){
                // A missing "data" object gives an empty one, so every field falls back to "". The
                // link falls back to the block's own "url" through optString, which also yields ""
                // when absent.
                JSONObject jo_data = new JSONObject();
                if (jo.has("data"))
                    jo_data = jo.getJSONObject("data");
                String strImage = jo_data.has("image") ? jo_data.getString("image") : "";
                String strTitle = jo_data.has("title") ? jo_data.getString("title") : "";
                String strDescription = jo_data.has("description") ? jo_data.getString("description") : "";
                String strUrl = jo_data.has("url") ? jo_data.getString("url") : jo.optString("url");
                String html_link = String.format("<br> <a href=\"%s\"><div style=\"border:1px solid #000000;margin:0 20px;\"> <div> <img style=\"width:100%%\" src=\"%s\"> </div> <div style=\"padding:6px;\"> <a style=\"font-size: 20px;font-family: 'Source Sans Pro',sans-serif;font-weight: 900;color: #3b3b3b;text-decoration: none;\">%s</a> <p><a style=\"color: #3b3b3b;text-decoration: none; font-size:20px;\">%s</a></p> </div></div></a>", strUrl, strImage, strTitle, strDescription);
                str_greatHtmlString = str_greatHtmlString + html_link;

            }else if (type.equals("twitter")){
                // Adds the tweet blockquote together with the widget script, which the WebView can
                // run because JavaScript is enabled.
                String html_Twitter = "<br>" + "<div> " +
                        "<script src=\"https://platform.twitter.com/widgets.js\"></script> " +
                        "  <blockquote class=\"twitter-tweet\">"+
                        " <a href=\"" + jo.getString("url") + "\"></a>"+
                        " </blockquote> </div>";
                str_greatHtmlString = str_greatHtmlString + "   " + html_Twitter;
            }else if (type.equals("facebook")){
                // For facebook and quote blocks the "url" value is inserted as raw HTML, and its
                // absence throws.
                String innerHtml = jo.getString("url");
                str_greatHtmlString = str_greatHtmlString + "<br>" + innerHtml;
            }else if (type.equals("quote")){
                String innerHtml = jo.getString("url");
                str_greatHtmlString = str_greatHtmlString + "<br>" + innerHtml;
            }else if (type.equals("instagram")){
                String inside_url = jo.has("url") ? jo.getString("url") : "";
                // The share-link suffix is removed before "/embed" is added. A URL ending in
                // p/ABC?utm_source=ig_web_copy_link becomes p/ABC/embed.
                inside_url = inside_url.replace("?utm_source=ig_web_copy_link","");

                inside_url += "/embed";

                String src = "<iframe width=100% height=\"auto\" src=\"" + inside_url + "\" frameborder=\"1\"></iframe>";
                str_greatHtmlString = str_greatHtmlString  + "<br>" + src;
            }
        }

        // Nothing is loaded when no block produced HTML. The WebView then keeps any page loaded
        // earlier.
        if (!str_greatHtmlString.equals("")) {
            if (!isloaded) {
                isloaded = true;
                web_paragraph.loadDataWithBaseURL("file:///android_asset/", htmlString(), "text/html", "UTF-8", null);
            }
        }

        // related container

        LinearLayout ll_relatedArticleGroup = (LinearLayout) contentView.findViewById(R.id.related_article_group_container);

        // Clearing first keeps the second render, network after cache, from duplicating the
        // related items.
        if (ll_relatedArticleGroup.getChildCount() != 0) {
            ll_relatedArticleGroup.removeAllViewsInLayout();
        }

        // mContent.relatedArticleCells must be non-null here; only the per-item work inside the
        // try is guarded.
        for (int i = 0; i < mContent.relatedArticleCells.size(); i++) {
            // A failure before addView drops only that item, and the remaining related articles
            // are still shown.
            try {
                View view_tmp = getLayoutInflater().inflate(R.layout.detail_related_article_item, null);
                ((TextView) view_tmp.findViewById(R.id.related_article_cell_title)).setText(mContent.relatedArticleCells.get(i).title);
                ImageView img_view = view_tmp.findViewById(R.id.related_article_cell_img);
                Glide.with(this).load(mContent.relatedArticleCells.get(i).image).into(img_view);
                TextView tv_tag = ((TextView) view_tmp.findViewById(R.id.related_article_cell_tag));
                // Only the first tag is shown, and an empty tag list gives empty text.
                if (mContent.relatedArticleCells.get(i).tags.size() > 0)
                    tv_tag.setText(mContent.relatedArticleCells.get(i).tags.get(0));
                else
                    tv_tag.setText("");
                ll_relatedArticleGroup.addView(view_tmp);

                // The index is bound now, but the listener looks the cell up in the current
                // mContent when tapped.
                setOnClickListener(i, view_tmp);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the assembled body in a full document that links the two asset stylesheets, so every
     * render uses the same head.
     */
    private String htmlString() {
        String htmlString = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<style ='text-align: right;'></style>" +
                "<link href=\"file:///android_asset/changa.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
                "<link href=\"file:///android_asset/font.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
                "<meta http-equiv=\"Content-Security-Policy\" content=\"policy-definition\">" +
                "</head>" +
                "<body>" +
                str_greatHtmlString +
                "</body>" +
                "</html>";
        return htmlString;
    }

    /**
     * position is captured per item. The click reads id and title from
     * mContent.relatedArticleCells at that moment, so the list must still hold that index.
     */
    private void setOnClickListener(int position, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("test", "" + position);
                Intent intent = new Intent(context, RelatedArticleDetailActivity.class);
                intent.putExtra("id", mContent.relatedArticleCells.get(position).id);
                intent.putExtra("title", mContent.relatedArticleCells.get(position).title);
                startActivity(intent);
            }
        });
    }

    /**
     * The filter accepts every request, so this cancels all pending work in this fragment's queue,
     * including a followed redirect. It does nothing before the first fetch.
     */
    public void stopFetching() {
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }
}
