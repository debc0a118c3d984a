/*
 * Declares the tracking server's HTTP endpoints as a Retrofit interface; each method returns a
 * Call that a caller enqueues or executes. The paths start with a slash, so Retrofit resolves them
 * against the host of its base URL. The calls cover login, devices and positions, command types
 * and sending, per-device period reports, and user notifications.
 */
package com.privalio.gpstracking;

import com.privalio.gpstracking.Model.Command;
import com.privalio.gpstracking.Model.CommandType;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Notification;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.DeviceEvent;
import com.privalio.gpstracking.Model.Report.Route;
import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.Model.Report.Summary;
import com.privalio.gpstracking.Model.Report.Trip;
import com.privalio.gpstracking.Model.SetNotification;
import com.privalio.gpstracking.Model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface WebService {

    /**
     * Form-encoded login that sends email and password as fields and returns the User.
     */
    @FormUrlEncoded
    @POST("/api/session")
    Call<User> addSession(
            @Field("email") String email,
            @Field("password") String password);

    @GET("/api/devices")
    Call<List<Device>> getDevices();

    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getLastPositions();

    /**
     * Same path as getLastPositions, narrowed by the deviceId and id query parameters.
     */
    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId, @Query("id") long positionId);

    @GET("/api/commands/types")
    Call<List<CommandType>> getCommandTypes(@Query("deviceId") long deviceId);

    /**
     * The converter configured for Retrofit writes the Command as the request body.
     */
    @POST("/api/commands/send")
    Call<Command> sendCommand(@Body Command command);

    /**
     * Report calls send from and to unchanged as query strings, so the caller decides their
     * format.
     */
    @GET("/api/reports/route")
    @Headers("Accept: application/json")
    Call<List<Route>> getRoute(@Query("deviceId") long deviceId, @Query("from") String start, @Query("to") String end);

    @GET("/api/reports/trips")
    @Headers("Accept: application/json")
    Call<List<Trip>> getTrip(@Query("deviceId") long deviceId, @Query("from") String start, @Query("to") String end);

    @GET("/api/reports/summary")
    @Headers("Accept: application/json")
    Call<List<Summary>> getSummary(@Query("deviceId") long deviceId, @Query("from") String start, @Query("to") String end);

    /**
     * An array query repeats the parameter once per element; for example, {3, 7} gives
     * deviceId=3&deviceId=7.
     */
    @GET("/api/reports/events")
    @Headers("Accept: application/json")
    Call<List<DeviceEvent>> getEvent(@Query("deviceId") long[] deviceId, @Query("from") String start, @Query("to") String end);

    @GET("/api/reports/stops")
    @Headers("Accept: application/json")
    Call<List<Stops>> getStops(@Query("deviceId") long deviceId, @Query("from") String start, @Query("to") String end);

    @GET("/api/users/notifications")
    Call<List<Notification>> getNotification();


    /**
     * All values go as query parameters with no body, although the header declares JSON content.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/users/notifications")
    Call<SetNotification> setNotification(@Query("id") long notificationId, @Query("type") String type,
                                          @Query("userId") long userId, @Query("web") boolean web);
}
