/*
 * Lists PDF issues in a grid whose header holds a month/year picker, loading the list as JSON from
 * the issue API through Volley. Each getDataContent call starts the logo spinner, gives
 * pdfCellList a new list and queues a GET whose path carries limit, offset, month and year. The
 * reply's "data" array fills that list, and setDataContent hands it to the adapter on the UI
 * thread and stops the spinner. onCreate asks with limit "20" and no month or year; picking a
 * month asks with limit "31" for that month and year. A 301, 302 or 303 reply is followed by hand
 * to its Location, and other failures show a toast.
 */
package com.uk.alarab;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialog;
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;
import com.uk.alarab.adapters.PDFListAdapter;
import com.uk.alarab.components.HeaderGridView;
import com.uk.alarab.model.PDFCell;
import com.uk.alarab.utils.Api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfActivity extends AppCompatActivity {

    private ImageView logo;
    /**
     * Written on the Timer thread and read by runnables on the UI thread, hence volatile.
     */
    private volatile float angle;
    /**
     * Replaced on each rotateImage or stopImage call, because a cancelled Timer cannot schedule
     * again.
     */
    private Timer timer;

    /**
     * Replaced by each getDataContent call; setDataContent reads whichever list is current when it
     * runs.
     */
    private List<PDFCell> pdfCellList;
    private HeaderGridView headerGridView;
    private PDFListAdapter pdfListAdapter;
    /**
     * One queue for the activity's whole life, created in onCreate and passed to Api.release in
     * onDestroy.
     */
    private RequestQueue requestQueue;
    public PdfActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        Toolbar toolbar = (Toolbar)findViewById(R.id.action_bar);
        ImageButton backImageBtn = (ImageButton)toolbar.findViewById(R.id.back_btn);
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                PdfActivity.this.onBackPressed();
            }
        });
        logo = (ImageView) toolbar.findViewById(R.id.logo);
        headerGridView = (HeaderGridView) findViewById(R.id.grid_view);

        // The header is added only to an empty grid, so it appears once.
        if (headerGridView.getHeaderViewCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View header = inflater.inflate(R.layout.pdf_list_header, null);
            final TextView date = (TextView) header.findViewById(R.id.date);
            date.setText("العام / الشهر");
            TextView dateBtn = (TextView) header.findViewById(R.id.date_btn);
            dateBtn.setText("الأرشيف");
            headerGridView.addHeaderView(header);
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar now = Calendar.getInstance();
                    final MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment
                            .getInstance(now.get(Calendar.MONTH), now.get(Calendar.YEAR));
                    dialogFragment.show(getSupportFragmentManager(), null);
                    dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(int year, int monthOfYear) {
                            Log.e("test: ",year+"/"+monthOfYear);
                            // monthOfYear counts from 0 like Calendar.MONTH, so the third month
                            // arrives as 2 and is shown and sent as 3.
                            date.setText((monthOfYear+1)+"/"+year);
                            // Asks with offset "0" for the chosen month and year; the reply
                            // replaces what the grid shows.
                            getDataContent("31","0",(monthOfYear+1)+"",year+"");
                        }
                    });
                }
            });
        }

        // The adapter starts on this empty list, and setDataContent later points it at each
        // request's list.
        pdfCellList = new ArrayList<PDFCell>();
        pdfListAdapter = new PDFListAdapter(this, pdfCellList);
        headerGridView.setAdapter(pdfListAdapter);

        requestQueue = Volley.newRequestQueue(this);
        // First load, with empty month and year.
        getDataContent("20","0","","");
    }

    /**
     * super runs first, then the spinner timer is cancelled and finish is called.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if(timer != null){
            timer.cancel();
        }
        PdfActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) timer.cancel();
        Api.release(requestQueue);
        super.onDestroy();
    }

    /**
     * Hands the latest request's list to the adapter by swapping mList, then stops the spinner.
     */
    private void setDataContent(){
        PdfActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pdfListAdapter.mList = pdfCellList;
                pdfListAdapter.notifyDataSetChanged();

                // The spinner stops only after the new data is in the adapter, on the UI thread.
                stopImage();
            }
        });
    }

    /**
     * Spins the logo without end: 1.8 degrees every 5 ms, so 200 ticks make one turn, until
     * stopImage replaces the Timer.
     */
    public void rotateImage(){
        if (timer != null) timer.cancel();
        timer = new Timer();
        angle = 0.0f;
        TimerTask spinTask = new TimerTask() {
            @Override
            public void run () {
                PdfActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PdfActivity.this.logo.setRotationY(angle);
                    }
                });

                angle = (float) (angle + 1.8) % 360;
            }
        };
        // schedule the task to run starting now and then every 5 ms
        timer.schedule(spinTask, 0l, 5);
    }

    /**
     * Lets the logo finish its turn from the present rotation, adding 1.8 degrees per 5 ms tick
     * until it wraps past 360. From 90 that takes about 150 ticks.
     */
    public void stopImage(){
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        angle = this.logo.getRotationY();
        TimerTask spinTask = new TimerTask() {
            @Override
            public void run () {
                // At 1.8 or below, the logo is set straight to 0 and this task ends. The Timer
                // itself stays alive until it is cancelled.
                if(angle <= 1.8) {
                    PdfActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PdfActivity.this.logo.setRotationY(0.0f);
                        }
                    });
                    cancel();
                    return;
                }
                PdfActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PdfActivity.this.logo.setRotationY(angle);
                    }
                });

                angle = (float) (angle + 1.8) % 360;

            }
        };
        // schedule the task to run starting now and then every 5 ms
        timer.schedule(spinTask, 0l, 5);
    }

    private void getDataContent(String limit,String offset,String month,String year){
        // The spinner runs until setDataContent or an error path calls stopImage.
        rotateImage();
        pdfCellList = new ArrayList<PDFCell>();
        // Each request fills its own list, so a reply to an earlier request cannot add to it.
        final List<PDFCell> cells = pdfCellList;
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArray = jObj.getJSONArray("data");

                    for (int i = 0; i < jArray.length(); i++) {
                        // Each element needs the string keys id, url, image and title. A missing
                        // key throws JSONException, which ends the loop and keeps the cells parsed
                        // before it.
                        JSONObject j_content = jArray.getJSONObject(i);
                        PDFCell cell = new PDFCell();
                        cell.id = j_content.getString("id");
                        cell.url = j_content.getString("url");
                        cell.image = j_content.getString("image");
                        cell.title = j_content.getString("title");

                        cells.add(cell);
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                }
                // Reached after a JSONException too, so the spinner stops and the grid shows
                // whatever was parsed, possibly nothing.
                setDataContent();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No HTTP reply arrived at all, for example on a timeout or with no connection.
                if(error.networkResponse == null){
                    Toast.makeText(PdfActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    stopImage();
                    return;
                }
                String redirectUrl = "";
                int statusCode = error.networkResponse.statusCode;
                // Redirects are followed by hand, with a new GET to the Location header.
                if ((301 == statusCode)
                        || (302 == statusCode)
                        || (303 == statusCode)) {

                    redirectUrl = error.networkResponse.headers.get("Location");


                    // This request reuses successListener, so its reply fills the same cells list.
                    // It sends no custom headers, and if it fails the activity closes.
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, redirectUrl,
                            successListener,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    PdfActivity.this.finish();
                                }
                            });

                    // The same policy as the first request: 70000 ms per attempt and no retry.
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
                }
                else{
                    Toast.makeText(PdfActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    stopImage();
                }
            }
        };

        // With limit 20, offset 0 and empty month and year, the path after Api.apiIssue is
        // "/20/0//", followed by Api.apiRelated1 and the token.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Api.baseUrl+Api.apiIssue+"/"+limit+"/"+offset+"/"+month+"/"+year+Api.apiRelated1+Api.Token,
                successListener,
                errorListener){

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is sent in the X-CSRF-Token header as well as at the end of the URL.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("X-CSRF-Token", Api.Token);
                return headers;
            }
        };

        // Each attempt may take 70000 ms. retry rethrows the error, so Volley makes no second
        // attempt and errorListener runs at once.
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

    }
}
