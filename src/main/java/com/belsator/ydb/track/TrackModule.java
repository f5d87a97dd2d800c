/*
 * Bridges JavaScript to a location-tracking service and its query API. Each exposed method except
 * getTrackStatus is posted to a main-thread Handler. From there it either sends an Intent to
 * TrackService to start or stop gathering, or builds a request for a shared, lazily created
 * AMapTrackClient whose listener settles the promise. The service reports its state back by
 * broadcast: Receiver caches the two status strings and re-emits them to JavaScript as a
 * "trackStatusDidChange" event. getTrackStatus returns the same cached pair on demand.
 */
package com.belsator.ydb.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.query.entity.HistoryTrack;
import com.amap.api.track.query.entity.LatestPoint;
import com.amap.api.track.query.entity.Point;
import com.amap.api.track.query.entity.Track;
import com.amap.api.track.query.entity.TrackPoint;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.BaseResponse;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackRequest;
import com.amap.api.track.query.model.QueryTrackResponse;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Native module registered with React Native; JavaScript reaches it under the name returned by
 * getName.
 */
public class TrackModule extends ReactContextBaseJavaModule {
    /**
     * Created on first use by getTrackClient and then reused by every query method.
     */
    private AMapTrackClient trackClient;

    /**
     * Registered in the constructor and unregistered in onCatalystInstanceDestroy; the two calls
     * must stay paired.
     */
    private BroadcastReceiver receiver;
    /**
     * Status is kept as the enum name string because the service broadcast carries strings; both
     * fields read STOPPED until the first broadcast arrives.
     */
    private String trackStatus = Status.STOPPED.name();
    private String gatherStatus = Status.STOPPED.name();

    /**
     * Work is queued on the main looper, so client creation and every SDK call run on one thread
     * in the order JavaScript made them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public TrackModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        this.receiver = new Receiver();
        IntentFilter filter = new IntentFilter(TrackService.ACTION_TRACK_STATUS);
        ContextCompat.registerReceiver(reactContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Without this the receiver, which holds a reference to this module, would stay registered
        // after the bridge is torn down.
        getReactApplicationContext().unregisterReceiver(this.receiver);
    }

    @Override
    @Nonnull
    public String getName() {
        return "Track";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // These numbers are passed straight through as the correction, recoup, order and
        // locationMode parameters read below. CORRECT_NONE, RECOUP_STRAIGHT_LINE and
        // ORDER_OLD_FIRST equal the 0 defaults used when a key is missing.
        Map<String, Object> constants = MapBuilder.newHashMap();

        constants.put("CORRECT_NONE", 0);
        constants.put("CORRECT_DRIVING", 1);
        constants.put("RECOUP_STRAIGHT_LINE", 0);
        constants.put("RECOUP_DRIVING", 1);

        constants.put("ORDER_OLD_FIRST", 0);
        constants.put("ORDER_NEW_FIRST", 1);

        constants.put("LOCATION_MODE_HIGH_ACCURACY", 1);
        constants.put("LOCATION_MODE_DEVICE_SENSORS", 2);
        constants.put("LOCATION_MODE_BATTERY_SAVING", 3);

        return constants;
    }

    @ReactMethod
    public void getTerminalId(final ReadableMap params, final Promise promise) {
        // The promise is handed to the posted task and settled later inside the SDK callback, not
        // before this method returns.
        mHandler.post(() -> processGetTerminalId(params, promise));
    }

    @ReactMethod
    public void start(final ReadableMap params) {
        mHandler.post(() -> processStart(params));
    }

    @ReactMethod
    public void stop() {
        mHandler.post(this::processStop);
    }

    @ReactMethod
    public void queryHistory(final ReadableMap params, final Promise promise) {
        mHandler.post(() -> processQueryHistory(params, promise));
    }

    @ReactMethod
    public void queryTrack(final ReadableMap params, final Promise promise) {
        mHandler.post(() -> processQueryTrack(params, promise));
    }

    @ReactMethod
    public void queryLatestPoint(final ReadableMap params, final Promise promise) {
        mHandler.post(() -> processQueryLatestPoint(params, promise));
    }

    @ReactMethod
    public void getTrackStatus(final Promise promise) {
        // Not posted to the handler; it resolves at once with a new map built from the last cached
        // status.
        promise.resolve(this.trackStatus());
    }

    private void processGetTerminalId(final ReadableMap params, final Promise promise) {
        // JavaScript numbers cross the bridge as doubles, so ids are read with getDouble and cast;
        // a fractional part is truncated, e.g. 12.9 becomes 12.
        final long serviceId = (long) params.getDouble("serviceId");
        final String terminal = params.getString("terminal");
        // A missing key counts as false, so an unknown terminal resolves to null instead of being
        // created.
        final boolean createWhenNotExist = params.hasKey("createWhenNotExist") && params.getBoolean("createWhenNotExist");

        final QueryTerminalRequest request = new QueryTerminalRequest(serviceId, terminal);
        final AMapTrackClient trackClient;
        try {
            // If the client cannot be built the promise is rejected with that exception and no
            // request is sent.
            trackClient = getTrackClient();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }

        trackClient.queryTerminal(request, new SimpleTrackListener() {
            @Override
            public void onQueryTerminalCallback(QueryTerminalResponse response) {
                // A failed query rejects with the SDK error. A found terminal resolves its id.
                // Otherwise a terminal is created only when requested, and the creation has its
                // own success and failure paths.
                if (response.isSuccess()) {
                    if (response.isTerminalExist()) {
                        // The id is widened to double because the bridge has no long type;
                        // JavaScript receives it as a number.
                        promise.resolve((double) response.getTid());
                    } else if (createWhenNotExist) {
                        trackClient.addTerminal(new AddTerminalRequest(terminal, serviceId),
                                new SimpleTrackListener() {
                                    @Override
                                    public void onCreateTerminalCallback(AddTerminalResponse addResponse) {
                                        if (addResponse.isSuccess()) {
                                            promise.resolve((double) addResponse.getTid());
                                        } else {
                                            reject(promise, addResponse);
                                        }
                                    }
                                }
                        );
                    } else {
                        // null tells the caller the terminal does not exist and creation was not
                        // requested.
                        promise.resolve(null);
                    }
                } else {
                    reject(promise, response);
                }
            }
        });
    }

    private void processStart(final ReadableMap params) {
        // serviceId and terminalId are always sent. The four optional extras are added only when
        // present in params, so an absent key leaves the value up to TrackService.
        Intent intent = new Intent(getReactApplicationContext().getApplicationContext(), TrackService.class);
        intent.setAction(TrackService.ACTION_START_GATHER);
        final long serviceId = (long) params.getDouble("serviceId");
        final long terminalId = (long) params.getDouble("terminalId");
        intent.putExtra(TrackService.EXTRA_SERVICE_ID, serviceId);
        intent.putExtra(TrackService.EXTRA_TERMINAL_ID, terminalId);
        if (params.hasKey("trackId")) {
            final long trackId = (long) params.getDouble("trackId");
            intent.putExtra(TrackService.EXTRA_TRACK_ID, trackId);
        }
        if (params.hasKey("locationMode")) {
            final int locationMode = params.getInt("locationMode");
            intent.putExtra(TrackService.EXTRA_LOCATION_MODE, locationMode);
        }
        if (params.hasKey("gatherInterval")) {
            final int gatherInterval = params.getInt("gatherInterval");
            intent.putExtra(TrackService.EXTRA_GATHER_INTERVAL, gatherInterval);
        }
        if (params.hasKey("packInterval")) {
            final int packInterval = params.getInt("packInterval");
            intent.putExtra(TrackService.EXTRA_PACK_INTERVAL, packInterval);
        }

        // The result of starting gathering is not returned here; it arrives later through the
        // status broadcast.
        startService(intent);
    }

    private void processStop() {
        Intent intent = new Intent(getReactApplicationContext().getApplicationContext(), TrackService.class);
        // Stopping is also delivered as an Intent, so the running service handles start and stop
        // requests in arrival order.
        intent.setAction(TrackService.ACTION_STOP);

        startService(intent);
    }

    private void startService(Intent intent) {
        // The application context is used so the started service is not tied to any activity.
        Context context = getReactApplicationContext().getApplicationContext();
        // From API 26 on, a plain startService from the background is refused. A service started
        // with startForegroundService must call startForeground soon after, or the system stops
        // the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void processQueryHistory(final ReadableMap params, final Promise promise) {
        final long serviceId = (long) params.getDouble("serviceId");
        final long terminalId = (long) params.getDouble("terminalId");
        final long startTime = (long) params.getDouble("startTime");
        final long endTime = (long) params.getDouble("endTime");
        // Missing options fall back to no correction, straight-line recoup, a gap of 1000 and
        // oldest-first order; page and pageSize have no fallback.
        final int correction = params.hasKey("correction") ? params.getInt("correction") : 0;
        final int recoup = params.hasKey("recoup") ? params.getInt("recoup") : 0;
        final int gap = params.hasKey("gap") ? params.getInt("gap") : 1000;
        final int order = params.hasKey("order") ? params.getInt("order") : 0;
        final int page = params.getInt("page");
        final int pageSize = params.getInt("pageSize");

        final AMapTrackClient trackClient;
        try {
            trackClient = getTrackClient();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        HistoryTrackRequest request = new HistoryTrackRequest(
                serviceId, terminalId, startTime, endTime, correction, recoup, gap, order, page, pageSize, "");

        trackClient.queryHistoryTrack(request, new SimpleTrackListener() {
            @Override
            public void onHistoryTrackCallback(HistoryTrackResponse response) {
                if (response.isSuccess()) {
                    HistoryTrack historyTrack = response.getHistoryTrack();
                    // The whole history, including its start point, end point and point list, is
                    // converted into one JavaScript map.
                    promise.resolve(cnvHistoryTrack(historyTrack));
                } else {
                    reject(promise, response);
                }
            }
        });
    }

    private void processQueryTrack(final ReadableMap params, final Promise promise) {
        final long serviceId = (long) params.getDouble("serviceId");
        final long terminalId = (long) params.getDouble("terminalId");
        final long trackId = (long) params.getDouble("trackId");
        final long startTime = (long) params.getDouble("startTime");
        final long endTime = (long) params.getDouble("endTime");
        // Only an explicit driving correction (1) is passed on; anything else means no correction
        final int correction = ((params.hasKey("correction") ? params.getInt("correction") : 0)
                == 1) ? 1 : 0;
        // recoup and gap use the same defaults as processQueryHistory, 0 and 1000.
        final int recoup = params.hasKey("recoup") ? params.getInt("recoup") : 0;
        final int gap = params.hasKey("gap") ? params.getInt("gap") : 1000;
        final int page = params.getInt("page");
        final int pageSize = params.getInt("pageSize");

        final AMapTrackClient trackClient;
        try {
            trackClient = getTrackClient();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        // Besides the values read from params, this request passes fixed arguments that callers
        // cannot change.
        QueryTrackRequest request = new QueryTrackRequest(
                serviceId, terminalId, trackId, startTime, endTime, 1, correction, 0, 0, recoup, gap, 1, page, pageSize);

        trackClient.queryTerminalTrack(request, new SimpleTrackListener() {
            @Override
            public void onQueryTrackCallback(QueryTrackResponse response) {
                if (response.isSuccess()) {
                    WritableArray tracks = Arguments.createArray();
                    // The list is read only when count is positive; with a count of 0 the promise
                    // resolves with an empty array.
                    long count = response.getCount();
                    if (count > 0) {
                        List<Track> trackList = response.getTracks();
                        for (Track track : trackList) {
                            tracks.pushMap(cnvTrack(track));
                        }
                    }
                    promise.resolve(tracks);
                } else {
                    reject(promise, response);
                }
            }
        });
    }

    private void processQueryLatestPoint(final ReadableMap params, final Promise promise) {
        final long serviceId = (long) params.getDouble("serviceId");
        final long terminalId = (long) params.getDouble("terminalId");
        // -1 is passed when trackId or correction is omitted.
        final long trackId = params.hasKey("trackId") ? (long) params.getDouble("trackId") : -1;
        final int correction = params.hasKey("correction") ? params.getInt("correction") : -1;

        LatestPointRequest request = new LatestPointRequest(
                serviceId, terminalId, trackId, correction, "");
        final AMapTrackClient trackClient;
        try {
            trackClient = getTrackClient();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }

        trackClient.queryLatestPoint(request, new SimpleTrackListener() {
            @Override
            public void onLatestPointCallback(LatestPointResponse response) {
                if (response.isSuccess()) {
                    promise.resolve(cnvLatestPointResponse(response));
                } else {
                    reject(promise, response);
                }
            }

        });
    }

    private AMapTrackClient getTrackClient() throws Exception {
        // Not synchronized; every caller reaches it from a task posted to mHandler, so it runs
        // only on the main thread.
        if (trackClient == null) {
            trackClient = new AMapTrackClient(getReactApplicationContext().getApplicationContext());
        }
        return trackClient;
    }

    private void reject(Promise promise, BaseResponse response) {
        // The numeric error code is turned into a string to serve as the promise error code, e.g.
        // 20001 becomes "20001", with the SDK message as the text.
        promise.reject(response.getErrorCode() + "", response.getErrorMsg());
    }

    private WritableMap cnvPoint(final Point point) {
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", point.getLat());
        map.putDouble("longitude", point.getLng());
        // The point time is sent as a double, like the ids, because JavaScript numbers are
        // doubles.
        map.putDouble("time", point.getTime());

        return map;
    }

    private WritableMap cnvTrackPoint(final TrackPoint point) {
        // Only the location of a TrackPoint is exposed, in the same latitude, longitude and time
        // shape as any other Point.
        return cnvPoint(point.getLocation());
    }

    private WritableMap cnvHistoryTrack(final HistoryTrack historyTrack) {
        WritableMap map = Arguments.createMap();

        // count and distance are copied from the SDK object as they are; startPoint and endPoint
        // use the TrackPoint conversion.
        map.putInt("count", historyTrack.getCount());
        map.putDouble("distance", historyTrack.getDistance());
        map.putMap("startPoint", cnvTrackPoint(historyTrack.getStartPoint()));
        map.putMap("endPoint", cnvTrackPoint(historyTrack.getEndPoint()));

        WritableArray points = Arguments.createArray();
        for (Point point : historyTrack.getPoints()) {
            points.pushMap(cnvPoint(point));
        }
        map.putArray("points", points);

        return map;
    }

    private WritableMap cnvTrack(final Track track) {
        WritableMap map = Arguments.createMap();

        map.putInt("count", track.getCount());
        // The track id becomes "trackId" as a double so JavaScript can pass it back as trackId to
        // start or queryTrack.
        map.putDouble("trackId", track.getTrid());
        map.putDouble("distance", track.getDistance());
        // getTime is exposed under the key "lastingTime".
        map.putDouble("lastingTime", track.getTime());

        WritableArray points = Arguments.createArray();
        for (Point point : track.getPoints()) {
            points.pushMap(cnvPoint(point));
        }
        map.putArray("points", points);

        return map;
    }


    private WritableMap cnvLatestPoint(final LatestPoint latestPoint) {
        return cnvPoint(latestPoint.getPoint());
    }

    private WritableMap cnvLatestPointResponse(final LatestPointResponse response) {
        WritableMap map = Arguments.createMap();

        // getTermainl is the accessor name the SDK class provides; its value goes to JavaScript
        // under "terminal".
        map.putString("terminal", response.getTermainl());

        map.putMap("latestPoint", cnvLatestPoint(response.getLatestPoint()));

        return map;
    }


    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript receives it by listening for eventName on
     * the device event emitter.
     */
    private void sendEvent(@Nonnull String eventName,
                           @Nullable Object params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Runs on the main thread because it was registered without a Handler, and updates the cached
     * status fields that getTrackStatus reads.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter already limits delivery to this action; the check keeps any other Intent
            // from overwriting the cached status.
            if (TrackService.ACTION_TRACK_STATUS.equals(action)) {
                trackStatus = intent.getStringExtra(TrackService.EXTRA_TRACK_STATUS);
                gatherStatus = intent.getStringExtra(TrackService.EXTRA_GATHER_STATUS);

                // The event payload has the same shape as the value getTrackStatus resolves, so
                // listeners and callers read the same keys.
                sendEvent("trackStatusDidChange", trackStatus());
            }
        }
    }

    /**
     * Builds a fresh map on each call, so the event and each promise get their own copy of the
     * current trackStatus and gatherStatus.
     */
    private WritableMap trackStatus() {
        WritableMap map = Arguments.createMap();
        map.putString("trackStatus", trackStatus);
        map.putString("gatherStatus", gatherStatus);

        return map;
    }
}
