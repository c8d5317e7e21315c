/*
 * Runs the app's main screen: a splash logo, a slide-out side menu of categories, a category
 * pager, and one list that shows either live search results or bookmarks. onCreate wires up the
 * views in init(), then splash() may ask once about notifications before calling getMenuItems(),
 * which loads categories from the server when Wi-Fi or mobile data is up and otherwise from the
 * local SQLite cache. Loaded menus reach displayMenu(), which binds the side menu and calls
 * disappear() to hide the splash and build the pager from menuList. Typing in the search header
 * cancels queued searches, spins the toolbar logo with a Timer and sends a new Volley request
 * whose results replace the search adapter's list. The timer and angle fields are shared by
 * rotateImage() and stopImage(), so a new spin task always replaces the old one.
 */
package com.uk.alarab;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lemonade.widgets.slidesidemenu.SlideSideMenuTransitionLayout;
import com.uk.alarab.adapters.BookmarkListAdapter;
import com.uk.alarab.adapters.HomeViewPagerAdapter;
import com.uk.alarab.adapters.MenuListAdapter;
import com.uk.alarab.adapters.SearchListAdapter;
import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.model.BookmarkCell;
import com.uk.alarab.model.MenuCell;
import com.uk.alarab.utils.Api;
import com.uk.alarab.utils.MyAsyncStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "test";
    /**
     * Screen height and width in pixels, filled in init() from the display metrics and static so
     * other classes can read them without a reference to this activity.
     */
    public static int Measuredheight;
    public static int Measuredwidth;
    /**
     * Static list handed to BookmarkListAdapter when the bookmark button is tapped; this class
     * only reads it.
     */
    public static List<BookmarkCell> bookmarkCells;
    private float alpha;
    /**
     * Written on the Timer thread and read inside runOnUiThread callbacks, so it is volatile to
     * make each new value visible to the UI thread.
     */
    private volatile float angle;
    /**
     * True from splash() until disappear() starts hiding the splash.
     */
    public boolean isSplashing;
    private ImageView logo;
    private SlideSideMenuTransitionLayout mSlideSideMenu;
    /**
     * Raw "data" array from the menu response; null means the server gave nothing usable and
     * setMenuItems() falls back to the database.
     */
    public JSONArray menuJsonArray;
    /**
     * Category list that feeds both the side menu adapter and, once the splash is gone,
     * HomeViewPagerAdapter, so a side menu position is also a pager page index.
     */
    public ArrayList<MenuCell> menuList;
    private MenuListAdapter menuListAdapter;
    private ListView menuListView;
    public MySQLiteDBHelper mySQLiteDBHelper;
    private SearchListAdapter searchListAdapter;
    private View search_bar;
    private RequestQueue requestQueue;
    /**
     * Separate queue for searches, so stopFetching() can cancel every search without touching the
     * menu request in requestQueue.
     */
    private RequestQueue search_requestQueue;
    private ListView simpleListView;
    private ImageView splash_logo;
    private View splash_view;
    private Timer splashtimer;
    private StringRequest stringRequest;
    /**
     * Drives the logo spin; rotateImage() and stopImage() each cancel the previous Timer before
     * making a new one.
     */
    private Timer timer;
    private ViewPager viewPager;
    private float zoom_factor;
    private boolean zoomin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // init() must run before splash(), because the loading chain started by splash() ends in
        // displayMenu() and disappear(), which use menuListView and viewPager found in init().
        init();
        splash();
    }

    private void splash() {
        // Switches to full screen and starts the logo animation, then either asks about
        // notifications or loads the menu straight away.
        this.isSplashing = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.splash_view = findViewById(R.id.splash_view);
        this.splash_logo = (ImageView) this.splash_view.findViewById(R.id.logo);
        this.splash_logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_anim_in));
        MyAsyncStorage.readBookmarkList(this);
        // The prompt appears only while the stored flag is false; both buttons store true, so it
        // is shown at most once per install, and menu loading waits until the user answers.
        if (!MyAsyncStorage.readPushNotificationFlag(this)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Hi, \"العرب\" Would Like to Send You Notifications");
            alertDialogBuilder.setMessage("Notifications may include alerts sounds and icon badges. These can be configured in Settings");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Only the Allow choice subscribes to the push topic; Don't Allow just records
                    // that the question was answered.
                    FirebaseMessaging.getInstance().subscribeToTopic("alarab_article_ar");
                    MyAsyncStorage.storePushNotificationFlag(MainActivity.this, true);
                    MainActivity.this.getMenuItems();
                }
            });
            alertDialogBuilder.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MyAsyncStorage.storePushNotificationFlag(MainActivity.this, true);
                    MainActivity.this.getMenuItems();
                    dialog.cancel();
                }
            });
            alertDialogBuilder.create().show();
            return;
        }
        getMenuItems();
    }

    /**
     * Ends the splash: plays the exit animations, then after 1000 ms shows the normal window and
     * builds the pager from menuList, which the caller must already have filled.
     */
    public void disappear() {
        this.isSplashing = false;
        this.splash_logo.clearAnimation();
        this.splash_logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_logo_anim_disappear));
        this.splash_view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_back_anim_disappear));
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Full screen was set when the splash started and is cleared once the splash is
                // hidden.
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                MainActivity.this.splash_view.setVisibility(View.INVISIBLE);
                // The pager adapter is created only here, after the splash has faded, so the pager
                // stays empty until menuList has been loaded.
                HomeViewPagerAdapter adapter = new HomeViewPagerAdapter(MainActivity.this.getSupportFragmentManager(), MainActivity.this, MainActivity.this.menuList);
                MainActivity.this.viewPager.setAdapter(adapter);
            }
        }, 1000);
    }

    /**
     * Finds and sizes the views, attaches the search header with its listeners, and wires the
     * toolbar and side menu buttons; it performs no network work.
     */
    private void init() {
        this.mySQLiteDBHelper = new MySQLiteDBHelper(this);
        Measuredwidth = 0;
        Measuredheight = 0;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Measuredheight = displaymetrics.heightPixels;
        Measuredwidth = displaymetrics.widthPixels;
        this.menuListView = (ListView) findViewById(R.id.menu_list);
        this.menuListView.setDividerHeight(0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.menuListView.getLayoutParams();
        // The side menu takes half the screen width and the full height less 300 px; on a
        // 1080x1920 display that gives 540x1620.
        layoutParams.width = Measuredwidth / 2;
        layoutParams.height = Measuredheight - 300;
        this.menuListView.setLayoutParams(layoutParams);
        final LayoutInflater inflater = LayoutInflater.from(this);
        this.viewPager = (ViewPager) findViewById(R.id.category_viewpager);
        this.viewPager.setVisibility(View.VISIBLE);
        this.simpleListView = (ListView) findViewById(R.id.simple_list_view);
        this.simpleListView.setVisibility(View.INVISIBLE);
        this.simpleListView.setDividerHeight(0);
        // The search header is inflated once and kept in a field, so the search and bookmark
        // buttons can add and remove the same view and its listeners.
        this.search_bar = inflater.inflate(R.layout.search_bar, null, false);
        // On a fresh list there are no headers yet, so the header and its listeners are attached
        // once here.
        if (this.simpleListView.getHeaderViewsCount() == 0) {
            this.simpleListView.addHeaderView(this.search_bar);
            final ImageView cancel_iamgeView = (ImageView) this.search_bar.findViewById(R.id.cancel_icon);
            final EditText editText = (EditText) this.search_bar.findViewById(R.id.edittext);
            // Clearing the text also fires the TextWatcher, which cancels any running search; the
            // empty text then starts no new search.
            cancel_iamgeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.hideSoftKeyBoard();
                    editText.clearFocus();
                    editText.setText("");
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                // Runs before every edit, so each keystroke cancels queued searches and starts
                // winding the logo back before a new search may begin.
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    MainActivity.this.stopFetching();
                    MainActivity.this.stopImage();
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Empty text starts no request; otherwise the first 30 results from offset 0
                    // are requested for the whole current text.
                    if (!charSequence.toString().equals("")) {
                        MainActivity.this.rotateImage();
                        MainActivity.this.GetSearchData(charSequence.toString(), "30", "0");
                    }
                    Log.e(MainActivity.TAG, charSequence.toString());
                }

                public void afterTextChanged(Editable editable) {
                }
            });
        }
        this.mSlideSideMenu = (SlideSideMenuTransitionLayout) findViewById(R.id.slide_side_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar_home);
        ((ImageButton) toolbar.findViewById(R.id.menu_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.this.mSlideSideMenu.toggle();
                MainActivity.this.hideSoftKeyBoard();
            }
        });
        this.logo = (ImageView) toolbar.findViewById(R.id.logo);
        // Small fixed offsets give the logo a known starting position before rotateImage() spins
        // it around the Y axis.
        this.logo.setTranslationY(1.0f);
        this.logo.setTranslationX(0.0f);
        this.logo.setTranslationZ(0.0f);
        ((ImageButton) findViewById(R.id.menu_search_btn)).setOnClickListener(new View.OnClickListener() {
            // Search mode: puts the header back if bookmark mode removed it, hides the pager and
            // shows the list with an empty adapter that search responses fill later.
            public void onClick(View view) {
                if (MainActivity.this.simpleListView.getHeaderViewsCount() == 0) {
                    MainActivity.this.simpleListView.addHeaderView(MainActivity.this.search_bar);
                }
                MainActivity.this.mSlideSideMenu.toggle();
                MainActivity.this.viewPager.setVisibility(View.INVISIBLE);
                MainActivity.this.simpleListView.setVisibility(View.VISIBLE);
                MainActivity.this.searchListAdapter = new SearchListAdapter(MainActivity.this, new ArrayList<>());
                MainActivity.this.simpleListView.setAdapter(MainActivity.this.searchListAdapter);
            }
        });
        ((ImageButton) findViewById(R.id.menu_bookmark_btn)).setOnClickListener(new View.OnClickListener() {
            // Bookmark mode reuses the same list view without the search header, showing the
            // static bookmarkCells list.
            public void onClick(View view) {
                if (MainActivity.this.simpleListView.getHeaderViewsCount() > 0) {
                    MainActivity.this.simpleListView.removeHeaderView(MainActivity.this.search_bar);
                }
                MainActivity.this.mSlideSideMenu.toggle();
                MainActivity.this.viewPager.setVisibility(View.INVISIBLE);
                MainActivity.this.simpleListView.setVisibility(View.VISIBLE);
                BookmarkListAdapter adapter = new BookmarkListAdapter(MainActivity.this, MainActivity.bookmarkCells);
                MainActivity.this.simpleListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
        ((ImageButton) findViewById(R.id.menu_pdf_btn)).setOnClickListener(new View.OnClickListener() {
            // Opens PdfActivity on top of this activity and closes the side menu.
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PdfActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.mSlideSideMenu.toggle();
            }
        });
    }

    /**
     * Spins the logo until stopImage() is called: every 5 ms the angle grows by 1.8 degrees,
     * wrapping at 360, so one turn takes 200 ticks or about one second.
     */
    public void rotateImage() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        this.timer = new Timer();
        // Each spin starts from 0 degrees instead of the logo's current angle.
        this.angle = 0.0f;
        this.timer.schedule(new TimerTask() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The view is updated on the UI thread, while the angle itself is advanced
                        // on the Timer thread.
                        MainActivity.this.logo.setRotationY(MainActivity.this.angle);
                    }
                });
                MainActivity.this.angle = ((float) (MainActivity.this.angle + 1.8d)) % 360.0f;
            }
        }, 0, 5);
    }

    /**
     * Stops the spin smoothly: it keeps turning forward from the current angle until it wraps past
     * 360, then snaps to 0 and ends the task.
     */
    public void stopImage() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        this.timer = new Timer();
        // Reads the angle the spin had reached; if it is already at most 1.8 degrees, the first
        // tick resets the logo to 0 and stops.
        this.angle = this.logo.getRotationY();
        this.timer.schedule(new TimerTask() {
            public void run() {
                // cancel() only prevents later runs, so this run returns after posting the reset
                // to 0.
                if (MainActivity.this.angle <= 1.8d) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.logo.setRotationY(0.0f);
                        }
                    });
                    cancel();
                    return;
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.this.logo.setRotationY(MainActivity.this.angle);
                    }
                });
                MainActivity.this.angle = ((float) (MainActivity.this.angle + 1.8d)) % 360.0f;
            }
        }, 0, 5);
    }

    /**
     * Picks the menu source from the current connection: Wi-Fi or mobile data goes to the server,
     * anything else to the local cache.
     */
    private void getMenuItems() {
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Any network but Wi-Fi or mobile, or none at all, falls back to the local database after
        // a 50 ms delay.
        if (activeNetwork == null || !(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
            // The database path is posted to the main looper rather than run at once, so splash()
            // finishes before the menu is displayed.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    MainActivity.this.getMenuItemsFromDatabase();
                }
            }, 50);
        } else {
            getMenuItemsFromServer();
        }
    }

    /**
     * Rebuilds menuList from the cached menu table using its id and title columns; both a filled
     * and an empty cache end in displayMenu().
     */
    private void getMenuItemsFromDatabase() {
        Cursor res = this.mySQLiteDBHelper.getAllMenus();
        this.menuList = new ArrayList<>();
        if (res.moveToFirst()) {
            do {
                String id = res.getString(res.getColumnIndex("id"));
                String title = res.getString(res.getColumnIndex("title"));
                MenuCell menuCell = new MenuCell();
                menuCell.id = id;
                menuCell.title = title;
                this.menuList.add(menuCell);
            } while (res.moveToNext());
        }
        res.close();
        // An empty cache means the app has never loaded a menu while online, so the user is told
        // and the activity is closed.
        if (this.menuList.size() == 0) {
            Toast.makeText(this, "No data saved for offline status", Toast.LENGTH_LONG).show();
            finish();
        }
        displayMenu();
    }

    private void getMenuItemsFromServer() {
        // Cleared first so a failed or unparsable response cannot reuse an array from an earlier
        // call.
        this.menuJsonArray = null;
        // Kept final so the redirect request below can reuse the same handler.
        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A response that is not JSON, or has no "data" key, leaves menuJsonArray null,
                    // so setMenuItems() falls back to the cached menu.
                    MainActivity.this.menuJsonArray = (JSONArray) object.get("data");
                    MainActivity.this.setMenuItems();
                } catch (JSONException e) {
                    e.printStackTrace();
                    MainActivity.this.setMenuItems();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // No network response means the request never got an HTTP reply, such as a timeout
                // or a lost connection, so the cached menu is used.
                if (error.networkResponse == null) {
                    Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    MainActivity.this.getMenuItemsFromDatabase();
                    return;
                }
                int statusCode = error.networkResponse.statusCode;
                // Follow the redirect target manually
                if (301 == statusCode || 302 == statusCode || 303 == statusCode) {
                    // The redirect target is fetched with the same response handler; if that
                    // request fails too, the activity is closed.
                    StringRequest redirectRequest = new StringRequest(Request.Method.GET, error.networkResponse.headers.get("Location"), responseListener, new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            MainActivity.this.finish();
                        }
                    });
                    // retry() rethrows at once, so no retries happen despite the large count;
                    // 70000 is the per-request timeout in milliseconds, 70 seconds.
                    redirectRequest.setRetryPolicy(new RetryPolicy() {
                        public int getCurrentTimeout() {
                            return 70000;
                        }

                        public int getCurrentRetryCount() {
                            return 70000;
                        }

                        public void retry(VolleyError error) throws VolleyError {
                            throw error;
                        }
                    });
                    MainActivity.this.requestQueue.add(redirectRequest);
                    return;
                }
                // Any other HTTP error status also falls back to the cached menu.
                Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                MainActivity.this.getMenuItemsFromDatabase();
            }
        };
        // The token is sent both in the URL and in the X-CSRF-Token header.
        StringRequest menuRequest = new StringRequest(Request.Method.GET, Api.baseUrl + Api.apiMenuItem + Api.Token, responseListener, errorListener) {
            // No body parameters are sent with this GET request.
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("X-CSRF-Token", Api.Token);
                return headers;
            }
        };
        // Same policy as the redirect: one 70-second attempt, with no retries because retry()
        // rethrows.
        menuRequest.setRetryPolicy(new RetryPolicy() {
            public int getCurrentTimeout() {
                return 70000;
            }

            public int getCurrentRetryCount() {
                return 70000;
            }

            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // A new queue is made on each call and kept in requestQueue so the redirect path and
        // onDestroy() can reach it.
        this.requestQueue = Volley.newRequestQueue(this);
        this.requestQueue.add(menuRequest);
    }

    public void hideSoftKeyBoard() {
        // The keyboard is hidden only while it is accepting text.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * With server data, replaces the cached menu table and menuList with that data, then shows it;
     * without it, falls back to the cache.
     */
    private void setMenuItems() {
        if (this.menuJsonArray != null) {
            this.menuList = new ArrayList<>();
            // The table is emptied before the loop, so after this call it holds exactly the items
            // from this response.
            this.mySQLiteDBHelper.clearTable(MySQLiteDBHelper.table_menu);
            for (int i = 0; i < this.menuJsonArray.length(); i++) {
                MenuCell menu = new MenuCell();
                try {
                    JSONObject menuInfoObject = (JSONObject) this.menuJsonArray.get(i);
                    if (menuInfoObject.has("id")) {
                        menu.id = menuInfoObject.getString("id");
                    }
                    // A record that throws while being read is still added and stored with
                    // whichever fields were set before the failure.
                    menu.title = menuInfoObject.getString("title");
                } catch (Exception e) {
                }
                this.menuList.add(menu);
                this.mySQLiteDBHelper.insertMenu(menu);
            }
            displayMenu();
            return;
        }
        getMenuItemsFromDatabase();
    }

    /**
     * Binds menuList to the side menu, handles item taps, then ends the splash through
     * disappear().
     */
    private void displayMenu() {
        this.menuListAdapter = new MenuListAdapter(this, this.menuList);
        this.menuListView.setAdapter(this.menuListAdapter);
        this.menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Any tap returns to the pager view, even from search or bookmark mode.
            public void onItemClick(AdapterView<?> parent, View view, int selected_index, long id) {
                MainActivity.this.viewPager.setVisibility(View.VISIBLE);
                MainActivity.this.simpleListView.setVisibility(View.INVISIBLE);
                // Tapping the category already selected only closes the menu, without redrawing or
                // moving the pager.
                if (MainActivity.this.menuListAdapter.selected_index == selected_index) {
                    MainActivity.this.mSlideSideMenu.toggle();
                    return;
                }
                MainActivity.this.mSlideSideMenu.toggle();
                MainActivity.this.menuListAdapter.selected_index = selected_index;
                MainActivity.this.menuListAdapter.notifyDataSetChanged();
                // The menu position is used directly as the pager page, since both are built from
                // the same menuList.
                MainActivity.this.viewPager.setCurrentItem(selected_index);
            }
        });
        disappear();
    }

    /**
     * Back first tries to close the side menu; only if there is no menu or closeSideMenu() reports
     * false does it stop the logo timer and leave the activity.
     */
    public void onBackPressed() {
        if (this.mSlideSideMenu == null || !this.mSlideSideMenu.closeSideMenu()) {
            if (this.timer != null) {
                this.timer.cancel();
            }
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Requests search results for the keyword and puts them in the search adapter; count and start
     * go into the URL as page size and offset.
     */
    private void GetSearchData(String keyword, String count, String start) {
        final Response.Listener<String> listener = new Response.Listener<String>() {
            public void onResponse(String response) {
                List<BookmarkCell> items = new ArrayList<>();
                try {
                    JSONObject jsonobject = new JSONObject(response);
                    // An author match, if present, goes first in the list and uses the fixed id
                    // "author_info" to tell it apart from article records.
                    if (jsonobject.has("author_info")) {
                        try {
                            JSONObject author_info = jsonobject.getJSONObject("author_info");
                            if (author_info.has("name")) {
                                BookmarkCell bookmarkCell = new BookmarkCell();
                                bookmarkCell.title = author_info.getString("name");
                                bookmarkCell.featuredImage = author_info.getString("picture");
                                bookmarkCell.id = "author_info";
                                items.add(bookmarkCell);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A JSONException here keeps any items already parsed, so a bad record cuts
                    // the list short instead of emptying it.
                    JSONArray arr = jsonobject.getJSONArray("records");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject itemObject = arr.getJSONObject(i);
                        BookmarkCell bookmarkCell = new BookmarkCell();
                        bookmarkCell.id = itemObject.getString("id");
                        bookmarkCell.featuredImage = itemObject.getString("featuredImage");
                        bookmarkCell.imageSquare = itemObject.getString("imageSquare");
                        bookmarkCell.thumbnail = itemObject.getString("thumbnail");
                        bookmarkCell.title = itemObject.getString("title");
                        items.add(bookmarkCell);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The list is swapped on the UI thread; an empty list still replaces the old
                // results, so stale results are cleared.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.this.searchListAdapter.mList = items;
                        MainActivity.this.searchListAdapter.notifyDataSetChanged();
                    }
                });
                // Winds down the logo spin that onTextChanged started for this search.
                MainActivity.this.stopImage();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Every error stops the spin; errors without an HTTP reply show no message.
                MainActivity.this.stopImage();
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // Follow the redirect target manually
                    if (301 == statusCode || 302 == statusCode || 303 == statusCode) {
                        // The redirect is followed with the same listener, and any failure of that
                        // second request is ignored.
                        StringRequest redirectRequest = new StringRequest(Request.Method.GET, error.networkResponse.headers.get("Location"), listener, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        redirectRequest.setRetryPolicy(new RetryPolicy() {
                            public int getCurrentTimeout() {
                                return 70000;
                            }

                            public int getCurrentRetryCount() {
                                return 70000;
                            }

                            public void retry(VolleyError error) throws VolleyError {
                                throw error;
                            }
                        });
                        MainActivity.this.search_requestQueue.add(redirectRequest);
                        return;
                    }
                    // Non-redirect HTTP errors show a toast; stopImage() runs again here, and each
                    // call starts a new wind-down that replaces the previous one.
                    Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    MainActivity.this.stopImage();
                }
            }
        };
        // The keyword is URL-encoded before it goes into the path, so a query such as "a b" is
        // sent as "a%20b", followed by "/30/0" for the values init() passes.
        this.stringRequest = new StringRequest(Request.Method.GET, Api.baseUrl + Api.apiSearch + Uri.encode(keyword) + "/" + count + "/" + start + Api.apiRelated1 + Api.Token, listener, errorListener) {
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("X-CSRF-Token", Api.Token);
                return headers;
            }
        };
        // The keyword is set as the request tag.
        this.stringRequest.setTag(keyword);
        // Same single 70-second attempt as the menu requests.
        this.stringRequest.setRetryPolicy(new RetryPolicy() {
            public int getCurrentTimeout() {
                return 70000;
            }

            public int getCurrentRetryCount() {
                return 70000;
            }

            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // One queue serves every search, so stopFetching() cancels any search still running.
        if (this.search_requestQueue == null) this.search_requestQueue = Volley.newRequestQueue(this);
        this.search_requestQueue.add(this.stringRequest);
    }

    @Override
    protected void onDestroy() {
        // Stops the logo timer thread so no more rotation updates are posted after the activity is
        // gone.
        if (this.timer != null) this.timer.cancel();
        // Both queues are passed to Api.release(); either may still be null if its first request
        // was never made.
        Api.release(this.search_requestQueue);
        Api.release(this.requestQueue);
        super.onDestroy();
    }

    /**
     * Cancels every request in the search queue; Volley does not deliver responses for cancelled
     * requests, so older searches cannot overwrite newer results.
     */
    public void stopFetching() {
        if (this.search_requestQueue != null) {
            this.search_requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }
}
