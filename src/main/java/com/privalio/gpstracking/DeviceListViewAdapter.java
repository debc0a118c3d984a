/*
 * Feeds a ListView with device rows, each showing the name, the address, a status icon and a
 * Portuguese status line built from the speed and the age of the last fix. The adapter keeps two
 * lists. It displays the caller's list and rewrites it in place when filtering, and it keeps a
 * private copy taken at construction as the full set to filter from. Each getView call recomputes
 * the elapsed time against the current clock.
 */
package com.privalio.gpstracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DeviceListViewAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
    /**
     * The list that is shown and counted; it is the caller's own list, so filter also changes what
     * the caller holds.
     */
    List<Device> modelList;
	/**
	 * Snapshot of every device at construction; filter always searches this copy, never the shown
	 * list.
	 */
	ArrayList<Device> myDeviceList;
    public DeviceListViewAdapter(Context context, List<Device> modelList) {
        this.context = context;
        this.modelList = modelList;
		this.myDeviceList = new ArrayList<Device>();
		this.myDeviceList.addAll(modelList);
		inflater = LayoutInflater.from(this.context);
    }
 
    @Override
    public int getCount() {
        return modelList.size();
    }
 
    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item, which equals position unless
        // an earlier element compares equal.
        return modelList.indexOf(getItem(position));
    }

	 
    @Override
    public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled row already carries its ViewHolder in the tag, so the view lookups run only
		// once per inflated row.
		if(view == null){
			view = inflater.inflate(R.layout.list_item, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}

		Device device = (Device) getItem(position);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
		// Speed is treated as knots, and 1.852 converts it to km/h, so 10 knots gives 18.52.
		double speedinKm = device.getSpeed() * 1.852;
		Date currentDate = new Date();
		Date fixtime = device.getFixTime();
		long timeDiff = currentDate.getTime() - fixtime.getTime();
        long diffDays = timeDiff / (24 * 60 * 60 * 1000);
        long remainderAfterDays = timeDiff % (24 * 60 * 60 * 1000);
        long diffHours = remainderAfterDays / (60 * 60 * 1000);
        long remainderAfterHours = remainderAfterDays % (60 * 60 * 1000);
        long diffMinutes = (remainderAfterHours) / (60 * 1000);
        // Breaks the gap into days, hours, minutes and seconds; for example, 90,061,000 ms gives 1
        // day, 1 h, 1 min, 1 s.
        long diffSeconds = ((timeDiff / 1000) % 60);

        String days = Long.toString(diffDays);
        String hours = Long.toString(diffHours);
        String minutes = Long.toString(diffMinutes);
        String seconds = Long.toString(diffSeconds);
		String stopDuration="";

        // Omits leading zero units: 3,723,000 ms gives "1hs 2min 3seg ", and 63,000 ms gives "1min
        // 3seg ".
        if(diffDays == 0 && diffHours != 0){
            stopDuration = hours+"hs "+minutes+"min "+seconds+"seg ";
        }else if(diffDays == 0  && diffHours == 0 ){
            stopDuration = minutes+"min "+seconds+"seg ";
        }else{
            stopDuration = days+"dia(s) "+hours+"hs "+minutes+"min "+seconds+"seg ";
        }

		String deviceStatus="";
		// An online device counts as moving only when its speed is at least 3 km/h and its fix is
		// under a minute old; otherwise it is shown as stopped for the elapsed time.
		if(Objects.equals(device.getStatus(), "online") && speedinKm < 3){
			deviceStatus = "Parado a "+stopDuration;
		}else if(Objects.equals(device.getStatus(), "online") && timeDiff >= 60 * 1000){
			deviceStatus = "Parado a "+stopDuration;
		}else if(Objects.equals(device.getStatus(), "online") && timeDiff < 60 * 1000){
			deviceStatus = "Em movimento a "+String.format("%.1f",speedinKm)+" km/h";
		}else if(Objects.equals(device.getStatus(), "unknown")){
			deviceStatus = "Desconhecido a "+stopDuration;
		}else{
			deviceStatus = "Desligado a "+stopDuration;
		}

        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
        holder.status.setImageResource(device.getImageId());
        holder.viewStatus.setText(deviceStatus);
        return view;
    }

    private class ViewHolder{
	    TextView name;
	    ImageView status;
	    TextView address;
		TextView viewStatus;
	    public ViewHolder(View v){
	    	name = (TextView)v.findViewById(R.id.textDeviceName);
            status = (ImageView)v.findViewById(R.id.statusImage);
            address= (TextView)v.findViewById(R.id.viewAddress);
			viewStatus = (TextView) v.findViewById(R.id.viewStatus);
		}
    }

	/**
	 * Matches names by case-insensitive substring against the snapshot, rebuilds the shown list
	 * and notifies the ListView; an empty query restores every device.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		modelList.clear();
		if (charText.length() == 0) {
			modelList.addAll(myDeviceList);
		}
		else
		{
			for (Device d : myDeviceList)
			{
				if (d.getName().toLowerCase(Locale.getDefault()).contains(charText))
				{
					modelList.add(d);
				}
			}
		}
		notifyDataSetChanged();
	}
}
