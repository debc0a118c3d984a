/*
 * Shows a live map of tracked vehicles, with a bottom sheet of details for the one the user picks.
 * When the map is ready, the fragment loads the device list through the application's web service
 * and then opens a web socket. Each JSON update from the socket is parsed on the handler's thread
 * into the devices and positions maps and drawn as a rotating icon marker plus a name label per
 * device. The selection lives in device_id (0 means none) and track: markers, map clicks and the
 * device list result set them, and the toolbar buttons and menu read them. Lost sockets and
 * connectivity broadcasts open a retry dialog that rebuilds the socket, and a token broadcast
 * pushes the user's notification token to the server.
 */
package com.privalio.gpstracking;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Update;
import com.privalio.gpstracking.Model.User;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Map screen fragment. It implements OnMapReadyCallback so onCreateView can pass itself to
 * getMapAsync.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {


    /**
     * Result code expected back from the device list. onActivityResult handles only this value
     * together with REQUEST_DEVICE.
     */
    public static final int RESULT_SUCCESS = 1;
    /**
     * Request code for the device list started by startActivityForResult. It shares the value 1
     * with LOCATION_PERMISSION_REQUEST_CODE, but the two go to different callbacks.
     */
    public static final int REQUEST_DEVICE = 1;
    /**
     * When true, each incoming position recenters the camera on the selected device. A marker
     * click or a pick from the device list sets it, and a map click or resetMap clears it.
     */
    private Boolean track = false;


    /**
     * Returns whether onMapReady has run yet. While the map is still null it shows a toast, so the
     * user knows the tap had no effect.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Applies the traffic toggle to the map and swaps the button's background between its lit and
     * dim images. onMapReady also calls it, so a toggle set before the map loaded still takes
     * effect.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), "Tráfego ativado", Toast.LENGTH_SHORT).show();
            ImageSpan is = new ImageSpan(getContext(), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(is.getDrawable());
        } else {
            map.setTrafficEnabled(false);
            ImageSpan is = new ImageSpan(getContext(), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(is.getDrawable());
        }
    }

    /**
     * Switches between the satellite and normal map types from the layer toggle. Unlike
     * updateTraffic, it returns silently if the map is not ready.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            ImageSpan is = new ImageSpan(getContext(), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(is.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan is = new ImageSpan(getContext(), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(is.getDrawable());
        }
    }

    /**
     * Id of the selected device, where 0 means nothing is selected. Every button and menu action
     * that needs a vehicle compares it with 0 first.
     */
    public long device_id;
    /**
     * Report settings dialog, shown from the report menu item with the selected device id as its
     * argument.
     */
    private ReportConfigure reportConfigure;
    private FragmentTransaction fragmentTransaction;
    /**
     * Loading dialog shown in onCreateView. It is dismissed on the first socket message, on a
     * handled position, or on any failure path.
     */
    private ProgressDialog progress;
    /**
     * Dialog builder shared by retryDialog and internetStatusReceiver. Each use sets the message
     * and buttons again before creating a new alert.
     */
    private AlertDialog.Builder builder;
    private ToggleButton traffic;
    private ToggleButton mapLayer;
    private ToggleButton refresh;
    private ToggleButton deviceInfoButton;
    private ToggleButton streetView;
    private ToggleButton direction;
    private ToggleButton sendCommand;
    private ImageView statusImage;
    /**
     * Drawable resource id of the marker icon chosen in handleMessage for the device being
     * processed.
     */
    private int customIcon;
    private String status;
    private String address;
    /**
     * Time since the last fix, formatted as days, hours, minutes and seconds. It is rebuilt for
     * each position.
     */
    private String diff;
    private Position position;


    /**
     * Every vehicle marker in creation order, used to compute bounds that fit all vehicles. Name
     * label markers are not added here.
     */
    List<Marker> markersList = new ArrayList<>();

    /**
     * Centers the camera on the stored position of the given device and keeps the current zoom.
     * Both branches dismiss the loading dialog; an empty positions map only shows a toast.
     */
    public void moveCamera(long id) {
        if (!positions.isEmpty()) {
            // The fetched position is kept in the field, not a local.
            position = positions.get(id);
            float zoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoom).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(getContext(), "Sem Dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * Handles the device chosen in the device list. If that device already has a position, it
     * becomes the selection, tracking starts, the sheet expands and the camera zooms to 18 on it.
     * A device with no known position is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            long id = data.getLongExtra(DevicesFragment.EXTRA_DEVICE_ID, 0);
            Position position = positions.get(id);
            if (position != null) {
                device_id = id;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(18
                ).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Request code for the fine location permission request made from onMapReady.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Set only in onMapReady. Code that can run before then must check it for null.
     */
    private GoogleMap map;
    private UiSettings mUiSettings;
    MapView mapView;


    private AlertDialog alert;
    View dialogView;

    /**
     * Local broadcast manager, obtained in onCreate. It sends the login event and receives token
     * events.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Called once the map is available. It configures the map and wires marker and map clicks, and
     * only then starts the server connection, because socket handling adds markers and moves the
     * camera and so needs map set.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        updateTraffic();
        // Zoom is capped at 18, the same level used when a vehicle is selected.
        this.map.setMaxZoomPreference(18.0f);
        mUiSettings = this.map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setCompassEnabled(false);
        // The my-location layer is enabled only when fine location is granted. Otherwise a
        // permission request is made, and nothing here turns the layer on later.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(true);
        } else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, false);
        }

        // Setting onclick event listener for the map
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Both the vehicle marker and its name label carry the device id as a Long tag, so
                // clicking either one selects the same device. Returning true consumes the click.
                device_id = (Long) marker.getTag();
                track = true;
                updateBottomSheetContent();
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)).zoom(18).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                return true;
            }
        });

        // A tap on empty map clears the selection and hides the sheet; the camera stays where it
        // is.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                device_id = 0;
                track = false;
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        // Called last, after map and both listeners are set, because the service callback animates
        // the camera and socket updates add markers.
        createWebSocket();
    }

    /**
     * Clears the selection and fits the camera to every vehicle marker with 200 pixels of padding.
     * The camera move goes through the map-loaded callback instead of being applied directly.
     */
    public void resetMap() {
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();


            // LatLngBounds.Builder.build needs at least one point, which the empty check above
            // guarantees.
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }

            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Move camera.
                    map.animateCamera(cu);
                }
            });
            Toast.makeText(getContext(), "Mostrando todos os veículos", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Veículo não conectado", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Enables this fragment's options menu and gets the local broadcast manager before onStart
     * uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Finds the toolbar buttons and asks the child map fragment for the map asynchronously. It
     * then sets each button's first image, wires the click handlers, shows the loading dialog, and
     * hides the bottom sheet until a vehicle is selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = (ToggleButton) layout.findViewById(R.id.layer_traffic);
        mapLayer = (ToggleButton) layout.findViewById(R.id.map_layer);
        refresh = (ToggleButton) layout.findViewById(R.id.reset_map);
        statusImage = (ImageView) layout.findViewById(R.id.status_image);
        deviceInfoButton = (ToggleButton) layout.findViewById(R.id.device_info);
        streetView = (ToggleButton) layout.findViewById(R.id.street_view);
        direction = (ToggleButton) layout.findViewById(R.id.direction);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, so the traffic and layer handlers below can fire before map is
        // set; both guard against that.
        mapFragment.getMapAsync(this);
        dialogView = inflater.inflate(R.layout.view_settings, null);

        // The first images match the unchecked state of the traffic and layer toggles.
        ImageSpan imgSpan = new ImageSpan(getContext(), R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(imgSpan.getDrawable());
        imgSpan= new ImageSpan(getContext(), R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(imgSpan.getDrawable());
        imgSpan = new ImageSpan(getContext(), R.drawable.refresh);
        refresh.setBackgroundDrawable(imgSpan.getDrawable());
        imgSpan = new ImageSpan(getContext(), R.drawable.ic_info);
        deviceInfoButton.setBackgroundDrawable(imgSpan.getDrawable());
        imgSpan = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(imgSpan.getDrawable());
        imgSpan = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(imgSpan.getDrawable());
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Street view needs the selected device's stored position. With nothing selected,
                // a dialog asks the user to pick a vehicle first.
                if (device_id == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Por favor, selecione um Veículo")
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Selecione um Veículo");
                    alert.show();

                } else {
                    // Coordinates are passed as strings under the latitude and longitude extras.
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                    startActivity(intent);
                }
            }
        });
        deviceInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device_id == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Por favor, selecione um Veículo")
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Selecione um Veículo");
                    alert.show();

                } else {
                    // The device id is passed as a string under the deviceId extra.
                    Intent intent = new Intent(getContext(), DevicesInfoActivity.class);
                    intent.putExtra("deviceId", String.valueOf(device_id));
                    startActivity(intent);
                }
            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Directions read the selected device's vehicle marker, so a selection is required
                // first.
                if (device_id == 0) {
                    AlertDialog alert = new AlertDialog.Builder(getContext())
                            .setMessage("Por favor, selecione um Veículo").setNegativeButton("OK", null).create();
                    alert.setTitle("Selecione um Veículo");
                    alert.show();
                    return;
                }
                // Builds a maps directions link with path maps/dir/, api=1, and the vehicle
                // marker's current coordinates as destination (for example
                // destination=-23.5,-46.6). It is opened with any app that handles the link.
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https").authority("www.google.com")
                        .appendPath("maps").appendPath("dir").appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);
                startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment.this.resetMap();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment.this.updateMapType();
            }
        });
        // The progress dialog is cancelable, so the user can close it while waiting for the first
        // update.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();

        // When collapsed the sheet peeks 200 pixels. It can be hidden and starts hidden;
        // selections expand it.
        bottomSheet = layout.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment.this.updateTraffic();
            }
        });
        return layout;
    }

    /**
     * Menu actions. Report needs a selected device, like the buttons do. The devices item opens
     * the list for a result that onActivityResult handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_report:
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Por favor, selecione um Veículo")
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Selecione um Veículo");
                    alert.show();
                } else {
                    Bundle args = new Bundle();
                    args.putString("deviceID", String.valueOf(device_id));
                    // Uses the activity's platform fragment manager, matching the
                    // android.app.FragmentTransaction type of this field.
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(args);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");
                }
                return true;

            // Opens a fixed support chat link in whatever app handles it.
            case R.id.whatsapp:
                String url = "http://api.whatsapp.com/send?1=pt_BR&phone=5511900000000&text=Necessito%20de%20Suporte.";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            case R.id.web_view:
                Intent startIntent = new Intent(getContext(), WebViewActivity.class);
                startActivity(startIntent);
                return true;
            // Log-out clears the stored authenticated flag and password, cancels the socket and
            // drops the application's service, then finishes the activity and opens the login
            // screen.
            case R.id.action_logout:
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) getActivity().getApplication()).removeService();
                getActivity().finish();
                startIntent = new Intent(getContext(), LoginActivity.class);
                startActivity(startIntent);
                return true;
            // The result comes back through onActivityResult with REQUEST_DEVICE.
            case R.id.action_devices:
                startIntent = new Intent(getContext(), DevicesActivity.class);
                startActivityForResult(startIntent, REQUEST_DEVICE);
                return true;
            case R.id.action_about:
                startIntent = new Intent(getContext(), AboutActivity.class);
                startActivity(startIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handler bound to the looper of the thread that creates the fragment. Socket messages and
     * HTTP failures are posted through it, so map and view work runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Jackson mapper that parses each socket message into an Update.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Devices by id, filled from the first device list and from socket updates. A position is kept
     * only if its device is in here.
     */
    private Map<Long, Device> devices = new HashMap<>();
    /**
     * Latest position per device id; each new one replaces the old one.
     */
    private Map<Long, Position> positions = new HashMap<>();
    /**
     * Vehicle marker per device id. It is created on a device's first position and moved after
     * that.
     */
    private Map<Long, Marker> markers = new HashMap<>();
    /**
     * Name label marker per device id, kept at the same point as its vehicle marker.
     */
    private Map<Long, Marker> markersTitle = new HashMap<>();

    /**
     * Fills the bottom sheet for the selected device from its latest position and device status.
     * It does nothing while device_id is 0.
     */
    private void updateBottomSheetContent() {
        if (device_id != 0) {
            // The pattern uses a 12-hour clock with an AM/PM marker.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
            double speed = positions.get(device_id).getSpeed();
            // Position speed is treated as knots. One knot is 1.852 km/h, so 10 knots shows as
            // 18.5 km/h.
            double speedKm = speed * 1.852;
            Date date = new Date();
            Date hora = positions.get(device_id).getFixTime();
            // Splits the age of the fix into parts. For 90061000 ms: days = 1; hours = (90061000 -
            // 86400000) / 3600000 = 1; minutes = 61000 / 60000 = 1; seconds = 90061 % 60 = 1.
            long difference = date.getTime() - hora.getTime();
            long days = difference / (1000 * 60 * 60 * 24);
            // The 1000L factors keep the products in long. In int, days times 86400000 would
            // overflow from 25 days on.
            long hours = (difference - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60);
            long min = (difference - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
            long sec = (difference / 1000) % 60;
            String sdays = Long.toString(days);
            String shours = Long.toString(hours);
            String smin = Long.toString(min);
            String ssec = Long.toString(sec);
            // Days appear only when nonzero, and hours only when days or hours are nonzero.
            // Minutes and seconds are always shown.
            if (days == 0 && hours != 0) {
                diff = shours + "hs " + smin + "min " + ssec + "seg ";
            } else if (days == 0 && hours == 0) {
                diff = smin + "min " + ssec + "seg ";
            } else {
                diff = sdays + "dia(s) " + shours + "hs " + smin + "min " + ssec + "seg ";
            }
            // Checks run in order. An online device under 3 km/h reads as stopped even when its
            // fix is fresh, so moving needs at least 3 km/h and a fix younger than 60 seconds.
            // Unknown has its own text, and any other status counts as switched off.
            if(Objects.equals(devices.get(device_id).getStatus(), "online") && speedKm < 3) {
                status = "Parado a " + diff;
                statusImage.setImageResource(R.drawable.ic_static);
            }else if (Objects.equals(devices.get(device_id).getStatus(),"online") && difference >= 60000){
                status = "Parado a " + diff;
                statusImage.setImageResource(R.drawable.ic_static);    }
            else if (Objects.equals(devices.get(device_id).getStatus(),"online") && difference < 60000){
                status = "Em movimento a " + String.format("%.1f", speedKm) + " km/h";
                statusImage.setImageResource(R.drawable.online);
            }else if (Objects.equals(devices.get(device_id).getStatus(),"unknown")){
                status = "Desconhecido a " + diff;
                statusImage.setImageResource(R.drawable.ic_static);    }
            else {
                status = "Desligado a " + diff;
                statusImage.setImageResource(R.drawable.offline);
            }
            // A null address gets placeholder text instead.
            if (positions.get(device_id).getAddress()== null) {
                address = "Endereço não encontrado ";
            } else {
                address = positions.get(device_id).getAddress();
            }

            ((TextView) bottomSheet.findViewById(R.id.device_name)).setText(devices.get(device_id).getName());
            ((TextView) bottomSheet.findViewById(R.id.status)).setText(status);
            ((TextView) bottomSheet.findViewById(R.id.address)).setText(address);
            ((TextView) bottomSheet.findViewById(R.id.last_update)).setText("Última Atualização : " + formatter.format(hora));
        }
    }

    /**
     * Parses one socket message and applies it. Devices are merged first, so positions in the same
     * message for newly listed devices are accepted. Each accepted position updates tracking and
     * the sheet, picks an icon from status, speed and fix age, and then either creates the
     * device's two markers or moves the existing ones.
     */
    private void handleMessage(String data) throws IOException {
        Update update = objectMapper.readValue(data, Update.class);
        if (update != null && update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device);
            }
        }
        if (update != null && update.positions != null) {
            for (Position position : update.positions) {
                long deviceId = position.getDeviceId();
                // Positions for devices not yet known are dropped and get no marker.
                if (devices.containsKey(deviceId)) {
                    positions.put(deviceId, position);
                    // Tracking recenters on the selected device, not on the device of this
                    // position. It skips a selected fix at latitude 0.0.
                    if (track && positions.get(device_id).getLatitude() != 0.0) {
                        moveCamera(device_id);
                    }
                    // The sheet is refreshed for the selected device on every accepted position,
                    // whichever device that position belongs to.
                    updateBottomSheetContent();
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    Marker markerTitle = markersTitle.get(deviceId);

                    // Speed and fix age are worked out the same way as in
                    // updateBottomSheetContent, this time for the position's own device.
                    double speed = position.getSpeed();
                    double speedKm = speed * 1.852;
                    Date date = new Date();
                    Date hora = position.getFixTime();

                    long difference = date.getTime() - hora.getTime();
                    long days = difference / (1000 * 60 * 60 * 24);
                    long hours = (difference - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60);
                    long min = (difference - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
                    long sec = (difference / 1000) % 60;
                    String sdays = Long.toString(days);
                    String shours = Long.toString(hours);
                    String smin = Long.toString(min);
                    String ssec = Long.toString(sec);
                    if (days == 0 && hours != 0) {
                        diff = shours + "hs " + smin + "min " + ssec + "seg ";
                    } else if (days == 0 && hours == 0) {
                        diff = smin + "min " + ssec + "seg ";
                    } else {
                        diff = sdays + "dia(s) " + shours + "hs " + smin + "min " + ssec + "seg ";
                    }
                    // Icon resource names are built from the device category and a state suffix;
                    // for example, category car while moving gives marker_car_online. Both unknown
                    // and any other status use the offline suffix.
                    if (isAdded()) {
                        if(Objects.equals(devices.get(deviceId).getStatus(), "online") && speedKm < 3) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        }else if (Objects.equals(devices.get(deviceId).getStatus(),"online") && difference >= 60000){
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        }
                        else if (Objects.equals(devices.get(deviceId).getStatus(),"online") && difference < 60000){
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_online", "drawable", getContext().getPackageName());
                        }else if (Objects.equals(devices.get(deviceId).getStatus(),"unknown")){
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                        }
                        else {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                        }
                    }
                    // The icon is scaled to 90 by 90 pixels with filtering off.
                    Drawable drawable = getContext().getDrawable(customIcon);
                    Bitmap bitmapIn = ((BitmapDrawable) drawable).getBitmap();
                    Bitmap bitmap = Bitmap.createScaledBitmap(bitmapIn, 90, 90, false);
                    float course = (float) position.getCourse();
                    // The label icon is built rotated by 90 degrees with its content rotated back
                    // by -90. The label marker uses the generator's anchor values.
                    IconGenerator iconTitle = new IconGenerator(getContext());
                    iconTitle.setRotation(90);
                    iconTitle.setContentRotation(-90);
                    // First position of a device: add the label and a flat vehicle marker rotated
                    // to the course, register both, then refit the camera to all vehicle markers
                    // with 200 pixels of padding.
                    if (marker == null) {
                        markerTitle = map.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(iconTitle.makeIcon(devices.get(deviceId).getName())))
                                .position(latLng)
                                .anchor(iconTitle.getAnchorU(), iconTitle.getAnchorV()));
                        // Flat markers lie on the map surface, so the course rotation stays
                        // relative to the map.
                        marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .rotation(course));
                        markers.put(deviceId, marker);
                        markersTitle.put(deviceId, markerTitle);
                        markersList.add(marker);
                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker listMarker : markersList) {
                            builder.include(listMarker.getPosition());
                        }
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                // Move camera.
                                map.animateCamera(cu);
                            }
                        });
                    } else {
                        // Later positions animate the vehicle over one second and refresh its icon
                        // for the new state. The label jumps straight to the new point.
                        animateMarker(latLng, marker, course);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        markerTitle.setPosition(latLng);
                        marker.setFlat(true);
                    }

                    // Tags are set again on every position, so a click always finds the device id;
                    // onMarkerClick casts the tag to Long.
                    marker.setTag(devices.get(deviceId).getId());
                    markerTitle.setTag(devices.get(deviceId).getId());
                    // A handled position also closes the loading dialog.
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Moves a marker to a new point over one second with linear timing, turning it to the new
     * course the shorter way round at the same time. A null marker does nothing. Start position
     * and rotation are read at the time of the call, so a later call starts from wherever the
     * marker is then.
     */
    public static void animateMarker(
            final LatLng toPosition,
            final Marker marker,
            final float course) {
        if (marker != null) {

            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);
            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000); // duration 1 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        // The fraction runs from 0 to 1 and drives both position and rotation.
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, course));
                    } catch (Exception ex) {
                    }
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Returns the rotation at a fraction of the way from start to end, in degrees from 0 to 360,
     * going the shorter way round. From 350 to 10: normalizeEnd is -340, (-340 + 360) % 360 = 20,
     * clockwise, so halfway gives 350 + 10 = 360, which wraps to 0. From 10 to 350: 340 is over
     * 180, so rotation is -20 and the end is (-10 + 360) % 360 = 350.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        // Adding 360 before % maps a difference above -360 into 0..360, because Java's % keeps the
        // sign of the left operand.
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    /**
     * Interpolates between two coordinates for the marker animation.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        /**
         * Blends latitude and longitude linearly. For longitudes 170 and -170, the raw delta -340
         * becomes 20, so halfway gives 180 instead of 0.
         */
        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }


    /**
     * Waits for the application's service, centers the camera on the user's stored point and zoom,
     * and loads the device list. Only after that does it open the socket at the base URL plus
     * api/socket, so the devices map holds entries before positions arrive. A service failure, or
     * a socket failure or close, opens the retry dialog.
     */
    private void createWebSocket() {
        MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {
                User user = application.getCurrentUser();

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        // Null entries in the device list are skipped.
                        for (Device device : response.body()) {
                            if (device != null) {
                                devices.put(device.getId(), device);
                            }
                        }

                        // The socket path is appended to the Retrofit base URL as plain text, so
                        // that URL must end with a slash for api/socket to fall under it.
                        String url = retrofit.baseUrl().url().toString();
                        Request request = new Request.Builder().url(url + "api/socket").build();

                        // OkHttp runs these listener callbacks on its own thread. Messages go
                        // through handler before touching the maps or views, and retryDialog posts
                        // to the main looper itself.
                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {
                            }

                                                // A socket failure closes the loading dialog and
                                                // offers a retry.
                                                @Override
                            public void onFailure(WebSocket webSocket, Throwable t, Response r) {

                                super.onFailure(webSocket, t, r);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                                //Alerta de Erro
                            }

                            // Any message closes the loading dialog before it is parsed.
                            @Override
                            public void onMessage(WebSocket webSocket, final String data) {

                                super.onMessage(webSocket, data);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // Parse errors are only logged, so one bad message does not stop
                                // later ones.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(data);
                                        } catch (IOException error) {
                                            Log.e("error", String.valueOf(error));
                                        }
                                    }
                                });
                            }

                            // A close from either side is treated like a failure and offers a
                            // retry.
                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {

                                super.onClosed(webSocket, code, reason);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();

                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });

    }

    /**
     * Shows a lost-connection dialog from any thread by posting to the main looper. Any previous
     * alert is closed first, so only one stays open. Repeat reconnects and shows the loading
     * dialog; Close just dismisses.
     */
    public void retryDialog() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // A socket closed by log-out or by the screen's end is no lost connection.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (alert != null){
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                builder.setMessage("Conexão com a Internet perdida")
                        .setCancelable(false)
                        .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Repetir", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alert.dismiss();
                                reconnectWebSocket();
                                progress.show();
                            }
                        });
                // The new alert replaces the field, so the next call or the connectivity receiver
                // can dismiss it.
                alert = builder.create();
                alert.setTitle("Conexão perdida");
                if (alert != null){
                    alert.show();
                }

            }
        });

    }

    /**
     * Rebuilds the socket through createWebSocket on the handler's thread and shows the loading
     * dialog until the next message or failure.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    /**
     * Receives platform broadcasts with the InternetStatus action while registered between onStart
     * and onStop. A disconnected status opens the same dialog as retryDialog, though its retry
     * shows no loading dialog. Any other status closes the dialog and reconnects at once.
     */
    BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The status extra is read as text; only the exact value disconnected counts as a
            // loss.
            String internetStatus = intent.getExtras().getString("status");
            Log.e("status", internetStatus);
            if (internetStatus.equals("disconnected")) {
                if (alert != null){
                    alert.dismiss();
                }
                builder.setMessage("Conexão com a Internet perdida")
                        .setCancelable(false)
                        .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Repetir", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                reconnectWebSocket();
                            }
                        });
                alert = builder.create();
                alert.setTitle("Conexão perdida");
                alert.show();

            } else {
                if (alert != null){
                    alert.dismiss();
                }
                reconnectWebSocket();
                Toast.makeText(getContext(), "Internet Conectada", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Announces a login event through the local manager, then listens for token events and
     * connectivity broadcasts until onStop removes both registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentTokenFilter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, intentTokenFilter);
        // The connectivity receiver is registered on the context, not the local manager, so it
        // hears platform broadcasts with that action.
        getContext().registerReceiver(internetStatusReceiver, new IntentFilter("InternetStatus"));
    }

    @Override
    public void onStop() {
        // Removes both registrations made in onStart.
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
        getContext().unregisterReceiver(internetStatusReceiver);
    }


    /**
     * Local broadcast action carrying a notification token under KEY_TOKEN.
     */
    public static final String EVENT_TOKEN = "eventToken";
    /**
     * Local broadcast action sent each time this fragment starts.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    public static final String KEY_TOKEN = "keyToken";

    /**
     * Adds the received token to the user's notificationTokens attribute, a comma-separated list,
     * if it is not already there. It then sends the whole user as JSON with PUT to the users
     * endpoint, using basic auth built from the stored email and password.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(KEY_TOKEN);
            User user = ((MainApplication) getActivity().getApplication()).getCurrentUser();
            Map attributes = user.getAttributes();
            // Splits on commas with any surrounding spaces. With tokens "a, b" and token c, the
            // list is a and b, so the attribute becomes "a, b,c". With no attribute,
            // String.valueOf gives the text null, and unless the token is that text the else
            // branch stores the token alone.
            boolean contains = Arrays
                    .asList(String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*"))
                    .contains(token);
            if (!contains) {
                if (attributes.containsKey("notificationTokens")) {
                    if (!attributes.get("notificationTokens").equals(token))
                        attributes.put("notificationTokens", attributes.get("notificationTokens") + "," + token);
                } else {
                    attributes.put("notificationTokens", token);
                }
            }
            // Copies the attributes into a JSONObject. JSONObject.wrap converts maps, collections
            // and primitive wrappers so they nest as JSON; a null key throws.
            JSONObject param = new JSONObject();
            Iterator it = attributes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String) pair.getKey();
                if (key == null) throw new NullPointerException("key == null");
                try {
                    param.put(key, JSONObject.wrap(pair.getValue()));
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject jsonObject = new JSONObject() ;

            try {
                jsonObject.put("id", user.getId());
                jsonObject.put("name", user.getName());
                jsonObject.put("email", user.getEmail());
                jsonObject.put("attributes", param);
                jsonObject.put("login", user.getLogin());
                jsonObject.put("phone", user.getPhone());
                jsonObject.put("telegram", user.getTelegram());
                jsonObject.put("readonly", user.getReadonly());
                jsonObject.put("administrator", user.getAdministrator());
                // JSONObject.put with a null value removes the key, so map is not sent.
                jsonObject.put("map",null);
                jsonObject.put("latitude", user.getLatitude());
                jsonObject.put("longitude", user.getLongitude());
                jsonObject.put("zoom", user.getZoom());
                jsonObject.put("twelveHourFormat", user.getTwelveHourFormat());
                jsonObject.put("coordinateFormat", user.getCoordinateFormat());
                jsonObject.put("disabled", user.isDisabled());
                jsonObject.put("expirationTime", user.getExpirationTime());
                jsonObject.put("deviceLimit", user.getDeviceLimit());
                jsonObject.put("userLimit", user.getUserLimit());
                jsonObject.put("deviceReadonly", user.isDeviceReadonly());
                jsonObject.put("token", user.getToken());
                jsonObject.put("limitCommands", user.isLimitCommands());
                jsonObject.put("poiLayer", user.getPoiLayer());
                jsonObject.put("password", user.getPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The URL is the stored url preference plus /api/users/ plus the user id; for example,
            // id 5 ends in /api/users/5.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String baseUrl = sharedPrefs.getString("url", null);
            String apiUrl = "/api/users/";
            String url = baseUrl + apiUrl + user.getId();

            // A new OkHttp client is built for this single call.
            OkHttpClient client = new OkHttpClient();
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());

            String username = sharedPrefs.getString("email", null);
            String password = sharedPrefs.getString("password", null);

            // Credentials.basic builds the Authorization header value from the stored email and
            // password.
            String authToken = Credentials.basic(username, password);
            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .header("Authorization", authToken)
                    .build();
            // The reply body is read and discarded. A failure posts a toast through handler,
            // because OkHttp calls back off the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Failed", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        response.body().string();
                    } catch (IOException e) {
                        System.out.println("Exception caught" + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Cancels the socket so its listener stops delivering updates after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webSocket != null) {
            webSocket.cancel();
        }
    }

    /**
     * Bottom sheet behaviour, set up in onCreateView. Selections expand it and deselection hides
     * it.
     */
    BottomSheetBehavior behavior;
    private View bottomSheet;
    /**
     * Open socket from createWebSocket. It is replaced on each reconnect and cancelled on log-out
     * and in onDestroy.
     */
    private WebSocket webSocket;
}
