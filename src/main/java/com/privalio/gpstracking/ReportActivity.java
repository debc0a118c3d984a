/*
 * Shows a report for one device over a time range passed in the launching intent: a header of
 * speed, distance and engine-time figures, and a list of trips. onCreate reads the device id and
 * range, shows a loading dialog, and starts two asynchronous requests through the application's
 * web service. The summary callback fills the header and dismisses the dialog, while the trip
 * callback copies trips into myList and attaches a ReportAdapter. The full-view button or a tapped
 * trip opens DrawTrip with the device id, the name taken from the summary, and either the whole
 * range or that trip's bounds.
 */
package com.privalio.gpstracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privalio.gpstracking.Model.Report.Summary;
import com.privalio.gpstracking.Model.Report.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    Context context = this;
    /**
     * Backing list handed to ReportAdapter; trips are only appended to it, never removed.
     */
    ArrayList<Trip> myList = new ArrayList<Trip>();
    private ProgressDialog progress;
    private ListView reportList;
    private long deviceId;
    public String start;
    public String end;
    /**
     * Static, so they keep the last tapped trip's formatted bounds across instances; only
     * TripListClick writes them.
     */
    public static String startFrom = "";
    public static String endTo = "";
    /**
     * Set only by displaySummary, so it is still null if a DrawTrip intent is sent before a
     * summary arrives.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_view);
        reportList = (ListView) findViewById(R.id.txtReportView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Button fullview = (Button) findViewById(R.id.full_view);

        // The id arrives as a string extra; Long.parseLong throws NumberFormatException if it is
        // missing or not numeric.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = getIntent().getStringExtra("start");
        end = getIntent().getStringExtra("end");

        // Only displaySummary dismisses this dialog, so it stays up until a non-null summary entry
        // arrives unless the user cancels it.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // The two requests are enqueued independently, so summary and trip results may arrive in
        // either order.
        fetchSummary(deviceId, start, end);
        fetchTrip(deviceId, start, end);

        fullview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(ReportActivity.this, DrawTrip.class);
                // This button sends the full requested range under the keys DrawTrip reads, not
                // one trip's bounds.
                myIntent.putExtra("device_Id", String.valueOf(deviceId));
                myIntent.putExtra("startTimeMap", start);
                myIntent.putExtra("endTimeMap", end);
                myIntent.putExtra("name", name);
                ReportActivity.this.startActivity(myIntent);

            }

        });
    }

    private void fetchTrip(final long deviceId, final String start, final String end) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit client, WebService service) {
                Call<List<Trip>> call = service.getTrip(deviceId, start, end);
                call.enqueue(new WebServiceCallback<List<Trip>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(final Response<List<Trip>> response) {
                        // Each returned trip is copied into a fresh Trip before being appended;
                        // only the eight fields set below carry over.
                        List<Trip> report = response.body();
                        for (int i = 0; i < report.size(); i++) {

                            Trip trip = new Trip();
                            long distance = report.get(i).getDistance();
                            long avgspeed = report.get(i).getAverageSpeed();
                            long maxspeed = report.get(i).getMaxSpeed();
                            long duration = report.get(i).getDuration();
                            trip.setStartAddress(report.get(i).getStartAddress());
                            trip.setEndAddress(report.get(i).getEndAddress());
                            trip.setStartTime(report.get(i).getStartTime());
                            trip.setEndTime(report.get(i).getEndTime());
                            trip.setDistance(distance);
                            trip.setAverageSpeed(avgspeed);
                            trip.setMaxSpeed(maxspeed);
                            trip.setDuration(duration);
                            myList.add(trip);
                        }
                        // A new adapter is set on the shared list each time, and clicks are routed
                        // to TripListClick rather than to the activity's own onItemClick.
                        reportList.setAdapter(new ReportAdapter(ReportActivity.this.context, myList));
                        reportList.setOnItemClickListener(new TripListClick());
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, final View view, final int position, long id) {

        // Shows a 1-based position and the trip's string form. The list's listener is replaced by
        // TripListClick once trips load.
        Toast toast = Toast.makeText(getApplicationContext(), "Item " + (position + 1) + ": " + String.valueOf(myList.get(position)), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }


    /**
     * Requests the summary for the same device and range; each non-null entry is passed to
     * displaySummary in turn, so with several entries the last one's values stay on screen.
     */
    public void fetchSummary(final long deviceId, final String start, final String end) {

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit client, WebService service) {
                Call<List<Summary>> call = service.getSummary(deviceId, start, end);
                call.enqueue(new WebServiceCallback<List<Summary>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(final Response<List<Summary>> response) {
                        List<Summary> report = response.body();

                        for (final Summary summary : report) {
                            if (summary != null) {
                                displaySummary(summary);
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    private void displaySummary(Summary summary) {
        progress.dismiss();

        long distance = summary.getDistance();
        long avgSpeed = summary.getAverageSpeed();
        long maxSpeed = summary.getMaxSpeed();
        long engineHours = summary.getEngineHours();

        // knots to km/h
        float maxSpeed_KM = (float) (maxSpeed * 1.852);
        float avgSpeed_KM = (float) (avgSpeed * 1.852);

        // Math.round gives an int count of hundredths, which is cast back to float before dividing
        // by 100. For 7 knots, 12.964 becomes 1296 and then 12.96; 10 knots stays 18.52.
        maxSpeed_KM = (float) Math.round(maxSpeed_KM * 100) / 100;
        String maxSpeed_KM_STRING = maxSpeed_KM + " Km/h";
        avgSpeed_KM = (float) Math.round(avgSpeed_KM * 100) / 100;
        String avgSpeed_KM_STRING = avgSpeed_KM + " Km/h";

        // Integer division truncates metres to whole kilometres: 2500 shows as 2 Km, and anything
        // under 1000 as 0 Km.
        long dist = distance / 1000;
        String KM_distance = dist + " Km";

        // Engine time is in milliseconds: 5,400,000 gives 1 from the division and 30 from the
        // remainder divided by 60000, shown as 1hs 30Min.
        String hrs = engineHours / 3600000 + "hs";
        String Min = engineHours % 3600000 / 60000 + "Min";
        String engine_Hours = hrs + " " + Min;

        // Kept for the DrawTrip intents sent by the button and by TripListClick.
        name = summary.getDeviceName();

        ((TextView) findViewById(R.id.deviceName)).setText(summary.getDeviceName());
        ((TextView) findViewById(R.id.txtAvgSpeed)).setText(avgSpeed_KM_STRING);
        ((TextView) findViewById(R.id.txtMaxSpeed)).setText(maxSpeed_KM_STRING);
        ((TextView) findViewById(R.id.txtDistance)).setText(KM_distance);
        ((TextView) findViewById(R.id.txtEngineHr)).setText(engine_Hours);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this activity, and returning true stops the superclass
        // from handling it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Installed once trips load; it reads the trip from the adapter by position and opens DrawTrip
     * limited to that trip's start and end.
     */
    private class TripListClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Trip trip = (Trip) ReportActivity.this.reportList.getAdapter().getItem(position);
            // The formatter is fixed to UTC so that the times sent match the literal Z suffix in
            // the pattern.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Also stored in the static fields, where they outlive this activity.
            startFrom = simpleDateFormat.format(trip.getStartTime());
            endTo = simpleDateFormat.format(trip.getEndTime());

            Intent myIntent = new Intent(ReportActivity.this, DrawTrip.class);
            myIntent.putExtra("name", name);
            myIntent.putExtra("device_Id", String.valueOf(deviceId));
            myIntent.putExtra("startTimeMap", startFrom);
            myIntent.putExtra("endTimeMap", endTo);
            ReportActivity.this.startActivity(myIntent);
        }
    }
}
