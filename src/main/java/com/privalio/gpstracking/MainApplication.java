/*
 * Keeps one logged-in session for the whole process. getServiceAsync either answers at once from
 * the stored client, Retrofit and WebService, or queues the request; only the first queued request
 * starts initService. initService builds a cookie-keeping client and a Retrofit on the saved URL
 * and posts the login. On success it stores the session and user, then drains the queue; every
 * failure drains it through failed instead. Retrofit callbacks and the error path are posted to
 * the main looper, so the unsynchronised callbacks list stays consistent as long as callers also
 * use that thread.
 */
package com.privalio.gpstracking;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.privalio.gpstracking.Model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Logs in to the server saved in the preferences ("url", "email", "password") and hands the
 * logged-in client, Retrofit and WebService to everyone who asks for them.
 */
public class MainApplication extends Application {

    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        boolean onFailure();
    }

    private SharedPreferences preferences;
    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * Requests waiting for the login in progress; the list is non-empty only while a login is
     * running.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Connectivity changes reach a receiver only when it is registered at run time; the state
        // the system replays at registration is not a change.
        registerReceiver(new BootReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isInitialStickyBroadcast()) {
                    super.onReceive(context, intent);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The map asks for this install's push token once it starts; it is answered once the
        // user is logged in, because the map stores the token in the user's attributes.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast queues its own request; if the session is already up, the token
                // is sent right away, inside this onReceive.
                getServiceAsync(new GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        Intent token = new Intent(MapFragment.EVENT_TOKEN)
                                .putExtra(MapFragment.KEY_TOKEN, FirebaseInstanceId.getInstance().getToken());
                        LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(token);
                    }

                    @Override
                    public boolean onFailure() {
                        return false;
                    }
                });
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    public void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
        } else {
            callbacks.add(callback);
            // Only the first waiter starts a login, so two screens that ask while it runs share
            // one addSession call and are both answered.
            if (callbacks.size() == 1) {
                initService();
            }
        }
    }

    public WebService getService() {
        return service;
    }

    public User getCurrentUser() {
        return user;
    }

    /**
     * client and retrofit are kept, but the next getServiceAsync finds no service and logs in
     * again with whatever the preferences then hold.
     */
    public void removeService() {
        service = null;
        user = null;
    }

    private void initService() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // A new client, with an empty cookie map, is built for each login, so cookies from an
        // earlier session are not carried over.
        final OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            // The session cookie is sent with REST calls and with the WebSocket's upgrade alike.
            private final Map<String, Cookie> cookies = new HashMap<>();

            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
                for (Cookie cookie : list) {
                    // Cookies are keyed by name only, so a later cookie with the same name
                    // replaces the earlier one whatever its domain or path.
                    cookies.put(cookie.name(), cookie);
                }
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> matching = new ArrayList<>();
                for (Cookie cookie : cookies.values()) {
                    // Cookie.matches checks the domain, the path and the https-only flag against
                    // the request URL.
                    if (cookie.matches(url)) {
                        matching.add(cookie);
                    }
                }
                return matching;
            }
        }).build();
        final Retrofit retrofit;
        try {
            // A missing "url" preference gives the base URL "null/", which Retrofit rejects like
            // any other non-http address.
            retrofit = new Retrofit.Builder()
                    .baseUrl(preferences.getString("url", null) + "/")
                    .client(client)
                    .addConverterFactory(JacksonConverterFactory.create())
                    // Callbacks run on the main thread, as the screens update views from them.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .build();
        } catch (IllegalArgumentException e) { // the saved URL is not an http(s) address
            // Posted rather than called directly, so waiters always hear of the failure after
            // getServiceAsync has returned, just as on the network path.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    failed();
                }
            });
            return;
        }
        final WebService service = retrofit.create(WebService.class);
        // The credentials are read now, at login time, so they must be saved before
        // getServiceAsync is called.
        service.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // A non-2xx answer, such as refused credentials, fails every waiter just
                        // like a network error.
                        if (!response.isSuccessful()) {
                            failed();
                            return;
                        }
                        // The session fields are set only on success, so service stays null after
                        // any failure and the next request retries.
                        MainApplication.this.client = client;
                        MainApplication.this.retrofit = retrofit;
                        MainApplication.this.service = service;
                        user = response.body();
                        // The list is copied and cleared before any callback runs. Because service
                        // is already set, a callback that asks again is answered directly. One
                        // that calls removeService and then getServiceAsync starts from an empty
                        // list instead of changing the list being walked.
                        List<GetServiceCallback> waiting = new ArrayList<>(callbacks);
                        callbacks.clear();
                        for (GetServiceCallback callback : waiting) {
                            callback.onServiceReady(client, retrofit, service);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        failed();
                    }
                });
    }

    private void failed() {
        List<GetServiceCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        for (GetServiceCallback callback : waiting) {
            callback.onFailure();
        }
    }
}
