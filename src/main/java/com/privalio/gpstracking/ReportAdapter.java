/*
 * Turns the shared list of trips into rows for the report screen. getView reuses recycled row
 * views through a view holder kept in each row's tag, then formats a trip's times, dates,
 * addresses and figures into that holder's text views. The other overrides index into the list the
 * adapter was given.
 */
package com.privalio.gpstracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Report.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReportAdapter extends BaseAdapter {
    ArrayList<Trip> myList = new ArrayList<Trip>();
    LayoutInflater inflater;
    Context context;

    public ReportAdapter(Context context, ArrayList<Trip> myList) {
        // Keeps the caller's list object itself, so later changes to that list are what this
        // adapter reads.
        this.myList = myList;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int position) {
        return myList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at this position, which is
        // position itself whenever no earlier entry compares equal.
        return myList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        MyViewHolder holder;

        // A new row is inflated and its views are looked up once into a holder stored as the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_view, parent, false);
            holder = new MyViewHolder(vi);
            vi.setTag(holder);
        } else {
            holder = (MyViewHolder) vi.getTag();
        }

        Trip report = (Trip) getItem(position);
        String stime;
        String etime;
        String sDate;
        String eDate;

        String maxSpeed;
        String sAddress;
        String eAddress;
        String avgSpeed;
        String distance;
        String hrs;
        String Min;
        String engine_Hours;

        // Both formatters use the device's default time zone; times use a 12-hour clock with an
        // AM/PM marker.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        stime = timeFormat.format(report.getStartTime());
        etime = timeFormat.format(report.getEndTime());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        sDate = dateFormat.format(report.getStartTime());
        eDate = dateFormat.format(report.getEndTime());

        // A missing address shows a placeholder string instead of null.
        if (report.getStartAddress() == null) {
            sAddress = "Carregando...";
        } else {
            sAddress = report.getStartAddress();
        }

        if (report.getEndAddress() != null) {
            eAddress = report.getEndAddress();
        } else {
            eAddress = "Carregando...";
        }

        // Same conversions as the activity's header: metres truncated to kilometres, whole knots
        // times 1.852 rounded to hundredths, and milliseconds split into hours and leftover
        // minutes (3,900,000 gives 1hs 5Min).
        long dis = report.getDistance() / 1000;
        distance = dis + " Km";

        long duration = report.getDuration();

        float maxspeed_KM = (float) (report.getMaxSpeed() * 1.852);
        maxspeed_KM = (float) Math.round(maxspeed_KM * 100) / 100;
        maxSpeed = maxspeed_KM + " Km/h";

        float avgspeed_km = (float) (report.getAverageSpeed() * 1.852);
        avgspeed_km = (float) Math.round(avgspeed_km * 100) / 100;
        avgSpeed = avgspeed_km + " Km/h";

        hrs = duration / 3600000 + "hs";
        Min = duration % 3600000 / 60000 + "Min";
        engine_Hours = hrs + " " + Min;

        holder.startAddress.setText(sAddress);
        holder.endAddress.setText(eAddress);
        holder.startTime.setText(stime);
        holder.endTime.setText(etime);
        holder.startDate.setText(sDate);
        holder.endDate.setText(eDate);
        // Duration, speeds and distance are joined into one labelled string in the distance view.
        holder.distance.setText(
                "Duração :" + engine_Hours + " - Velocidade média : "
                        + avgSpeed + " - Velocidade máxima : "
                        + maxSpeed + " - Distância : " + distance
        );

        return vi;
    }

    /**
     * Caches the seven text views of one row so they are looked up only when the row is first
     * inflated.
     */
    private class MyViewHolder {

        TextView startAddress;
        TextView endAddress;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView startDate;
        TextView endDate;

        public MyViewHolder(View vi) {
            startAddress = (TextView) vi.findViewById(R.id.txtStartAddress);
            endAddress = (TextView) vi.findViewById(R.id.txtEndAddress);
            startTime = (TextView) vi.findViewById(R.id.txtStartTime);
            endTime = (TextView) vi.findViewById(R.id.txtEndtime);
            distance = (TextView) vi.findViewById(R.id.txtDistance);
            startDate = (TextView) vi.findViewById(R.id.txtStartDate);
            endDate = (TextView) vi.findViewById(R.id.txtEndDate);
        }

    }

}
