/*
 * Shows one tab of a home pager: an article list for one menu entry, or a static layout for the
 * last entry. Each load first shows the rows cached in SQLite for this tab, then fetches from the
 * API with Volley. Tab 0 fetches the current issue before the landing blocks, and the other tabs
 * fetch category pages by menu id. Responses are parsed on the main thread into ArticleCell rows.
 * A first page replaces the list and rewrites the cache, and a later page, asked for when the list
 * is scrolled to its end, is appended without repeated ids. The scroll, refresh and network
 * callbacks share isRunning, currentPageIndex and currnet_filterType.
 */
package com.uk.alarab.components;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.GenericRequestBuilder;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.uk.alarab.MainActivity;
import com.uk.alarab.R;
import com.uk.alarab.adapters.ArticleListAdapter;
import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.IssueCell;
import com.uk.alarab.model.MenuCell;
import com.uk.alarab.model.RelatedArticleCell;
import com.uk.alarab.model.TagCell;
import com.uk.alarab.utils.Api;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its setup lives in fields filled by newInstance, not in the arguments Bundle, and onCreate
 * retains the instance, so these fields and the loaded list carry over when the activity is
 * re-created. Everything is reached through context cast to MainActivity, whose menuList, database
 * helper and splash methods are used throughout.
 */
public class HomePagerItem extends Fragment {
    /**
     * Menu entry for this tab, taken from MainActivity.menuList at the tab's index. Its title
     * fills the header and its id is the category sent in article requests.
     */
    private MenuCell mContent;
    private Context context;
    private ArticleListAdapter mAdapter;
    /**
     * Rows last read from the cache or parsed from a response. It is replaced by a new list on
     * every cache read and every parse, so a reference kept elsewhere goes stale. After a later
     * page it holds only that page's new rows.
     */
    private List<ArticleCell> articleCellList;
    /**
     * True while a load is under way. It is set by refresh and getApiArticleData and cleared at
     * the end of setArticleContentItems and on the error paths. While it is set, the paging and
     * pull-to-refresh listeners start nothing.
     */
    private boolean isRunning;
    /**
     * Position of this tab in MainActivity.menuList. It picks the layout and filter type in
     * onCreateView and names the cache table. It also marks tab 0 (issue plus landing blocks), tab
     * 1 (ends the splash) and the last tab (static layout).
     */
    private int currentViewPagerItemIndex;
    /**
     * Zero-based page of the current category listing. refresh resets it to 0, each finished parse
     * adds 1, and getApiArticleData turns it into an offset of currentPageIndex*20. Only page 0
     * replaces the list and is written to the cache.
     */
    private int currentPageIndex;
    private ListView articleListView;
    private SwipeRefreshLayout swiperefresh;
    /**
     * One of "main", "cartoonist", "opinion" or "general", stored by refresh's posted task. The
     * scroll listener reuses it for paging and pull-to-refresh reuses it for reloading.
     */
    private String currnet_filterType;
    /**
     * Current issue read by getIssueItems. The "main" parse copies its id and title into the issue
     * row, and getIssueItems sets it before calling getApiArticleData, which leads to that parse.
     */
    private IssueCell issueCell;
    /**
     * Volley queue for this tab, created on first use by getIssueItems or getApiArticleData and
     * passed to Api.release in onDestroy.
     */
    private RequestQueue apiData_requestQueue;
    /**
     * Last article request built by getApiArticleData. Issue requests and redirect follow-ups are
     * local variables that shadow this field.
     */
    private StringRequest stringRequest;
    private View contentView;
    private ViewGroup rootview;
    private int mScreenWidth;
    private int mScreenHeight;
    private PullToZoomScrollViewEx scrollView;
    private ImageView img_featured;
    public WebView web_paragraph;
    private String str_greatHtmlString = "";
    private View containerView;
    GenericRequestBuilder<Uri, InputStream, BitmapFactory.Options, BitmapFactory.Options >
            SIZE_REQUEST;
    /**
     * Builds the tab for menu position ViewPagerItemIndex. context must be the MainActivity, since
     * it is cast here and in later callbacks. An index outside menuList throws
     * IndexOutOfBoundsException from get.
     */
    public static HomePagerItem newInstance(int ViewPagerItemIndex, Context context) {
        HomePagerItem f = new HomePagerItem();
        f.mContent = ((MainActivity)context).menuList.get(ViewPagerItemIndex);
        f.context = context;
        f.currentViewPagerItemIndex = ViewPagerItemIndex;
        f.articleCellList = new ArrayList<ArticleCell>();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity re-creation, so the fields set in newInstance, which
        // are stored nowhere else, stay filled.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The last menu entry gets the static about_us layout and returns before any list,
        // listener or load is set up. Example: with 8 menu entries, index 7 takes this branch.
        // Because this test comes first, it wins even when that index is also 5 or 6.
        if(this.currentViewPagerItemIndex == ((MainActivity)context).menuList.size() - 1 ){
            containerView = (ViewGroup) inflater.inflate(
                    R.layout.about_us, container, false);
            return containerView;
        }

        containerView = (ViewGroup) inflater.inflate(
                R.layout.home_viewpager_item, container, false);

        final TextView category_name = (TextView) containerView.findViewById(R.id.category_name);
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) category_name.getLayoutParams();

        articleListView = (ListView) containerView.findViewById(R.id.articleList);
        swiperefresh = (SwipeRefreshLayout) containerView.findViewById(R.id.swiperefresh);

        if(this.currentViewPagerItemIndex == 0){
            // Tab 0 hides the header by giving it zero height and no text. It loads with "main",
            // which goes through the issue request first.
            params.height = 0;
            category_name.setLayoutParams(params);
            category_name.setText("");
            refresh("main");
        }else if(this.currentViewPagerItemIndex == 5){
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            category_name.setLayoutParams(params);
            category_name.setText(mContent.title);
            refresh("cartoonist");
        }else if(this.currentViewPagerItemIndex == 3 || this.currentViewPagerItemIndex == 6){
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            category_name.setLayoutParams(params);
            category_name.setText(mContent.title);
            refresh("opinion");
        }else{
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            category_name.setLayoutParams(params);
            category_name.setText(mContent.title);
            refresh("general");
        }

        // Paging: when a scroll comes to rest at the end of the list, the next page of the current
        // category is requested.
        articleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Paging is tried only with an active Wi-Fi or mobile connection. Other network
                // types, or no network, do nothing.
                if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    // canScrollList(2) asks about scrolling downward, so the test passes only at
                    // the bottom once scrolling is idle. The landing tab never pages, the about
                    // tab is excluded, and isRunning blocks a second request while one is active.
                    if (!view.canScrollList(2) && scrollState == SCROLL_STATE_IDLE && !isRunning && !currnet_filterType.equals("main") && currentViewPagerItemIndex != ((MainActivity)context).menuList.size()-1) {
                        Log.e("only", "this is working");
                        getApiArticleData(currnet_filterType, mContent.id, 30);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top edge of the first laid-out child in pixels, or 0 when nothing is laid out.
                // Swipe-to-refresh is enabled only while it is at least 0, that is while the first
                // visible row is not cut off at the top. At -12 the gesture scrolls the list
                // instead of refreshing.
                int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ?

                        0 : articleListView.getChildAt(0).getTop();

                swiperefresh.setEnabled((topRowVerticalPosition >= 0));
            }
        });

        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                            if (isRunning){
                                swiperefresh.setRefreshing(false);
                                return;
                            }
                            refresh(currnet_filterType);
                        }else{
                            swiperefresh.setRefreshing(false);
                        }
                    }
                }
        );
        return containerView;
    }

    @Override
    public void onDestroy(){
        // Api.release receives the queue, which is still null if this tab never sent a request, as
        // with the about tab.
        Api.release(apiData_requestQueue);
        super.onDestroy();
    }

    private class ViewHolder {
        public View main_container_view;
    }

    /**
     * Starts a full reload for filterType. The work is posted to the main looper with no delay, so
     * when called from onCreateView it runs after the view has been returned and the list views
     * were found.
     */
    private void refresh(final String filterType){
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cached rows go on screen first, so the tab shows something while the network
                // request is pending or if it fails.
                displayFromDataBase();
                // Resetting the page index here makes the coming response replace the list and
                // rewrite the cache, instead of appending.
                currentPageIndex = 0;
                currnet_filterType = filterType;
                isRunning = true;
                // For the last tab only the spinner and flag are cleared here; the fetch below
                // still runs.
                if(currentViewPagerItemIndex == ((MainActivity)context).menuList.size()-1) {
                    swiperefresh.setRefreshing(false);
                    isRunning = false;
                }
                // Tab 0 needs the issue first, since the "main" parse builds its issue row from
                // issueCell. getIssueItems then calls getApiArticleData itself.
                if(currentViewPagerItemIndex == 0){
                    getIssueItems(filterType);
                }else{
                    getApiArticleData(currnet_filterType, mContent.id, 30);
                }
            }}, 0);
    }

    /**
     * Rebuilds articleCellList from this tab's cache table, one ArticleCell per cursor row, and
     * shows it through displayPage only when at least one row came back. An empty cache leaves the
     * list view as it was, although articleCellList is now empty.
     */
    private void displayFromDataBase(){
        Cursor res = ((MainActivity)context).mySQLiteDBHelper.getAllArticles(currentViewPagerItemIndex);
        articleCellList = new ArrayList<>();
        if(res.moveToFirst()){
            do {
                ArticleCell articleCell = new ArticleCell();
                // Columns are looked up by name on each row, so their order in the table does not
                // matter here.
                articleCell.id = res.getString(res.getColumnIndex("id"));
                articleCell.title = res.getString(res.getColumnIndex("title"));
                articleCell.type = res.getString(res.getColumnIndex("type"));
                articleCell.base_url = res.getString(res.getColumnIndex("base_url"));
                articleCell.created = res.getString(res.getColumnIndex("created"));
                articleCell.updated = res.getString(res.getColumnIndex("updated"));
                articleCell.show_date = res.getString(res.getColumnIndex("show_date"));
                articleCell.titleTrim = res.getString(res.getColumnIndex("titleTrim"));
                articleCell.subTitle = res.getString(res.getColumnIndex("subTitle"));
                articleCell.summary = res.getString(res.getColumnIndex("summary"));
                articleCell.featuredImage = res.getString(res.getColumnIndex("featuredImage"));
                articleCell.scaleFeaturedImage = res.getString(res.getColumnIndex("scaleFeaturedImage"));
                articleCell.focusedImage = res.getString(res.getColumnIndex("focusedImage"));
                articleCell.imageSquare = res.getString(res.getColumnIndex("imageSquare"));
                articleCell.thumbnail = res.getString(res.getColumnIndex("thumbnail"));

                // Categories are kept as one ";"-separated string: "12; 7" gives the entries "12"
                // and "7" after trimming. A null or empty value adds none.
                String categories_string = res.getString(res.getColumnIndex("categories"));
                if(categories_string != null && !categories_string.equals("")){
                    String[] category_array = categories_string.split(";");
                    if(category_array.length > 0){
                        for (int i = 0; i < category_array.length; i++){
                            articleCell.categories.add(category_array[i].trim());
                        }
                    }
                }

                String tags_string = res.getString(res.getColumnIndex("tags"));
                JSONArray jsonArrayTags = null;
                try {
                    // Tags are kept as a JSON array of objects with "id" and "name". If parsing
                    // fails midway, the tags read before the failure stay on the row and the rest
                    // of the row is still read.
                    jsonArrayTags = new JSONArray(tags_string);
                    for (int i = 0 ; i < jsonArrayTags.length(); i++){
                        JSONObject object = jsonArrayTags.getJSONObject(i);
                        TagCell tag = new TagCell();
                        tag.id = object.getString("id");
                        tag.name = object.getString("name");
                        articleCell.tags.add(tag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                articleCell.writerId = res.getString(res.getColumnIndex("writerId"));
                articleCell.writer = res.getString(res.getColumnIndex("writer"));
                articleCell.writerBio = res.getString(res.getColumnIndex("writerBio"));
                articleCell.writerPicture = res.getString(res.getColumnIndex("writerPicture"));

                String jsonArrayParagraphs_string = res.getString(res.getColumnIndex("paragraphs"));
                try {
                    // An unreadable paragraphs value is logged and leaves the field unassigned
                    // here; the row is still added.
                    articleCell.paragraphs = new JSONArray(jsonArrayParagraphs_string);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                articleCell.articleUrl = res.getString(res.getColumnIndex("articleUrl"));

                String jsonArrayRelatedArticleCell = res.getString(res.getColumnIndex("relatedArticleCells"));
                JSONArray jsonArray_related = null;
                try {
                    jsonArray_related = new JSONArray(jsonArrayRelatedArticleCell);
                    for (int i = 0; i < jsonArray_related.length(); i++){
                        JSONObject object = jsonArray_related.getJSONObject(i);
                        RelatedArticleCell relatedArticleCell = new RelatedArticleCell();
                        relatedArticleCell.id = object.getString("id");
                        relatedArticleCell.title = object.getString("title");
                        relatedArticleCell.image = object.getString("image");
                        // In the cached form, a related entry's "categories" is read as one string
                        // and added as a single entry, whereas the network parse adds one id per
                        // category object.
                        if(object.has("categories")) {
                            relatedArticleCell.categories.add(object.getString("categories"));
                        }
                        articleCell.relatedArticleCells.add(relatedArticleCell);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                articleCell.count = res.getInt(res.getColumnIndex("count"));
                articleCellList.add(articleCell);
            }while(res.moveToNext());
        }
        // The cursor is closed before display, including when no rows were found.
        res.close();
        if(articleCellList != null && articleCellList.size()!=0) {
            displayPage();
        }
    }

    /**
     * Puts articleCellList on screen. The first call creates the adapter from the list; later
     * calls refill the adapter's own mList with the list's rows and notify it. View changes go
     * through runOnUiThread, which runs at once on the main thread, where the callers here already
     * are.
     */
    private void displayPage(){
        if(articleCellList != null && articleCellList.size()!=0) {
            if(mAdapter == null) {
                mAdapter = new ArticleListAdapter(context, articleCellList);
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        articleListView.setAdapter(mAdapter);
                    }
                });
            }else{
                // A null mList is replaced by an empty list, and otherwise it is cleared, before
                // the rows are added, so the adapter ends up holding this list's rows.
                if(mAdapter.mList == null){
                    mAdapter.mList = new ArrayList<>();
                }else {
                    mAdapter.mList.clear();
                }
                mAdapter.mList.addAll(articleCellList);
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is set again if the list view has none or holds an adapter
                        // of another class, then notified so the rows redraw.
                        if(articleListView.getAdapter() == null || articleListView.getAdapter().getClass() != ArticleListAdapter.class) {
                            articleListView.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Once tab 1 has rows to show during the splash, the activity's disappear is called;
            // no other tab calls it here.
            if(currentViewPagerItemIndex == 1 && ((MainActivity)context).isSplashing) {
                ((MainActivity)context).disappear();
            }
        }
    }

    /**
     * Fetches the current issue, the first entry of the response's "data" array, into issueCell,
     * then chains to getApiArticleData with the same filterType. Each failure path stops the
     * activity's loading image unless the splash is showing, clears isRunning and stops the
     * spinner. The exception is a failed redirect, which finishes the activity.
     */
    private void getIssueItems(final String filterType){
        // Cleared first, so a parse that fails leaves no issue from an earlier load.
        issueCell = null;
        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    JSONArray dataResponseJsonArray = new JSONArray();
                    dataResponseJsonArray = (JSONArray) jsonObject.get("data");
                    // Only the first entry of "data" is used. An empty array throws JSONException,
                    // and the chain stops here, ending the load.
                    jsonObject = (JSONObject) dataResponseJsonArray.get(0);
                    // Only title, id, image and url are taken. A missing one throws and ends the
                    // chain in the catch below.
                    issueCell = new IssueCell();
                    issueCell.title = jsonObject.getString("title");
                    issueCell.id = jsonObject.getString("id");
                    issueCell.image = jsonObject.getString("image");
                    issueCell.url = jsonObject.getString("url");
                    getApiArticleData(filterType, mContent.id, 30);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(!((MainActivity)context).isSplashing) {
                        ((MainActivity) context).stopImage();
                    }
                    isRunning = false;
                    swiperefresh.setRefreshing(false);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without an HTTP response there is no status to check, so a toast is shown and
                // the load ends.
                if(error.networkResponse == null){
                    Toast.makeText(context, "Network Error", Toast.LENGTH_LONG).show();
                    if(!((MainActivity)context).isSplashing) {
                        ((MainActivity) context).stopImage();
                    }
                    isRunning = false;
                    swiperefresh.setRefreshing(false);
                    return;
                }
                int statusCode = error.networkResponse.statusCode;
                // follow the redirect manually
                if(301 == statusCode || statusCode == 302 || statusCode == 303){
                    // The follow-up request uses the same listener, so a redirected reply is
                    // handled like a direct one. It is not held in stringRequest.
                    String location = error.networkResponse.headers.get("Location");
                    // If the redirected request fails too, the activity is finished; no toast or
                    // cleanup runs.
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, location, listener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ((MainActivity)context).finish();
                        }
                    });

                    // Timeout of 70000 ms per attempt. retry rethrows the error, so Volley makes
                    // no second attempt and the error goes straight to the listener.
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
                    apiData_requestQueue.add(stringRequest);
                }else{
                    Toast.makeText(context, "Network Error", Toast.LENGTH_LONG).show();
                    if(!((MainActivity)context).isSplashing) {
                        ((MainActivity) context).stopImage();
                    }
                    isRunning = false;
                    swiperefresh.setRefreshing(false);
                }
            }
        };

        // GET to the issue endpoint, with the token as the key query parameter. getParams returns
        // an empty map, which a GET request does not send. The headers ask for JSON and send the
        // token again as X-CSRF-Token.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Api.baseUrl + Api.apiIssue + "/1/0?_format=json&key=" + Api.Token, listener, errorListener)
        {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("Accept","application/json");
                params.put("X-CSRF-Token", Api.Token);
                return params;
            }
        };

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

        // The issue request can be the first request of the tab, so the queue is created here if
        // needed.
        if (apiData_requestQueue == null) apiData_requestQueue = Volley.newRequestQueue(context);
        apiData_requestQueue.add(stringRequest);
    }

    /**
     * Requests one page of rows for filterType and hands the "data" array to
     * setArticleContentItems. The "main" filter uses the landing endpoint; every other filter
     * sends count and category cat_id with the current page's offset. isRunning is set before
     * anything else, so the paging and refresh listeners hold off until the parse or an error path
     * clears it.
     */
    private void getApiArticleData(final String filterType, final String cat_id, int count){
        isRunning = true;
        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // The loading image rotates only when a network is present and the splash is not showing.
        // The response path and most error paths stop it again under the same splash test.
        if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            if(!((MainActivity)context).isSplashing) {
                ((MainActivity) context).rotateImage();
            }
        }

        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                JSONArray dataResponseJsonArray;
                try {
                    jsonObject = new JSONObject(response);
                    dataResponseJsonArray = new JSONArray();
                    dataResponseJsonArray = (JSONArray) jsonObject.get("data");
                    // The image stops before parsing. A response without "data" throws
                    // JSONException, and the catch resets the flag and spinner and leaves the list
                    // as it was.
                    if(!((MainActivity)context).isSplashing) {
                        ((MainActivity)context).stopImage();
                    }
                    setArticleContentItems(filterType, dataResponseJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(!((MainActivity)context).isSplashing) {
                        ((MainActivity) context).stopImage();
                    }
                    isRunning = false;
                    swiperefresh.setRefreshing(false);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no HTTP reply, this tab's cached rows are shown again without a toast, so
                // going offline leaves the last stored page visible. A later page that fails keeps
                // the rows already shown, and the page index, for the next try.
                if(error.networkResponse == null){
                    if (currentPageIndex == 0) displayFromDataBase();
                    isRunning = false;
                    swiperefresh.setRefreshing(false);
                    return;
                }

                int statusCode = error.networkResponse.statusCode;
                // follow the redirect manually
                if(301 == statusCode || statusCode == 302 || statusCode == 303){
                    String location = error.networkResponse.headers.get("Location");
                    // A failed redirect follow-up stops the image and shows a toast. On page 0 it
                    // also shows the cache again, so a first load still ends with the stored rows
                    // on screen.
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, location, listener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(!((MainActivity)context).isSplashing) {
                                ((MainActivity)context).stopImage();
                            }
                            Toast.makeText(context, "Network error", Toast.LENGTH_LONG).show();
                            if (currentPageIndex == 0) displayFromDataBase();
                            isRunning = false;
                            swiperefresh.setRefreshing(false);
                        }
                    });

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
                    apiData_requestQueue.add(stringRequest);
                }else{
                    // Any other HTTP status shows a toast. Page 0 falls back to the cache, and
                    // later pages keep the rows already shown.
                    Toast.makeText(context, "Network Error", Toast.LENGTH_LONG).show();
                    if(!((MainActivity)context).isSplashing) {
                        ((MainActivity)context).stopImage();
                    }
                    if (currentPageIndex == 0) displayFromDataBase();
                    isRunning = false;
                    swiperefresh.setRefreshing(false);
                }
            }
        };

        String url;
        if(filterType.equals("main")){
            url = Api.baseUrl + Api.apiLanding + Api.Token;
        }else{
            // The path carries count and an offset of currentPageIndex*20. With count 30, page 1
            // sends 30 and 20, and page 2 sends 30 and 40. Any rows repeated between pages are
            // dropped by the id check in setArticleContentItems.
            url = Api.baseUrl + Api.apiMenuClick + cat_id + "/" + count + "/" + (currentPageIndex*20)  + Api.apimenuClickprofix + Api.Token;
        }
        // The request is stored in the field, replacing the previous one.
        stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener)
        {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("Accept","application/json");
                params.put("X-CSRF-Token", Api.Token);
                return params;
            }
        };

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

        // One queue serves every request of this tab. onDestroy cancels its requests and stops it.
        if (apiData_requestQueue == null) apiData_requestQueue = Volley.newRequestQueue(context);
        apiData_requestQueue.add(stringRequest);
    }

    /**
     * Parses the "data" array into ArticleCell rows on the main thread after a 50 ms delay,
     * choosing the row layout by filterType. Page 0 replaces the list and rewrites the cache;
     * later pages append new rows to the adapter. Afterwards it stops the spinner, advances
     * currentPageIndex and clears isRunning.
     */
    private void setArticleContentItems(final String filterType, final JSONArray dataResponseJsonArray){
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Landing data is a list of blocks. Each block becomes one row per entry in its
                // "block_data", with the block's "type" as the row type, and a "footer" row is
                // added at the end.
                if(filterType.equals("main")){
                    if(dataResponseJsonArray!=null){
                        articleCellList = new ArrayList<>();
                        for (int i = 0; i < dataResponseJsonArray.length(); i++) {
                            try {
                                JSONObject itemObject = dataResponseJsonArray.getJSONObject(i);
                                String type = itemObject.getString("type");
                                JSONArray categoriesJsonArray = null;
                                // block_data is read before the type test, so a block without it,
                                // an issue block included, throws and is skipped.
                                JSONArray blockArray = itemObject.getJSONArray("block_data");

                                // An issue block becomes a single row carrying only the id and
                                // title of issueCell, which getIssueItems read just before.
                                if(type.equals("issue")){
                                    ArticleCell cell = new ArticleCell();
                                    cell.type = type;
                                    cell.id = issueCell.id;
                                    cell.title = issueCell.title;
                                    articleCellList.add(cell);
                                    continue;
                                }

                                for (int j = 0; j < blockArray.length(); j++){
                                    JSONObject object = (JSONObject) blockArray.get(j);
                                    categoriesJsonArray = object.getJSONArray("categories");
                                    ArticleCell cell = new ArticleCell();
                                    for (int k = 0; k < categoriesJsonArray.length(); k++){
                                        JSONObject newsCategories = (JSONObject) categoriesJsonArray.get(k);
                                        String catId = newsCategories.getString("id");
                                        cell.categories.add(catId);
                                    }
                                    cell.type = type;
                                    cell.id = object.getString("id");
                                    cell.created = object.getString("created");
                                    cell.updated = object.getString("updated");
                                    cell.show_date = object.getString("show_date");
                                    cell.base_url = object.getString("base_url");
                                    cell.title = object.getString("title");
                                    cell.titleTrim = object.getString("titleTrim");
                                    cell.subTitle = object.getString("subTitle");
                                    cell.summary = object.getString("summary");
                                    cell.featuredImage = object.getString("featuredImage");
                                    cell.scaleFeaturedImage = object.getString("scaleFeaturedImage");
                                    cell.focusedImage = object.getString("focusedImage");
                                    cell.imageSquare = object.getString("imageSquare");
                                    cell.thumbnail = object.getString("thumbnail");
                                    JSONArray tagObject = object.getJSONArray("tags");
                                    for (int k = 0; k < tagObject.length(); k++){
                                        JSONObject newstags = (JSONObject) tagObject.get(k);
                                        TagCell tag = new TagCell();
                                        tag.name = newstags.getString("name");
                                        tag.id = newstags.getString("id");
                                        cell.tags.add(tag);
                                    }
                                    cell.writerId = object.getString("writerId");
                                    cell.writer = object.getString("writer");
                                    cell.writerBio = object.getString("writerBio");
                                    cell.writerPicture = object.getString("writerPicture");
                                    if(object.has("paragraphs")) {
                                        cell.paragraphs = object.getJSONArray("paragraphs");
                                    }
                                    cell.articleUrl = object.getString("articleUrl");
                                    // relatedArticleCells gets a fresh list, which is filled from
                                    // "related" when present. Each related entry keeps its tag
                                    // names and category ids as strings.
                                    cell.relatedArticleCells = new ArrayList<>();
                                    if(object.has("related")){
                                        JSONArray relatedArray = object.getJSONArray("related");
                                        for (int k = 0; k < relatedArray.length(); k++){
                                            JSONObject relatedObject = (JSONObject) relatedArray.get(k);
                                            RelatedArticleCell relatedCell = new RelatedArticleCell();
                                            relatedCell.id = relatedObject.getString("id");
                                            relatedCell.title = relatedObject.getString("title");
                                            relatedCell.image = relatedObject.getString("image");
                                            relatedCell.tags = new ArrayList<>();
                                            JSONArray relatedTags = relatedObject.getJSONArray("tags");
                                            for (int m = 0; m < relatedTags.length(); m++){
                                                JSONObject relatedTag = (JSONObject) relatedTags.get(m);
                                                relatedCell.tags.add(relatedTag.getString("name"));
                                            }


                                            relatedCell.categories = new ArrayList<>();
                                            JSONArray relatedCategories = relatedObject.getJSONArray("categories");
                                            for (int m = 0; m < relatedCategories.length(); m++){
                                                JSONObject relatedCategory = (JSONObject) relatedCategories.get(m);
                                                relatedCell.categories.add(relatedCategory.getString("id"));
                                            }

                                            cell.relatedArticleCells.add(relatedCell);
                                        }
                                    }

                                    // Only "news" rows get a count, parsed from the entry's
                                    // "count" string.
                                    if(type.equals("news")) {
                                        cell.count = Integer.parseInt(object.getString("count"));
                                    }
                                    articleCellList.add(cell);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The footer is added after all blocks, as the last row, and is stored in the
                    // cache with them.
                    ArticleCell cell = new ArticleCell();
                    cell.type = "footer";
                    articleCellList.add(cell);
                }else if(filterType.equals("opinion")) {
                    if (dataResponseJsonArray != null) {
                        articleCellList = new ArrayList<>();
                        List<ArticleCell> temp = new ArrayList<>();
                        for (int i = 0; i < dataResponseJsonArray.length(); i++) {
                            ArticleCell cell = new ArticleCell();
                            cell.type = "opinion";
                            try {
                                JSONObject jsonObject = dataResponseJsonArray.getJSONObject(i);
                                JSONArray category = jsonObject.getJSONArray("categories");
                                for (int k = 0; k < category.length(); k++) {
                                    JSONObject object = (JSONObject) category.get(k);
                                    String catId = object.getString("id");
                                    cell.categories.add(catId);
                                }
                                cell.id = jsonObject.getString("id");
                                cell.created = jsonObject.getString("created");
                                cell.updated = jsonObject.getString("updated");
                                cell.show_date = jsonObject.getString("show_date");
                                cell.base_url = jsonObject.getString("base_url");
                                cell.title = jsonObject.getString("title");
                                cell.titleTrim = jsonObject.getString("titleTrim");
                                cell.subTitle = jsonObject.getString("subTitle");
                                cell.summary = jsonObject.getString("summary");
                                cell.featuredImage = jsonObject.getString("featuredImage");
                                cell.scaleFeaturedImage = jsonObject.getString("scaleFeaturedImage");
                                cell.focusedImage = jsonObject.getString("focusedImage");
                                cell.imageSquare = jsonObject.getString("imageSquare");
                                cell.thumbnail = jsonObject.getString("thumbnail");

                                JSONArray tagObject = jsonObject.getJSONArray("tags");
                                for (int j = 0; j < tagObject.length(); j++) {
                                    JSONObject newstags = (JSONObject) tagObject.get(j);
                                    TagCell tag = new TagCell();
                                    tag.id = newstags.getString("id");
                                    tag.name = newstags.getString("name");
                                    cell.tags.add(tag);
                                }

                                cell.writerId = jsonObject.getString("writerId");
                                cell.writer = jsonObject.getString("writer");
                                cell.writerBio = jsonObject.getString("writerBio");
                                cell.writerPicture = jsonObject.getString("writerPicture");

                                if (jsonObject.has("paragraphs")) {
                                    cell.paragraphs = jsonObject.getJSONArray("paragraphs");
                                }
                                cell.articleUrl = jsonObject.getString("articleUrl");

                                cell.relatedArticleCells = new ArrayList<>();

                                if (jsonObject.has("related")) {
                                    JSONArray relatedArray = jsonObject.getJSONArray("related");
                                    for (int j = 0; j < relatedArray.length(); j++) {
                                        JSONObject relatedObject = (JSONObject) relatedArray.get(j);
                                        RelatedArticleCell relatedCell = new RelatedArticleCell();
                                        relatedCell.id = relatedObject.getString("id");
                                        relatedCell.title = relatedObject.getString("title");
                                        relatedCell.image = relatedObject.getString("image");
                                        relatedCell.tags = new ArrayList<>();

                                        JSONArray relatedTags = relatedObject.getJSONArray("tags");
                                        for (int m = 0; m < relatedTags.length(); m++) {
                                            JSONObject relatedTag = (JSONObject) relatedTags.get(m);
                                            relatedCell.tags.add(relatedTag.getString("name"));
                                        }
                                        relatedCell.categories = new ArrayList<>();
                                        JSONArray relatedCategories = relatedObject.getJSONArray("categories");
                                        for (int m = 0; m < relatedCategories.length(); m++) {
                                            JSONObject relatedCategory = (JSONObject) relatedCategories.get(m);
                                            relatedCell.categories.add(relatedCategory.getString("id"));
                                        }
                                        cell.relatedArticleCells.add(relatedCell);
                                    }
                                }
                                temp.add(cell);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Page 0 replaces the list with temp. The cache write and display follow
                        // after the branches.
                        if (currentPageIndex == 0) {
                            articleCellList = new ArrayList<>();
                            articleCellList.addAll(temp);
                        } else {
                            articleListView.getLastVisiblePosition();

                            // append only articles the adapter doesn't hold yet
                            for (int i = 0; i < temp.size(); i++) {
                                // Each new row is compared by id with every row the adapter holds.
                                // Example: the adapter holds A, B and C and the page brings C and
                                // D, so only D is added to mList and to articleCellList, which
                                // then holds just D.
                                boolean exists = false;
                                for (int k = 0; k < mAdapter.mList.size(); k++) {
                                    if (mAdapter.mList.get(k).id.equals(temp.get(i).id)) {
                                        exists = true;
                                        break;
                                    }
                                    Log.e("test", "found");
                                }
                                if (!exists) {
                                    mAdapter.mList.add(temp.get(i));
                                    articleCellList.add(temp.get(i));
                                }
                            }
                            ((MainActivity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }else if(filterType.equals("cartoonist")) {
                    if (dataResponseJsonArray != null) {
                        articleCellList = new ArrayList<>();
                        List<ArticleCell> temp = new ArrayList<>();
                        for (int i = 0; i < dataResponseJsonArray.length(); i++) {
                            ArticleCell cell = new ArticleCell();
                            cell.type = "cartoonist";
                            try {
                                JSONObject jsonObject = dataResponseJsonArray.getJSONObject(i);
                                JSONArray category = jsonObject.getJSONArray("categories");
                                for (int k = 0; k < category.length(); k++) {
                                    JSONObject object = (JSONObject) category.get(k);
                                    String catId = object.getString("id");
                                    cell.categories.add(catId);
                                }
                                cell.id = jsonObject.getString("id");
                                cell.created = jsonObject.getString("created");
                                cell.updated = jsonObject.getString("updated");
                                cell.show_date = jsonObject.getString("show_date");
                                cell.base_url = jsonObject.getString("base_url");
                                cell.title = jsonObject.getString("title");
                                cell.titleTrim = jsonObject.getString("titleTrim");
                                cell.subTitle = jsonObject.getString("subTitle");
                                cell.summary = jsonObject.getString("summary");
                                cell.featuredImage = jsonObject.getString("featuredImage");
                                cell.scaleFeaturedImage = jsonObject.getString("scaleFeaturedImage");
                                cell.focusedImage = jsonObject.getString("focusedImage");
                                cell.imageSquare = jsonObject.getString("imageSquare");
                                cell.thumbnail = jsonObject.getString("thumbnail");

                                JSONArray tagObject = jsonObject.getJSONArray("tags");
                                for (int j = 0; j < tagObject.length(); j++) {
                                    JSONObject newstags = (JSONObject) tagObject.get(j);
                                    TagCell tag = new TagCell();
                                    tag.id = newstags.getString("id");
                                    tag.name = newstags.getString("name");
                                    cell.tags.add(tag);
                                }

                                cell.writerId = jsonObject.getString("writerId");
                                cell.writer = jsonObject.getString("writer");
                                cell.writerBio = jsonObject.getString("writerBio");
                                cell.writerPicture = jsonObject.getString("writerPicture");

                                if (jsonObject.has("paragraphs")) {
                                    cell.paragraphs = jsonObject.getJSONArray("paragraphs");
                                }
                                cell.articleUrl = jsonObject.getString("articleUrl");

                                cell.relatedArticleCells = new ArrayList<>();

                                if (jsonObject.has("related")) {
                                    JSONArray relatedArray = jsonObject.getJSONArray("related");
                                    for (int j = 0; j < relatedArray.length(); j++) {
                                        JSONObject relatedObject = (JSONObject) relatedArray.get(j);
                                        RelatedArticleCell relatedCell = new RelatedArticleCell();
                                        relatedCell.id = relatedObject.getString("id");
                                        relatedCell.title = relatedObject.getString("title");
                                        relatedCell.image = relatedObject.getString("image");
                                        relatedCell.tags = new ArrayList<>();

                                        JSONArray relatedTags = relatedObject.getJSONArray("tags");
                                        for (int m = 0; m < relatedTags.length(); m++) {
                                            JSONObject relatedTag = (JSONObject) relatedTags.get(m);
                                            relatedCell.tags.add(relatedTag.getString("name"));
                                        }
                                        relatedCell.categories = new ArrayList<>();
                                        JSONArray relatedCategories = relatedObject.getJSONArray("categories");
                                        for (int m = 0; m < relatedCategories.length(); m++) {
                                            JSONObject relatedCategory = (JSONObject) relatedCategories.get(m);
                                            relatedCell.categories.add(relatedCategory.getString("id"));
                                        }
                                        cell.relatedArticleCells.add(relatedCell);
                                    }
                                }
                                temp.add(cell);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (currentPageIndex == 0) {
                            articleCellList = new ArrayList<>();
                            articleCellList.addAll(temp);
                        } else {
                            articleListView.getLastVisiblePosition();

                            // append only articles the adapter doesn't hold yet
                            for (int i = 0; i < temp.size(); i++) {
                                boolean exists = false;
                                for (int k = 0; k < mAdapter.mList.size(); k++) {
                                    if (mAdapter.mList.get(k).id.equals(temp.get(i).id)) {
                                        exists = true;
                                        break;
                                    }
                                    Log.e("test", "found");
                                }
                                if (!exists) {
                                    mAdapter.mList.add(temp.get(i));
                                    articleCellList.add(temp.get(i));
                                }
                            }
                            ((MainActivity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }else{
                    if(dataResponseJsonArray!=null){
                        articleCellList = new ArrayList<>();
                        List<ArticleCell> temp = new ArrayList<>();
                        for (int i = 0; i < dataResponseJsonArray.length(); i++) {
                            ArticleCell cell = new ArticleCell();
                            // Row types depend on position. On page 0, entry 0 is "featured",
                            // entries 1 to 3 are "news" with no count set here, and entries from 4
                            // on are "news" with count 5. On later pages every entry is "news"
                            // with count 5. Example: six entries on page 0 give featured, news,
                            // news, news, news(5), news(5).
                            if(currentPageIndex == 0) {
                                if (i == 0) {
                                    cell.type = "featured";
                                } else {
                                    cell.type = "news";
                                    if(i > 3 ){
                                        cell.count = 5;
                                    }
                                }
                            }else{
                                cell.type = "news";
                                cell.count = 5;
                            }

                            try {
                                JSONObject jsonObject = dataResponseJsonArray.getJSONObject(i);
                                JSONArray category = jsonObject.getJSONArray("categories");
                                for(int k = 0; k < category.length(); k++) {
                                    JSONObject object = (JSONObject)category.get(k);
                                    String catId = object.getString("id");
                                    cell.categories.add(catId);
                                }
                                cell.id = jsonObject.getString("id");
                                if(articleCellList != null && articleCellList.size()!=0&&i==0&&cell.id.equals(articleCellList.get(0).id)&&currentPageIndex == 0){
                                    isRunning = false;
                                    swiperefresh.setRefreshing(false);
                                    currentPageIndex ++;
                                    return;
                                }

                                cell.created = jsonObject.getString("created");
                                cell.updated = jsonObject.getString("updated");
                                cell.show_date = jsonObject.getString("show_date");
                                cell.base_url = jsonObject.getString("base_url");
                                cell.title = jsonObject.getString("title");
                                cell.titleTrim = jsonObject.getString("titleTrim");
                                cell.subTitle = jsonObject.getString("subTitle");
                                cell.summary = jsonObject.getString("summary");
                                cell.featuredImage = jsonObject.getString("featuredImage");
                                cell.scaleFeaturedImage = jsonObject.getString("scaleFeaturedImage");
                                cell.focusedImage = jsonObject.getString("focusedImage");
                                cell.imageSquare = jsonObject.getString("imageSquare");
                                cell.thumbnail = jsonObject.getString("thumbnail");

                                JSONArray tagObject = jsonObject.getJSONArray("tags");
                                for(int j = 0; j < tagObject.length(); j++) {
                                    JSONObject newstags = (JSONObject)tagObject.get(j);
                                    TagCell tag = new TagCell();
                                    tag.id = newstags.getString("id");
                                    tag.name = newstags.getString("name");
                                    cell.tags.add(tag);
                                }

                                cell.writerId = jsonObject.getString("writerId");
                                cell.writer = jsonObject.getString("writer");
                                cell.writerBio = jsonObject.getString("writerBio");
                                cell.writerPicture = jsonObject.getString("writerPicture");

                                if(jsonObject.has("paragraphs")){
                                    cell.paragraphs = jsonObject.getJSONArray("paragraphs");
                                }
                                cell.articleUrl = jsonObject.getString("articleUrl");

                                cell.relatedArticleCells = new ArrayList<>();

                                if (jsonObject.has("related")) {
                                    JSONArray relatedArray = jsonObject.getJSONArray("related");
                                    for(int j = 0; j < relatedArray.length(); j++) {
                                        JSONObject relatedObject = (JSONObject)relatedArray.get(j);
                                        RelatedArticleCell relatedCell = new RelatedArticleCell();
                                        relatedCell.id = relatedObject.getString("id");
                                        relatedCell.title = relatedObject.getString("title");
                                        relatedCell.image = relatedObject.getString("image");
                                        relatedCell.tags = new ArrayList<>();

                                        JSONArray relatedTags = relatedObject.getJSONArray("tags");
                                        for(int m = 0; m < relatedTags.length(); m++) {
                                            JSONObject relatedTag = (JSONObject)relatedTags.get(m);
                                            relatedCell.tags.add(relatedTag.getString("name"));
                                        }
                                        relatedCell.categories = new ArrayList<>();
                                        JSONArray relatedCategories = relatedObject.getJSONArray("categories");
                                        for(int m = 0; m < relatedCategories.length(); m++) {
                                            JSONObject relatedCategory = (JSONObject)relatedCategories.get(m);
                                            relatedCell.categories.add(relatedCategory.getString("id"));
                                        }
                                        cell.relatedArticleCells.add(relatedCell);
                                    }
                                }
                                temp.add(cell);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // As with opinion rows, page 0 replaces the list and later pages go
                        // through the id check below.
                        if(currentPageIndex == 0) {
                            articleCellList = new ArrayList<>();
                            articleCellList.addAll(temp);
                        }else{
                            articleListView.getLastVisiblePosition();

                            // append only articles the adapter doesn't hold yet
                            for(int i = 0; i < temp.size(); i++) {
                                boolean exists = false;
                                for(int k = 0; k < mAdapter.mList.size(); k++){
                                    if (mAdapter.mList.get(k).id.equals(temp.get(i).id)) {
                                        exists = true;
                                        break;
                                    }
                                    Log.e("test", "found");
                                }
                                if(!exists){
                                    mAdapter.mList.add(temp.get(i));
                                    articleCellList.add(temp.get(i));
                                }
                            }
                            ((MainActivity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }

                // Only page 0 is stored. The tab's table, named by table_article_by_category_ plus
                // the tab index, is cleared and handed to reloadArticleTable with articleCellList,
                // and the rows are then shown.
                if(currentPageIndex == 0){
                    ((MainActivity) context).mySQLiteDBHelper.clearTable(MySQLiteDBHelper.table_article_by_category_ + currentViewPagerItemIndex);
                    ((MainActivity) context).mySQLiteDBHelper.reloadArticleTable(currentViewPagerItemIndex, articleCellList);
                    displayPage();
                }
                ((MainActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swiperefresh.setRefreshing(false);
                    }
                });
                // The page index moves on after every parse, the landing one included, so the next
                // scroll-triggered request asks for the following page. Clearing isRunning last
                // lets the listeners start a new load.
                currentPageIndex += 1;
                isRunning = false;
                swiperefresh.setRefreshing(false);
            }
        }, 50);
    }
}
