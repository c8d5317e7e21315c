/*
 * Shows a swipeable pager over the static articleCells list, opening at the article whose id
 * matches the "id" intent extra. Toolbar buttons change the WebView font size of the visible page,
 * share its URL, or add it to MainActivity.bookmarkCells and persist that list through
 * MyAsyncStorage. Pager setup runs 50 ms after onCreate on the main looper, and
 * current_item_index, updated by the page listener, tells every button which article to act on.
 * rotateImage spins the logo on a Timer, and stopImage winds it forward back to zero; isLoading
 * keeps a second spin from starting until that wind-down finishes.
 */
package com.uk.alarab;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.uk.alarab.adapters.DetailViewPagerAdapter;
import com.uk.alarab.components.DetailPagerItem;
import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.BookmarkCell;
import com.uk.alarab.utils.BookFlipPageTransformer;
import com.uk.alarab.utils.MyAsyncStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleDetailActivity extends FragmentActivity{

    /* Pager and data */
    private ViewPager mPager;
    private DetailViewPagerAdapter detailViewPagerAdapter;
    /**
     * Must be filled before this activity starts, because onCreate sizes isLoaded from it and the
     * delayed setup builds the adapter from it.
     */
    public static List<ArticleCell> articleCells;
    public MySQLiteDBHelper mySQLiteDBHelper;
    private int current_item_index;
    /**
     * Built in onCreate with one false per article, so its indexes line up with articleCells.
     */
    public List<Boolean> isLoaded;

    /* Widgets Objects */
    private ImageView logo;

    /* Rotation */
    private Timer timer;
    /**
     * Set by rotateImage and cleared only when stopImage's task reaches zero, so rotateImage calls
     * in between return without restarting the spin.
     */
    private boolean isLoading;
    /**
     * Volatile because Timer threads write it while UI-thread runnables read it.
     */
    private volatile float angle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        isLoaded = new ArrayList<>();
        for(int index = 0; index < articleCells.size(); index ++)
            isLoaded.add(false);

        mySQLiteDBHelper = new MySQLiteDBHelper(this);

        // Final so the delayed runnable can capture it and pick the starting page.
        final String id = this.getIntent().getStringExtra("id");
        this.getIntent().getStringExtra("title");

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionbar);

        // Menu Bar back button
        ImageButton backBtn = (ImageButton) actionbar.findViewById(R.id.toolbar_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed already cancels the timer and finishes, so finish here repeats
                // that step.
                onBackPressed();
                finish();
            }
        });

        // Logo
        logo = (ImageView) actionbar.findViewById(R.id.logo);

        // Menu Bar font size up button
        ImageButton font_size_up_btn = (ImageButton) actionbar.findViewById(R.id.toolbar_a_up_btn);

        // Menu Bar font size down button
        ImageButton font_size_down_btn = (ImageButton) actionbar.findViewById(R.id.toolbar_a_down_btn);

        font_size_up_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the page tracked by current_item_index; the cast relies on the adapter
                // returning DetailPagerItem instances.
                DetailPagerItem item = (DetailPagerItem) detailViewPagerAdapter.getItem(current_item_index);
                // web_paragraph is null until that page's WebView exists, so the tap is ignored in
                // that case. Each tap adds 5, so a size of 16 becomes 21.
                if(item.web_paragraph != null) {
                    WebSettings web_paragraph_settings = item.web_paragraph.getSettings();
                    int web_paragraph_default_font_size = web_paragraph_settings.getDefaultFontSize();
                    web_paragraph_settings.setDefaultFontSize(web_paragraph_default_font_size + 5);
                }
            }
        });

        font_size_down_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailPagerItem item = (DetailPagerItem) detailViewPagerAdapter.getItem(current_item_index);
                if(item.web_paragraph != null) {
                    WebSettings web_paragraph_settings = item.web_paragraph.getSettings();
                    int web_paragraph_default_font_size = web_paragraph_settings.getDefaultFontSize();
                    // Mirrors the up button, taking 5 off per tap.
                    web_paragraph_settings.setDefaultFontSize(web_paragraph_default_font_size - 5);
                }
            }
        });

        // Menu Bar share button
        ImageButton shareBtn = (ImageButton) actionbar.findViewById(R.id.toolbar_share_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {//Sharing button
            @Override
            public void onClick(View arg0) {
                Intent actionSend = new Intent(Intent.ACTION_SEND);
                actionSend.setType("text/plain");
                // Shares the URL of the visible article as plain text through the system chooser.
                String share_url = articleCells.get(current_item_index).articleUrl;
                actionSend.putExtra(Intent.EXTRA_SUBJECT, "AlArab");
                actionSend.putExtra(Intent.EXTRA_TEXT, share_url);
                startActivity(Intent.createChooser(actionSend, "Share via"));
            }
        });

        // Menu Bar bookmark button
        ImageButton bookmarkBtn = (ImageButton) actionbar.findViewById(R.id.toolbar_mark_btn);
        bookmarkBtn.setOnClickListener(new View.OnClickListener() {//Bookmarking button
            @Override
            public void onClick(View arg0) {
                android.support.v7.app.AlertDialog.Builder alert_builder = new android.support.v7.app.AlertDialog.Builder(ArticleDetailActivity.this);
                alert_builder.setCancelable(true);
                alert_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                ArticleCell cell = articleCells.get(current_item_index);

                BookmarkCell bookmarkCell;
                boolean flag = false;

                // Linear scan by id, so an article is bookmarked at most once through this button.
                for(int index = 0; index < MainActivity.bookmarkCells.size(); index ++) {
                    if(cell.id.equals(MainActivity.bookmarkCells.get(index).id)) {
                        flag = true;
                        break;
                    }
                }

                if(flag) {
                    alert_builder.setTitle("محزر!");
                    alert_builder.setMessage("تمت إضافة هذا الأخبار بالفعل في الإشارة المرجعية !");
                    AlertDialog alertDialog = alert_builder.create();
                    alertDialog.show();
                } else {
                    // Only id, title and the three image fields are copied into the bookmark.
                    bookmarkCell = new BookmarkCell();
                    bookmarkCell.id = cell.id;
                    bookmarkCell.title = cell.title;
                    bookmarkCell.featuredImage = cell.featuredImage;
                    bookmarkCell.imageSquare = cell.imageSquare;
                    bookmarkCell.thumbnail = cell.thumbnail;
                    MainActivity.bookmarkCells.add(bookmarkCell);

                    alert_builder.setTitle("نجاح !");
                    alert_builder.setMessage("تمت إضافة الأخبار بنجاح في الإشارة المرجعية!");
                    AlertDialog alertDialog = alert_builder.create();
                    alertDialog.show();

                    // Persists the list right after the in-memory add.
                    MyAsyncStorage.storeBookmarkList(ArticleDetailActivity.this);
                }
            }
        });

        mPager = (ViewPager) findViewById(R.id.detail_pager);

        final Handler handler = new Handler(this.getMainLooper());
        // Runs 50 ms later on the main thread. If no article matches id, current_item_index keeps
        // its default of 0 and the pager opens on the first page.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int index = 0; index < articleCells.size(); index ++) {
                    ArticleCell cell = articleCells.get(index);
                    if(id.equals(cell.id)) {
                        current_item_index = index;
                        break;
                    }
                }
                detailViewPagerAdapter = new DetailViewPagerAdapter(getSupportFragmentManager(), ArticleDetailActivity.this, articleCells);
                // Passing true draws pages in reverse order, as ViewPager requires when a
                // transformer overlaps pages.
                mPager.setPageTransformer(true, new BookFlipPageTransformer());
                mPager.setAdapter(detailViewPagerAdapter);
                mPager.setCurrentItem(current_item_index);
                mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the shared index in step with the visible page for the buttons,
                        // and winds the logo back to rest on each page change.
                        current_item_index = position;
                        stopImage();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        }, 50);

        final Thread t = new Thread()
        {
            @Override
            public void run()
            {
                super.run();
            }
        };
        t.start();
    }

    @Override
    public void onBackPressed() {
        // Stops the Timer thread so it no longer posts rotations to a finishing activity.
        if (timer != null) timer.cancel();
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Same cleanup when the activity is destroyed by the system.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /**
     * Every 5 ms the logo advances 1.8 degrees, so one full turn takes 200 ticks, about one
     * second; the spin goes on until stopImage replaces the timer.
     */
    public void rotateImage() {
        if(isLoading)
            return;
        isLoading     = true;
        if (timer != null) timer.cancel();
        timer         = new Timer();
        angle         = 0;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        logo.setRotationY(angle);
                    }
                });
                // The update comes after posting, so the UI runnable may read a later angle than
                // this tick's. The modulo wraps 358.2 + 1.8 back to 0.
                angle = (float)(angle + 1.8) % 360;
            }
        }, 0, 5);
    }

    public void stopImage() {
        // if the timer hadn't given up yet , shut it down before we begin
        if ( timer != null ) {
            timer.cancel();
            // Purge drops the cancelled task from the old timer's queue.
            timer.purge();
        }

        // reset the timer
        timer = new Timer();
        // Starts from the logo's actual rotation, read on the thread that called stopImage.
        angle = logo.getRotationY();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The wind-down only ever moves forward, wrapping past 360 to finish. From 90
                // degrees it takes (360 - 90) / 1.8 = 150 ticks, about 0.75 s, to land at 0. A
                // logo already at 0 stops on the first tick.
                if(angle <= 1.8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logo.setRotationY(0);
                        }
                    });
                    // Clearing the flag lets rotateImage start again; cancel ends this task so the
                    // timer stops posting.
                    isLoading = false;
                    cancel();
                    return;
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        logo.setRotationY(angle);
                    }
                });
                // Same 1.8-degree step and wrap as in rotateImage, so the angle eventually comes
                // round to a value within one step of 0.
                angle = (float)(angle + 1.8) % 360;
            }
        }, 0, 5);
    }
}
