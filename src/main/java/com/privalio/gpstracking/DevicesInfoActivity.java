/*
 * Shows details for one device, named by the "deviceId" intent extra, and refreshes them every 10
 * seconds. fetchInfo downloads the whole device list and passes each entry to displayInfo.
 * displayInfo acts only on the matching device: it fills the name, model, status, SIM and
 * last-update fields and calls fetchPos with that device's position id. fetchPos downloads the
 * position and hands it to displayPos, which fills the heading, ignition, battery, satellites,
 * odometer, coordinates and address, and hides rows whose attribute is missing. A Timer drives the
 * refresh and is cancelled on Up and in onDestroy. Users who are not read-only also get a button
 * that opens the send-command dialog.
 */
package com.privalio.gpstracking;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesInfoActivity extends AppCompatActivity {
    /**
     * Kept as the string from the intent and compared with each device id converted by
     * String.valueOf.
     */
    private String device_id;
    private ProgressDialog progress;
    /**
     * Last heading in degrees, which displayPos turns into a compass label.
     */
    private double course;
    private String cDirection;
    private Timer timer;
    private TextView deviceCharge;
    private TableRow batteryLvl;
    private SendDeviceCommand sendDeviceCommand;
    private TableRow satLevel;
    private TextView satStatus;
    private TextView OdoMeter;
    private FragmentTransaction fragmentTransaction;
    /**
     * Position id of the shown device, updated by each displayInfo call.
     */
    private long posId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_content);
        deviceCharge = (TextView) findViewById(R.id.chargeStatus);
        batteryLvl = (TableRow) findViewById(R.id.batteryLevel);
        satLevel = (TableRow) findViewById(R.id.satLevel);
        satStatus = (TextView) findViewById(R.id.satStatus);
        OdoMeter = (TextView) findViewById(R.id.txtOdometer);
        Button sendCommand = (Button) findViewById(R.id.send_command);
        Toolbar device_toolbar = (Toolbar) findViewById(R.id.device_toolbar);
        setSupportActionBar(device_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        device_id = getIntent().getStringExtra("deviceId");
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
        MainApplication app = (MainApplication) getApplicationContext();
        // Only this branch makes the send-command button visible, and only for users whose
        // readonly flag is false.
        if (app.getCurrentUser().getReadonly() == false) {
            sendCommand.setVisibility(View.VISIBLE);
        }
        // Each click builds a new SendDeviceCommand dialog carrying the device id and shows it
        // through the framework fragment manager.
        sendCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putString(SendDeviceCommand.EXTRA_DEVICE_ID, device_id);

                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(extras);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });
        timer = new Timer();
        // Together with the timer's zero initial delay, this makes two fetches right at the start,
        // then one every 10 seconds.
        fetchInfo();
        // Timer tasks run on a background thread; Up and onDestroy stop them.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                fetchInfo();

            }
        }, 0, 10 * 1000);

    }

    public void fetchInfo() {
        MainApplication app = (MainApplication) getApplication();
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                Call<List<Device>> call = service.getDevices();
                call.enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // Every device in the list goes to displayInfo, which ignores all but the
                        // shown one; the progress dialog is dismissed after each of them.
                        for (Device d : response.body()) {
                            if (!d.equals(null)) {
                                displayInfo(d);
                                progress.dismiss();
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Dismisses the progress dialog so that a failed service setup does not leave it
                // showing.
                progress.dismiss();
                return false;
            }
        });
    }

    public void fetchPos(final long posId, final long id) {
        MainApplication app = (MainApplication) getApplication();
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Asks for this device's positions with the given position id; each returned
                // position is displayed in turn, so the last one wins.
                Call<List<Position>> call = service.getPositions(id, posId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        for (Position p : response.body()) {
                            if (p != null) {
                                displayPos(p);
                                progress.dismiss();
                            }
                        }
                    }

                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    public void displayInfo(Device dv) {

        final long id = dv.getId();
        // Ids are compared as strings, so extra "42" matches device id 42.
        if (device_id.equals(String.valueOf(id))) {
            String name = dv.getName();
            String model = dv.getModel();
            String status = dv.getStatus();
            String sim = dv.getPhone();
            Date lastupdate = dv.getLastUpdate();
            posId = dv.getPositionId();
            // Starts the position fetch before the text fields are filled; its result arrives
            // later through displayPos.
            fetchPos(posId, id);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
            TextView txtDevName = (TextView) findViewById(R.id.deviceName);
            TextView txtDevModel = (TextView) findViewById(R.id.txtDeviceModel);
            TextView txtDevStatus = (TextView) findViewById(R.id.txtDeviceStatus);
            TextView txtSim = (TextView) findViewById(R.id.txtSimNumber);
            TextView txtLastUpdate = (TextView) findViewById(R.id.txtLastUpdate);
            txtDevName.setText(name);
            txtDevModel.setText(model);
            txtDevStatus.setText(status);
            txtSim.setText(sim);
            // Uses a 12-hour clock with an AM/PM marker; a device that never reported has none.
            txtLastUpdate.setText(lastupdate == null ? "" : dateFormat.format(lastupdate));

        }
    }

    public void displayPos(Position ps) {
        progress.dismiss();
        // Attribute map of the position; each block below reads one key and hides its row when the
        // key is absent.
        Map<String, Object> attr = ps.getAttributes();
        this.course = ps.getCourse();

        // Maps the heading to 8 compass points, N around 0°; for example, 100° gives E, and 350°
        // or any value outside 15–345 gives N.
        if (this.course >= 15.0D && this.course < 75.0D) {
            this.cDirection = "NE";
        } else if (this.course >= 75.0D && this.course < 105.0D) {
            this.cDirection = "E";
        } else if (this.course >= 105.0D && this.course < 165.0D) {
            this.cDirection = "SE";
        } else if (this.course >= 165.0D && this.course < 195.0D) {
            this.cDirection = "S";
        } else if (this.course >= 195.0D && this.course < 255.0D) {
            this.cDirection = "SW";
        } else if (this.course >= 255.0D && this.course < 285.0D) {
            this.cDirection = "W";
        } else if (this.course >= 285.0D && this.course < 345.0D) {
            this.cDirection = "NW";
        } else {
            this.cDirection = "N";
        }

        String ig;
        // Ignition shows ON only for the value true; any other value gives OFF, and a missing key
        // gives "Não Conectado".
        if (attr.containsKey("ignition")) {
            if (attr.get("ignition").equals(true)) {
                ig = "ON";
            }else {
                ig = "OFF" ;
            }
        }else {
            ig="Não Conectado";
        }
            String fnBat = "Sem Dados";
            String fnCharge = "Carregando, ";
            // Battery level codes: 6 reads as full, 4 as half and anything else as low; without a
            // battery key the text stays "Sem Dados".
            if (attr.containsKey("charge")) {
                if (attr.get("charge").equals(true)) {
                    if (attr.containsKey("battery")) {
                        if (attr.get("battery").equals(6)) {
                            fnBat = "Carregada";
                        }else if (attr.get("battery").equals(4)) {
                            fnBat = "50%";
                        }else {
                            fnBat = "Baixa";
                        }
                    }
                } else {
                    if (attr.containsKey("battery")) {
                        if (attr.get("battery").equals(6)) {
                            fnBat = "Carregada";
                        }else if (attr.get("battery").equals(4)) {
                            fnBat = "50%";
                        }else {
                            fnBat = "Baixa";
                        }
                    }
                    fnCharge = "Não está carregando, ";
                }
                // For charge true and battery 4 the text is "Carregando,  50%", with two spaces
                // because fnCharge already ends in one.
                deviceCharge.setText(fnCharge + " " + fnBat);
            }
            else {
            // Without a charge key the whole battery row is hidden, even if a battery value
            // exists.
            batteryLvl.setVisibility(View.GONE);
        }
        String satCount;
        // The satellite count is shown as given; a missing key hides the row.
        if (attr.containsKey("sat")) {
            satCount = String.valueOf(attr.get("sat"));
            satStatus.setText(satCount);
        }else {
            satLevel.setVisibility(View.GONE);
        }
        String ODO;
        if (attr.containsKey("totalDistance")) {
            // totalDistance is cast to Double, divided by 1000 and shown with two decimals, so
            // 12345.6 becomes 12.35, using the default locale's decimal sign.
            ODO = String.format("%.2f", (Double) attr.get("totalDistance") / 1000) + " km";
            OdoMeter.setText(ODO);
        }else {
            OdoMeter.setVisibility(View.GONE);
        }
        TextView ignition = (TextView) findViewById(R.id.txtIgnition);
        ignition.setText(ig);
        TextView txtLat = (TextView) findViewById(R.id.txtLat);
        TextView txtLng = (TextView) findViewById(R.id.txtLng);
        TextView txtDir = (TextView) findViewById(R.id.txtDirection);
        TextView txtAddr = (TextView) findViewById(R.id.txtAddress);
        // Coordinates are rounded to five decimals in the default locale's number format.
        txtLat.setText(String.format("%.5f", ps.getLatitude()));
        txtLng.setText(String.format("%.5f", ps.getLongitude()));
        txtDir.setText(cDirection);
        txtAddr.setText(ps.getAddress());

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Stops the periodic refresh before leaving, so no further fetches are scheduled.
            timer.cancel();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels again for exits other than Up; a second cancel on a Timer has no effect.
        timer.cancel();
    }
}
