/*
 * Shows one device's trip over a time window on a Google map, then replays it point by point. The
 * device id, name and window come from the launching intent. Once the map is ready, three
 * independent requests run. The route request draws start and end markers and a black polyline,
 * frames both ends, and starts a Runnable on a main-thread Handler that moves one arrow marker to
 * a new route point each second. The event and stop requests each fetch the position behind every
 * result and drop a marker carrying a text snippet. The toggle button removes or re-posts that
 * Runnable, which reads the shared route list, counter and marker map.
 */
package com.privalio.gpstracking;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.DeviceEvent;
import com.privalio.gpstracking.Model.Report.Route;
import com.privalio.gpstracking.Model.Report.Stops;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DrawTrip extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned only in onMapReady. Every drawing method dereferences it, and they all run from
     * requests that onMapReady itself starts, so the map is set before any of them use it.
     */
    private GoogleMap map;
    private UiSettings mUiSettings;
    /**
     * Created on the first route response and emptied on each later one.
     */
    private List<LatLng> routePath;
    /**
     * Route points in response order. The worker reads them by index, and a null value here means
     * no route has arrived yet.
     */
    private List<Route> routeSet;
    private List<DeviceEvent> eventSet;
   /**
    * The no-argument Handler binds to the looper of the thread that constructs the activity, so
    * every posted run of worker executes on that thread.
    */
   private final Handler handler = new Handler();
    /**
     * Keyed by device id. Only the deviceId field is ever used as a key, so this map holds at most
     * one arrow marker.
     */
    private Map<Long, Marker> markers = new HashMap<>();
    /**
     * Static, so they are shared by all instances of the activity and overwritten by each route
     * response; startAnim reads them for the camera bounds.
     */
    private static LatLng routeStart , routeEnd;
    /**
     * Rewritten by the worker on each run with the current point's address or the loading text.
     */
    private String address;
    private ProgressDialog progress ;
    private long deviceId;
    public String devicesName , startFrom, endTo;
    private ToggleButton play ;
     /**
      * Filled from routeSet in fetchRoute and handed to the polyline in one call.
      */
     ArrayList<LatLng> points;
    AlertDialog.Builder builder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_trip_map);
         points = new ArrayList<LatLng>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //BackMenu
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        play = (ToggleButton) findViewById(R.id.play);
        // The ImageSpan only loads the drawable. Starting with the pause icon shows the replay as
        // running, since it starts by itself when the route arrives.
        ImageSpan is = new ImageSpan(this, R.drawable.pause_button);
        play.setBackgroundDrawable(is.getDrawable());

        // Long.parseLong throws NumberFormatException when the extra is missing or not numeric,
        // and that happens before the map is requested.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        // Both strings are passed unchanged as the start and end of all three requests.
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");

        progress =  new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        // Stays up until startAnim or the empty-route branch of fetchRoute dismisses it. Because
        // it is cancelable, the user can close it earlier.
        progress.show();


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView1);
        // Nothing is drawn until this calls back into onMapReady.
        mapFragment.getMapAsync(this);

        //Controle da animação
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
    }
    //Controle da Tela
    private void playPause() {
        // A ToggleButton flips its checked state before the click listener runs, so checked means
        // the user has just paused. Removing worker stops the next step. Unchecked posts worker at
        // once, and it resumes from its saved counter.
        if (play.isChecked()){
            ImageSpan is = new ImageSpan(this, R.drawable.play_button);
            handler.removeCallbacks(worker);
            play.setBackgroundDrawable(is.getDrawable());

        }else {
            ImageSpan is = new ImageSpan(this, R.drawable.pause_button);
            handler.post(worker);
            play.setBackgroundDrawable(is.getDrawable());
        }
    }

    /**
     * Asks for the device's events, with the single id wrapped in an array. Each event then starts
     * its own position request, so event markers appear in whatever order those requests complete.
     */
    private void fetchEvent(final long deviceId,final String startTime,final String endTime  ) {
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService webService) {
                Call<List<DeviceEvent>> call = webService.getEvent(new long[]{deviceId} , startTime , endTime);
                call.enqueue(new WebServiceCallback<List<DeviceEvent>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<DeviceEvent>> response) {
                        // Replaced on every response. An empty list fetches no positions and draws
                        // nothing.
                        eventSet = response.body(); //Recebe os dados do EventID
                        for (int i = 0; i < eventSet.size(); i++) {
                            //Recebe a Posição Do Evento
                             long deviceId =  eventSet.get(i).getDeviceId();
                             long positionId = eventSet.get(i).getPositionId();
                             String type =  eventSet.get(i).getType();
                             fetchPosition(deviceId,positionId,type);//Renderiza o Evento no Mapa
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

     //Recebe os dados da Parada atraves do parametro START STOP e VEHICLEID
    private void fetchStops(final long deviceId, final String startTime, final String endTime ) {
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService webService) {
                // Asks for the stops in the window. Each non-null stop leads to a separate
                // position lookup that carries the stop's duration along, so the marker can show
                // it.
                Call<List<Stops>> call = webService.getStops(deviceId, startTime , endTime);
                call.enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        for (Stops stops : response.body()) {
                            if (stops != null) {
                                 long positionId =  stops.getPositionId();
                                 long duration =  stops.getDuration();
                               fetchStopPosition(deviceId,positionId , duration);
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

    //Recebe os dados da Posição conforme o ID de referencia
    public void fetchPosition(final long deviceId,final long positionId, final String type) {
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService webService) {
                // Looks up the positions for this device and position id. The event type is passed
                // through untouched and decides in drawMarker whether a marker is drawn at all.
                Call<List<Position>> call = webService.getPositions(deviceId, positionId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        for (Position position : response.body()) {
                            if (position != null) {
                                drawMarker(position , type);//Renderiza o Evento no mapa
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

    /**
     * Does the same position lookup as fetchPosition, but the marker it draws shows how long the
     * vehicle stood still instead of an event type and speed.
     */
    public void fetchStopPosition(final long deviceId,final long positionId, final long duration) {
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService webService) {
                Call<List<Position>> call = webService.getPositions(deviceId, positionId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        for (Position position : response.body()) {
                            if (position != null) {
                                double speed = position.getSpeed();
                                //CONVERSÃO
                                Map attributes =  position.getAttributes();
                                SimpleDateFormat sdfFull = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                                Date currentDateTime = new Date();
                                Date start = position.getFixTime();
                                // Splits the time since the fix into days, hours, minutes and
                                // seconds by subtracting each whole unit in turn. For example, 1
                                // day 2 h 3 min 4 s gives 1, 2, 3 and 4.
                                long msDiff = currentDateTime.getTime() - start.getTime();
                                long daysDiff = TimeUnit.MILLISECONDS.toDays(msDiff);
                                msDiff -= TimeUnit.DAYS.toMillis(daysDiff);
                                long HoursDiff = TimeUnit.MILLISECONDS.toHours(msDiff);
                                msDiff -= TimeUnit.HOURS.toMillis(HoursDiff);
                                long minutesDiff = TimeUnit.MILLISECONDS.toMinutes(msDiff);
                                msDiff -= TimeUnit.MINUTES.toMillis(minutesDiff);
                                long secondsDiff = TimeUnit.MILLISECONDS.toSeconds(msDiff) % 60;
                                String date = Long.toString(daysDiff);
                                String hrs = Long.toString(HoursDiff);
                                String min = Long.toString(minutesDiff);
                                String sec = Long.toString(secondsDiff);
                                String str = "";
                                // Drops leading zero units. The example above has a nonzero day
                                // count, so it takes the last branch and gives "1dia(s) 2hs 3min
                                // 4seg ".
                                if (daysDiff==0 && HoursDiff != 0){
                                    str = hrs+"hs "+min+"min "+sec+"seg "   ;
                                }else if  (daysDiff == 0 && HoursDiff ==0){
                                    str = min+"min "+sec+"seg "  ;
                                }else {
                                    str = date+"dia(s) "+hrs+"hs "+min+"min "+sec+"seg "   ;
                                }
                                String address;
                                if (position.getAddress() == null ){// Endereço ainda não disponível
                                    address = "Carregando..." ;
                                }else{
                                    address = position.getAddress();
                                }
                                double lat = position.getLatitude();
                                double lng = position.getLongitude();
                                // The icon is scaled to 85 by 110 pixels with filtering off, the
                                // same size used for the event markers.
                                Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.event_marker)).getBitmap();
                                Bitmap resized = Bitmap.createScaledBitmap(b, 85, 110, false);
                                // Duration is taken in milliseconds. For example, 5,400,000 gives
                                // 1 hour and a remainder of 1,800,000 ms, which is 30 minutes, so
                                // the text reads "1hs 30Min".
                                long hours = (duration/3600000);//Hora
                                long minutes = (duration % 3600000) / 60000;// Minutos
                                StringBuilder builder = new StringBuilder();
                                builder.append(hours).append("hs").append(" ").append(minutes).append("Min");
                                String durationString = builder.toString();
                                String details = "Evento: Veículo Parado"+"\n"+
                                                "Duração: "+durationString+"\n"+
                                                 "Última Atualização: "+ sdfFull.format(position.getFixTime())+"\n"+
                                                 "Endereço: " +address;

                                // The title is the device name, and the multi-line snippet is
                                // rendered by whichever info window adapter the map currently
                                // holds.
                                map.addMarker(new MarkerOptions()
                                        .position(new LatLng(lat, lng))
                                        .title(devicesName)
                                        .snippet(details)
                                        .icon(BitmapDescriptorFactory.fromBitmap(resized)));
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

    //Renderiza o marker no mapa
    public void drawMarker(Position position , String type) {
        double speed = position.getSpeed(); //Recebe a velocidade da API
        speed = speed * 1.852; // nós para km/h
        Map attributes =  position.getAttributes();//Recebe o ratributo
        //CONVERSÃO
        SimpleDateFormat sdfFull = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
        Date currentDateTime = new Date();
        Date start = position.getFixTime();
        // Gives the same day, hour, minute and second split as in fetchStopPosition.
        long msDiff = currentDateTime.getTime() - start.getTime();
        long daysDiff = TimeUnit.MILLISECONDS.toDays(msDiff);
        msDiff -= TimeUnit.DAYS.toMillis(daysDiff);
        long HoursDiff = TimeUnit.MILLISECONDS.toHours(msDiff);
        msDiff -= TimeUnit.HOURS.toMillis(HoursDiff);
        long minutesDiff = TimeUnit.MILLISECONDS.toMinutes(msDiff);
        msDiff -= TimeUnit.MINUTES.toMillis(minutesDiff);
        long secondsDiff = TimeUnit.MILLISECONDS.toSeconds(msDiff) % 60;
        String date = Long.toString(daysDiff);
        String hrs = Long.toString(HoursDiff);
        String min = Long.toString(minutesDiff);
        String sec = Long.toString(secondsDiff);
        String str = "";
        // Picks the shortest text whose leading unit is nonzero, as fetchStopPosition does.
        if (daysDiff==0 && HoursDiff != 0){
            str = hrs+"hs "+min+"min "+sec+"seg "   ;
        }else if  (daysDiff == 0 && HoursDiff ==0){
            str = min+"min "+sec+"seg "  ;
        }else {
            str = date+"dia(s) "+hrs+"hs "+min+"min "+sec+"seg "   ;
        }

        String address;
        if (position.getAddress() == null ){// Endereço ainda não disponível
            address = "Carregando..." ;
        }else{
            address = position.getAddress();
        }
        double lat = position.getLatitude();
        double lng = position.getLongitude();

        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.event_marker)).getBitmap();
        Bitmap resized = Bitmap.createScaledBitmap(b, 85, 110, false);

        //Realiza a Verificação do Evento
       if (type.equals("alarm")){
             // The title appends the "alarm" attribute. If that key is absent, string
             // concatenation writes "null".
             String titulo = "Alarme "+ attributes.get("alarm");
            // Speed is formatted with one decimal in the default locale, so 10 knots becomes 18.52
            // km/h and is shown as "18.5".
            String details = "Evento: "+ titulo+"\n"+
                             "Velocidade: "+String.format("%.1f",speed)+" km/h"+"\n"+
                             "Última Atualização: "+ sdfFull.format(position.getFixTime())+"\n"+
                             "Endereço: " +address;
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title(devicesName)
                    .snippet( details )
                    .icon(BitmapDescriptorFactory.fromBitmap(resized)));
           }else if (type.equals("ignitionOn")){
              String details = "Evento: Ignição Ligada"+"\n"+
                        "Velocidade: "+String.format("%.1f",speed)+" km/h"+"\n"+
                        "Última Atualização: "+ sdfFull.format(position.getFixTime())+"\n"+
                        "Endereço: " +address;
        map.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title(devicesName)
                .snippet( details )
                .icon(BitmapDescriptorFactory.fromBitmap(resized)));
           }else if (type.equals("ignitionOff")){
               String details = "Evento: Ignição Desligada"+"\n"+
                       "Velocidade: "+String.format("%.1f",speed)+" km/h"+"\n"+
                       "Última Atualização: "+ sdfFull.format(position.getFixTime())+"\n"+
                       "Endereço: " +address;
                       map.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, lng))
                                .title(devicesName)
                                .snippet( details )
                                .icon(BitmapDescriptorFactory.fromBitmap(resized)));
           }


    //Informaçoes da view do MarkerClick
    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

    // The map keeps only one adapter, so this one applies to every marker on it, including the
    // start, end and arrow markers. Because getInfoWindow returns a view, that view replaces the
    // whole default window.
    @Override
        public View getInfoWindow(Marker marker) {
         // A new view is inflated each time a window opens, with no parent.
         View v = getLayoutInflater().inflate(R.layout.view_info, null);
        TextView tvTitle = (TextView)v.findViewById(R.id.title);
        TextView tvDetails = (TextView)v.findViewById(R.id.details);
        tvTitle.setText(marker.getTitle());  // Aqui pega a String passada e atribui no Componente (TITULO)
        tvDetails.setText(marker.getSnippet());//Aqui pega a String passada e atribui no Componente
       return v;
}
   @Override
        public View getInfoContents(Marker marker) {
        // This is consulted only when getInfoWindow returns null, which it does not do here.
        return null;
    }
    });
    }


    /**
     * Fetches the route points for the window. A non-empty response draws the endpoints and the
     * polyline, queues the replay and frames the camera. An empty one closes the screen.
     */
    private void fetchRoute(final long deviceId,final String startTime,final String endTime  ) {
        MainApplication application = (MainApplication) this.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService webService) {
                Call<List<Route>> call = webService.getRoute(deviceId, startTime, endTime);
                call.enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        // From here routeSet is non-null, so runs of worker stop returning early.
                        routeSet = response.body();//Recebe os dados do Route

                        if (routePath == null) {
                            routePath = new ArrayList<>();
                        } else {
                            routePath.clear();
                        }

                        // The start and end markers, the polyline and the replay all need at least
                        // one point. routeStart and routeEnd are then used by startAnim for the
                        // camera bounds.
                        if (!routeSet.isEmpty()) {
                            //Recebe as coordenadas
                            //PONTOS
                            double lat0 = routeSet.get(0).getLatitude();
                            double lng0 = routeSet.get(0).getLongitude();
                            // With a single point, start and end are the same point.
                            int finalIndex = routeSet.size() - 1;
                            double lat1 = routeSet.get(finalIndex).getLatitude();
                            double lng1 = routeSet.get(finalIndex).getLongitude();

                            //ADIÇÃO DE MARKERS DE INICIO E FIM
                            Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.start)).getBitmap();
                            Bitmap c = ((BitmapDrawable) getResources().getDrawable(R.drawable.stop)).getBitmap();
                            Bitmap resizeStart = Bitmap.createScaledBitmap(b, 85, 110, false);
                            Bitmap resizeStop = Bitmap.createScaledBitmap(c, 85, 110, false);
                            routeStart = new LatLng(lat0, lng0);
                            // map is set in onMapReady, which starts this request.
                            map.addMarker(new MarkerOptions().position(routeStart).title("Ponto de Partida")
                                    .icon(BitmapDescriptorFactory.fromBitmap(resizeStart)));
                            routeEnd = new LatLng(lat1, lng1);
                            map.addMarker(new MarkerOptions().position(routeEnd).title("Ponto de Chegada")
                                    .icon(BitmapDescriptorFactory.fromBitmap(resizeStop)));

                            //Adicioamos a cor e LARGURA da LINHA do POLYLINE
                            PolylineOptions routePolyline = new PolylineOptions().width(5).color(Color.BLACK);

                            // Appends every route point in order, so the polyline follows the path
                            // as recorded.
                            for (int i = 0; i < routeSet.size(); i++) {
                                double lat = routeSet.get(i).getLatitude();
                                double lon = routeSet.get(i).getLongitude();
                                points.add(new LatLng(lat, lon));
                            }
                            // Posting only queues worker. It runs after this callback returns, so
                            // the polyline and camera framing come first, and the first run
                            // creates the arrow at point 0.
                            handler.post(worker);
                            routePolyline.addAll(points);
                            map.addPolyline(routePolyline);
                            // Dismisses the loading dialog and fits routeStart and routeEnd on
                            // screen. The worker's first camera move follows this.
                            startAnim();
                        } else {
                            // No points means nothing to draw or replay, so the dialog is closed,
                            // a short message is shown and the activity finishes.
                            progress.dismiss();
                            Toast.makeText(getBaseContext(), "Sem Dados...!", Toast.LENGTH_SHORT).show();
                            finish();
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

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before any request starts, because each response handler draws on it.
        this.map = map;
        mUiSettings = this.map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);

        // Traffic is switched off once the map has finished loading.
        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                //Desativa a camada de trânsito
                DrawTrip.this.map.setTrafficEnabled(false);

            }
        });
        // Route, event and stop requests start together, once the map they draw on is ready, and
        // finish in any order. Each draws its own markers when its response arrives.
        fetchRoute(deviceId,startFrom, endTo);
        fetchEvent(deviceId,startFrom, endTo);
        fetchStops(deviceId,startFrom, endTo);
    }
    //Def do rotação conforme direção
    private static float computeRotation(float fraction, float start, float end) {
        // Example: with a start of 350 and an end of 10, normalizeEnd is -340 and normalizedEndAbs
        // is 20.
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;
        // A normalized turn above 180 degrees goes the other way. In the example, 20 keeps the
        // direction clockwise.
        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        // At fraction 0.5 the example gives 0.5 × 20 + 350 = 360, which the wrap turns into 0. The
        // marker passes through north instead of sweeping 340 degrees back.
        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    /**
     * Maps an animation fraction between two points to a point in between.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude moves linearly from a to b.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Takes the shorter way across the ±180 meridian. From 170 to -170, the delta of
                // -340 becomes 20, so halfway is 180, which LatLng wraps back into its longitude
                // range.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

      //Define movimento do marker
    public static void animateMarker(final LatLng endLatLng, final Marker marker,final float end) {

        // A null marker is ignored and nothing animates.
        if (marker != null) {

            // Starts from the marker's current position and rotation, so a step that begins while
            // another is still running continues from wherever the marker is.
            final LatLng startPosition = marker.getPosition();
            final LatLng finalPosition = new LatLng(endLatLng.latitude, endLatLng.longitude);
            final float startRotation = marker.getRotation();

            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            // Runs a linear 0 to 1 fraction for one second. Each frame moves the marker and turns
            // it toward the target course.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000); // duration 1 second, one step
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, finalPosition);
                        marker.setPosition(newPosition);

                        // The end value is the route point's course, reached along the shorter
                        // turn that computeRotation picks.
                        float rotation = computeRotation(v, startRotation, end);
                        marker.setRotation(rotation);


                    } catch (Exception ex) {
                    }
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Closes the loading dialog and fits routeStart and routeEnd on screen with 200 px of padding.
     * When the two points are equal, the bounds collapse to a single point.
     */
    private void startAnim(){
        progress.dismiss();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(routeStart);
            builder.include(routeEnd);
            LatLngBounds bounds = builder.build();
            int padding = 200; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.moveCamera(cu);
    }

    //Controle do Sistema
    private final Runnable worker = new Runnable() {

        // Index of the next route point to show. It persists between runs because this Runnable is
        // a single field instance.
        private int i = 0;

        // Replays one route point per run, using a counter that lives across runs. Each call shows
        // point i, then advances i and reposts itself 1000 ms later while points remain. The
        // counter is reset only after the last point is shown, so pausing and resuming continues
        // from the same point.
        public void run() {
            // Before fetchRoute has filled routeSet there is nothing to replay; its arrival starts
            // the replay.
            if (routeSet == null) {
                return;
            }
            // The course drives both the arrow's rotation and the camera bearing.
            final float course = (float) routeSet.get(i).getCourse();
            final double lat = routeSet.get(i).getLatitude();
            final double lng = routeSet.get(i).getLongitude();
            Map attributes =  routeSet.get(i).getAttributes();
            //GET SPEED
            double speed = routeSet.get(i).getSpeed();
            // Knots to km/h, so for example 10 knots gives 18.52 km/h.
            speed = speed * 1.852;
            //CONVERSÃO
            SimpleDateFormat sdfFull = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
            Date currentDateTime = new Date();
            Date start= routeSet.get(i).getFixTime();
            // Gives the same elapsed-time split as in drawMarker.
            long msDiff = currentDateTime.getTime() - start.getTime();
            long daysDiff = TimeUnit.MILLISECONDS.toDays(msDiff);
            msDiff -= TimeUnit.DAYS.toMillis(daysDiff);
            long HoursDiff = TimeUnit.MILLISECONDS.toHours(msDiff);
            msDiff -= TimeUnit.HOURS.toMillis(HoursDiff);
            long minutesDiff = TimeUnit.MILLISECONDS.toMinutes(msDiff);
            msDiff -= TimeUnit.MINUTES.toMillis(minutesDiff);
            long secondsDiff = TimeUnit.MILLISECONDS.toSeconds(msDiff) % 60;
            String date = Long.toString(daysDiff);
            String hrs = Long.toString(HoursDiff);
            String min = Long.toString(minutesDiff);
            String sec = Long.toString(secondsDiff);
            String str = "";
            if (daysDiff==0 && HoursDiff != 0){
                if ( HoursDiff < 0){
                    HoursDiff = HoursDiff * -(1);
                }else if ( HoursDiff == 0){

                }else{
                    str = hrs+"hs and "+min+"min and "+sec+"seg" ;
                }

            }

            // Uses the loading text until the server has an address for the point.
            if (routeSet.get(i).getAddress() == null ){// Endereço ainda não disponível
                address = "Carregando..." ;
            }else{
                address = routeSet.get(i).getAddress();
            }

              // One decimal in the default locale, for example "18.5 km/h".
              String speedString = String.format("%.1f",speed)+" km/h";
              // The snippet holds speed, fix time and address joined by newlines.
              String snippet = "Velocidade: "+speedString+"\n"+
                    "Última Atualização: " + sdfFull.format(routeSet.get(i).getFixTime())+"\n"+
                    "Endereço: " +address;
                // The point read above is drawn below. The next run is posted while points remain;
                // after the last one the counter goes back to 0, so a later play starts from the first.
                if (++i < routeSet.size()) {
                            handler.postDelayed(this, 1000);
                } else {
                            i = 0;
                }
                         // The arrow is scaled to 105 by 130 pixels, larger than the event icons.
                         Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.arrow)).getBitmap();
                         Bitmap resized = Bitmap.createScaledBitmap(b, 105, 130, false);
                        LatLng latLng = new LatLng(lat, lng);
                        // The first run creates the arrow directly at the point and stores it.
                        // Later runs update the same marker and slide it there from its previous
                        // spot.
                        Marker m = markers.get(deviceId);
                         if (m == null) {
                            m = map.addMarker(new MarkerOptions()
                                .title(devicesName)
                                .position(latLng)
                                .flat(true)
                                .snippet(snippet)
                                .icon(BitmapDescriptorFactory.fromBitmap(resized))
                                .rotation(course));
                        markers.put(deviceId, m);
                         } else {
                        m.setIcon(BitmapDescriptorFactory.fromBitmap(resized));
                        m.setFlat(true);
                        m.setTitle(devicesName);
                        m.setSnippet(snippet);
                        // Each step lasts 1000 ms, as long as a point stays, so one animation ends
                        // where the next starts.
                        animateMarker(latLng,m,course);
                    }
                         // Caps the zoom at level 18 on every run.
                         map.setMaxZoomPreference(18);
                         CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lng))      // Centraliza no ponto atual da rota
                        .bearing(course)                // Orienta a câmera conforme o curso
                        .tilt(90)                       // Inclinação da câmera
                        .zoom(map.getCameraPosition().zoom)// Mantem o Zoom Selecionado pelo usuario
                        .build();                       // Creates a CameraPosition from the builder
                         // Follows the current point while keeping the user's zoom level.
                         map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                //Informaçoes da view do MarkerClick
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    // Installs the same title-and-details adapter as drawMarker, so whichever one
                    // was set last controls every marker.
                    @Override
                    public View getInfoWindow(Marker marker) {
                        View v = getLayoutInflater().inflate(R.layout.view_info, null);
                        TextView tvTitle = (TextView)v.findViewById(R.id.title);
                        TextView tvDetails = (TextView)v.findViewById(R.id.details);
                        tvTitle.setText(marker.getTitle());  // Aqui pega a String passada e atribui no Componente (TITULO)
                       tvDetails.setText(marker.getSnippet());//Aqui pega a String passada e atribui no Componente
                        return v;
                     }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
                // Reopens the arrow's window on every step, so the new snippet is visible as the
                // marker moves.
                m.showInfoWindow();

        }

    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        // Without this, a pending run would still fire after the activity is destroyed and keep
        // reposting itself.
        handler.removeCallbacks(worker);
    }

     /**
      * The Up button closes the screen and removes any pending run of worker, so the replay stops.
      */
     public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                onBackPressed();
                handler.removeCallbacks(worker);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
