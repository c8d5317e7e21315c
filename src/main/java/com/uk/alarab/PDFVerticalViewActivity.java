/*
 * Shows one PDF, given by the "url" intent extra, in a vertically scrolling PDFView after
 * FileLoader downloads it into the "alarab_pdf" directory. onCreate starts the logo spinner,
 * clears that directory and then downloads. On success the file is renamed to a time-stamp name
 * and handed to the view; on failure a toast is shown. Both paths call stopImage, which lets the
 * logo finish its turn and come to rest at 0. If the view cannot open the file, the directory is
 * cleared and loadContent downloads it once more.
 */
package com.uk.alarab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.krishna.fileloader.FileLoader;
import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PDFVerticalViewActivity extends AppCompatActivity {
    PDFView container;
    /**
     * Body of the last download response, used only to build and rename the time-stamped copy.
     */
    File loadedFile;
    /**
     * Kept so that loadContent can download the same address a second time.
     */
    String str_url;
    /**
     * Drives the logo animation. Each rotateImage or stopImage call cancels the previous Timer and
     * creates a new one, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer;
    /**
     * Written on the Timer thread and read by runnables on the UI thread, hence volatile.
     */
    private volatile float angle;
    private ImageView logo;

    public PDFVerticalViewActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfvertical_view);
        Toolbar toolbar = (Toolbar)findViewById(R.id.action_bar);
        ImageButton backImageBtn = (ImageButton) toolbar.findViewById(R.id.back_btn);
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                PDFVerticalViewActivity.this.onBackPressed();
            }
        });
        logo = (ImageView) toolbar.findViewById(R.id.logo);
        Intent intent = getIntent();
        str_url = intent.getStringExtra("url");
        Log.e("url", str_url);
        container = (PDFView)this.findViewById(R.id.container);
        container.setMinZoom(1.0f);
        container.setMidZoom(5.0f);
        container.setMaxZoom(1.0f);
        // The spinner starts before the download, so the logo shows work in progress until a
        // download listener calls stopImage.
        rotateImage();

        try {
            // Removes files that earlier views left in "alarab_pdf". Any exception is printed and
            // swallowed, so the download still starts.
            FileLoader.deleteWith(PDFVerticalViewActivity.this).fromDirectory("alarab_pdf", 1).deleteAllFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        FileLoader.with(PDFVerticalViewActivity.this)
                .load(str_url, false)
                .fromDirectory("alarab_pdf", 1)
                .asFile(new FileRequestListener<File>() {
                    @Override
                    public void onLoad(FileLoadRequest requests, FileResponse<File> response) {

                        loadedFile = response.getBody();
                        Date myDate = Calendar.getInstance().getTime();
                        DateFormat df = new DateFormat();
                        // The name is built from year, month, day, 12-hour clock time to the
                        // second and the AM/PM marker, so it changes every second; it carries no
                        // .pdf extension.
                        String str_postfix = df.format("yyyyMMddhhmmssa", myDate).toString();
                        File new_file = new File(loadedFile.getParent(), str_postfix);
                        loadedFile.renameTo(new_file);
                        // After a successful rename the old path no longer exists, so this delete
                        // only removes something when renameTo returned false.
                        loadedFile.delete();

                        PDFVerticalViewActivity.this.container.fromFile(new_file)
                                .spacing(3).onPageScroll(new OnPageScrollListener() {
                            @Override
                            public void onPageScrolled(int page, float positionOffset) {

                            }
                        }).onPageChange(new OnPageChangeListener() {
                            @Override
                            public void onPageChanged(int page, int pageCount) {
                                // page counts from 0, and page + 1 is added before the string
                                // join, so page 0 of 12 shows "1 / 12".
                                Toast toast = Toast.makeText(PDFVerticalViewActivity.this, page + 1 + " / " + pageCount, Toast.LENGTH_SHORT);
                                // The offsets from the centre move the toast to about 10 px inside
                                // the bottom-left corner, using half of
                                // MainActivity.Measuredwidth and Measuredheight.
                                toast.setGravity(Gravity.CENTER, -MainActivity.Measuredwidth / 2 + 10, MainActivity.Measuredheight / 2 - 10);
                                toast.show();
                            }
                        })
                                .onError(new OnErrorListener() {
                                    @Override
                                    public void onError(Throwable t) {
                                        Log.e("err", "test");
                                        // Clears the directory, including the renamed copy, and
                                        // downloads again. loadContent's own view error handler
                                        // does not reload, so this retries at most once.
                                        try {
                                            FileLoader.deleteWith(PDFVerticalViewActivity.this).fromDirectory("alarab_pdf", 1).deleteAllFiles();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        loadContent();
                                    }
                                }).load();
                        // Runs once the view has been given the file, letting the logo finish its
                        // turn.
                        stopImage();
                    }
                    @Override
                    public void onError(FileLoadRequest request, Throwable e) {
                        // The download failed. The view stays empty and only a toast reports the
                        // failure.
                        Log.d("err", request.toString());
                        Toast.makeText(PDFVerticalViewActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                        stopImage();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Stops the spin tasks so they no longer post to the logo of a finished activity.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /**
     * Spins the logo about its Y axis without end. Each 5 ms tick adds 1.8 degrees modulo 360, so
     * 200 ticks, about one second, make a full turn.
     */
    public void rotateImage(){
        if (timer != null) timer.cancel();
        timer = new Timer();
        angle = 0.0f;
        TimerTask spinTask = new TimerTask() {
            @Override
            public void run () {
                PDFVerticalViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PDFVerticalViewActivity.this.logo.setRotationY(angle);
                    }
                });

                angle = (float)(angle + 1.8)%360;
            }
        };
        // schedule the task to run starting now and then every 5 ms
        timer.schedule(spinTask, 0l, 5);
    }

    /**
     * Lets the logo finish its current turn rather than snap back. It starts from the present
     * rotation and keeps adding 1.8 degrees until the angle wraps to 1.8 or less, then sets 0. For
     * example, from 180 it takes about 100 more ticks to reach 360, which wraps to 0.
     */
    public void stopImage(){
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // Starts from the view's present Y rotation, so a spin in progress continues from where it
        // is.
        angle = this.logo.getRotationY();
        TimerTask spinTask = new TimerTask() {
            @Override
            public void run () {
                // An angle already at 0, as when no spin ran, ends the task on its first tick.
                if(angle <= 1.8) {
                    PDFVerticalViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PDFVerticalViewActivity.this.logo.setRotationY(0.0f);
                        }
                    });
                    // Cancels only this task. The Timer thread lives on until onDestroy or the
                    // next rotateImage or stopImage call cancels the Timer.
                    cancel();
                    return;
                }
                PDFVerticalViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PDFVerticalViewActivity.this.logo.setRotationY(angle);
                    }
                });

                angle = (float)(angle + 1.8)%360;
            }
        };
        // schedule the task to run starting now and then every 5 ms
        timer.schedule(spinTask, 0l, 5);
    }


    /**
     * Second download after the view could not open the first copy. The steps match onCreate,
     * except that errors are only logged and neither the spinner nor a toast is touched.
     */
    private void loadContent(){
        FileLoader.with(PDFVerticalViewActivity.this)
                .load(str_url, false)
                .fromDirectory("alarab_pdf", 1)
                .asFile(new FileRequestListener<File>() {
                    @Override
                    public void onLoad(FileLoadRequest requests, FileResponse<File> response) {

                        loadedFile = response.getBody();
                        Date myDate = Calendar.getInstance().getTime();
                        DateFormat df = new DateFormat();
                        String str_postfix = df.format("yyyyMMddhhmmssa", myDate).toString();
                        File new_file = new File(loadedFile.getParent(), str_postfix);
                        loadedFile.renameTo(new_file);
                        loadedFile.delete();

                        PDFVerticalViewActivity.this.container.fromFile(new_file)
                                .spacing(3).onPageScroll(new OnPageScrollListener() {
                            @Override
                            public void onPageScrolled(int page, float positionOffset) {

                            }
                        }).onPageChange(new OnPageChangeListener() {
                            @Override
                            public void onPageChanged(int page, int pageCount) {
                                Toast toast = Toast.makeText(PDFVerticalViewActivity.this, page + 1 + " / " + pageCount, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, -MainActivity.Measuredwidth / 2 + 10, MainActivity.Measuredheight / 2 - 10);
                                toast.show();
                            }
                        })
                                .onError(new OnErrorListener() {
                                    @Override
                                    public void onError(Throwable t) {
                                        Log.e("err", "test");
                                        try {
                                            FileLoader.deleteWith(PDFVerticalViewActivity.this).fromDirectory("alarab_pdf", 1).deleteAllFiles();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).load();
                    }
                    @Override
                    public void onError(FileLoadRequest request, Throwable e) {
                        Log.d("err", request.toString());
                    }
                });
    }

    /**
     * Clears the cached PDFs before leaving, so downloaded files are not kept between views.
     */
    public void onBackPressed() {
        try {
            FileLoader.deleteWith(PDFVerticalViewActivity.this).fromDirectory("alarab_pdf", 1).deleteAllFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread.currentThread().interrupt();
        PDFVerticalViewActivity.this.finish();
        super.onBackPressed();
    }
}
