/*
 * Lists the user's devices and returns the picked device id to the hosting activity. onCreate
 * shows a progress dialog and starts a two-step fetch. GetDevices stores every device by id in a
 * map and then calls GetPositions, which takes the last position of each device, merges it with
 * the stored device into a new row and builds the adapter. A search action in the options menu
 * filters that adapter by name as the user types. Tapping a row sets the activity result and
 * finishes the activity.
 */
package com.privalio.gpstracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesFragment extends Fragment {
	ArrayList<Device> arrayList = new ArrayList<Device>();
	ListView listView;
	String[] title;
	String[] description;
	int[] icon;
	DeviceListViewAdapter adapter;
	private ProgressDialog progress;
	public static final String EXTRA_DEVICE_ID = "deviceId";
	/**
	 * Devices keyed by id. GetDevices fills this map, and GetPositions reads it to add the name,
	 * status and category to each position.
	 */
	private Map<Long, Device> devices = new HashMap<Long, Device>();

	private AlertDialog alert;
	private AlertDialog.Builder builder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the search action is added.
		setHasOptionsMenu(true);
		progress= new ProgressDialog(getContext());
		progress.setMessage(getString(R.string.app_loading));
		progress.setCancelable(true);
		this.builder = new AlertDialog.Builder(getContext());
		// Shown before the fetch starts and dismissed only at the end of a successful
		// GetPositions.
		progress.show();
		GetDevices();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		final MenuItem myActionMenuItem = menu.add("Search");
		myActionMenuItem.setIcon(R.drawable.ic_action_search);
		myActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		SearchView sv = new SearchView(getActivity());
		// Tints the SearchView's built-in close button, search icon and text field white.
		ImageView closeButton=(ImageView) sv.findViewById(R.id.search_close_btn);
		ImageView magImage = (ImageView) sv.findViewById(R.id.search_button);
		closeButton.setColorFilter(getResources().getColor(R.color.white));
		magImage.setColorFilter(getResources().getColor(R.color.white));

		EditText searchText = (EditText) sv.findViewById(R.id.search_src_text);
		searchText.setTextColor(getResources().getColor(R.color.white));
		searchText.setHintTextColor(getResources().getColor(R.color.white));
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Queries under 3 characters are consumed with a toast, while longer ones pass
				// through; live filtering happens in onQueryTextChange instead.
				if(s.length() < 3){
					Toast.makeText(getActivity(), "Sua pesquisa não deve ter menos de três caracteres", Toast.LENGTH_LONG).show();
					return true;
				}else {
					return false;
				}
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// The adapter is set only after the positions load; typing earlier filters nothing.
				if (adapter == null) {
					return true;
				}
				// An empty query restores the full list and also clears any ListView text filter.
				if(TextUtils.isEmpty(s)){
					adapter.filter("");
					listView.clearTextFilter();
				}else {
					adapter.filter(s);
				}
				return true;
			}
		});
		myActionMenuItem.setActionView(sv);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_devices, container, false);
		// Kept in a field because GetPositions later sets the adapter and the click listener on
		// it.
		listView = (ListView) view.findViewById(R.id.listView);
		return view;
	}

	public void GetDevices() {
		MainApplication app = (MainApplication) getActivity().getApplication();
		app.getServiceAsync(new MainApplication.GetServiceCallback() {
			@Override
			public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
				Call<List<Device>> call = service.getDevices();
				call.enqueue(new WebServiceCallback<List<Device>>(getActivity()) {
					@Override
					public void onSuccess(final Response<List<Device>> response) {
						// Null entries are skipped, and a later device with the same id replaces
						// an earlier one.
						for (Device d: response.body()) {
							if(d != null)
							devices.put(d.getId(),d);
						}
						// Runs only after the device map is filled, because each position needs
						// its device from the map.
						GetPositions();
					}
				});
			}

			@Override
			public boolean onFailure() {
				return false;
			}
		});
	}

	public void GetPositions() {
		MainApplication app = (MainApplication) getActivity().getApplication();
		app.getServiceAsync(new MainApplication.GetServiceCallback() {
			@Override
			public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
				Call<List<Position>> call = service.getLastPositions();
				call.enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
					@Override
					public void onSuccess(final Response<List<Position>> response) {
						Resources resources = getResources();
							// Builds one row per position rather than per device, so a device
							// without a position gets no row.
							for (Position p : response.body()) {
							long deviceId = p.getDeviceId();
							Device row = new Device();
								double speedinKm = p.getSpeed() * 1.852;
							Date currentDate = new Date();
							Date fixtime = p.getFixTime();
							long timeDeff = currentDate.getTime() - fixtime.getTime();
							// Whole minutes since the fix; for example, a gap of 1 h 5 min gives
							// diffM = 65.
							long diffM = timeDeff / 60000;
							// Picks a drawable named marker_<category>_<state> through
							// getIdentifier, which returns 0 when no such drawable exists. The
							// state follows the adapter's rules. For category car, online, 40 km/h
							// and a fix 30 s old, diffM is 0 and the icon is marker_car_online.
							// The same device at 2 km/h gives marker_car_static. Unknown or other
							// statuses give _offline.
							if (Objects.equals(devices.get(deviceId).getStatus(), "online") && speedinKm < 3) {
							row.setImageId(resources.getIdentifier("marker_" + devices.get(deviceId).getCategory()+"_static", "drawable", getContext().getPackageName()));
									} else if(Objects.equals(devices.get(deviceId).getStatus(), "online") && diffM >= 1){
												row.setImageId(resources.getIdentifier("marker_" + devices.get(deviceId).getCategory()+"_static", "drawable", getContext().getPackageName()));
									}else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && diffM < 1) {
										row.setImageId(resources.getIdentifier("marker_" + devices.get(deviceId).getCategory()+"_online", "drawable", getContext().getPackageName()));
									} else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
										row.setImageId(resources.getIdentifier("marker_" + devices.get(deviceId).getCategory()+"_offline", "drawable", getContext().getPackageName()));
									}else {
										row.setImageId(resources.getIdentifier("marker_" + devices.get(deviceId).getCategory()+"_offline", "drawable", getContext().getPackageName()));
									}
							// Position data (address, speed, fix time) comes from p; the id, name,
							// status and update time come from the stored device.
							row.setAddress(p.getAddress());
								row.setName(devices.get(deviceId).getName());
								row.setId(devices.get(deviceId).getId());
								row.setStatus(devices.get(deviceId).getStatus());
								row.setPositionId(devices.get(deviceId).getPositionId());
								row.setSpeed(p.getSpeed());
								row.setFixTime(p.getFixTime());
								row.setLastUpdate(devices.get(deviceId).getLastUpdate());
							// Rows are appended to arrayList, which this method does not clear.
							arrayList.add(row);
						}
						// The adapter displays arrayList itself, so search filtering rewrites this
						// list in place.
						adapter = new DeviceListViewAdapter(getContext(), arrayList);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Activity activity = getActivity();
								if (activity != null) {

									// Reads through the adapter, so the position refers to the
									// filtered rows currently shown.
									Device itemAtPosition = (Device) listView.getAdapter().getItem(position);
									Intent intent = new Intent().putExtra(EXTRA_DEVICE_ID, itemAtPosition.getId());
									// Returns the chosen device id to the host activity with
									// the result code the map waits for.
									activity.setResult(MapFragment.RESULT_SUCCESS, intent);
									activity.finish();

								}

							}
						});
						progress.dismiss();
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
