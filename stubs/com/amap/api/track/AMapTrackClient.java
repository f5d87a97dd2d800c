// Stand-in for the AMap track SDK, which no registry here serves: a small working replacement of
// the track service. The server is TrackServer, an in-memory store in this process; it knows the
// services that the app's meta-data "com.amap.api.track.services" lists (ids, comma separated).
// Gathering asks Android's LocationManager (GPS provider) for fixes at the gather interval and
// stores each one as a point of the started track. Every answer comes on the main thread.
package com.amap.api.track;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.track.query.entity.HistoryTrack;
import com.amap.api.track.query.entity.LatestPoint;
import com.amap.api.track.query.entity.Point;
import com.amap.api.track.query.entity.Track;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackRequest;
import com.amap.api.track.query.model.QueryTrackResponse;

import java.util.List;

public class AMapTrackClient {
    private static final String META_SERVICES = "com.amap.api.track.services";
    private static final int START_TRACK_OK = 2005;
    private static final int START_TRACK_ALREADY = 2006;
    private static final int START_GATHER_ALREADY = 2009;
    private static final int START_GATHER_OK = 2010;
    private static final int STOP_TRACK_OK = 2013;
    private static final int STOP_GATHER_OK = 2014;
    private static final int NO_TRACK = 20010;
    private static final int NO_LOCATION = 20011;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationManager locationManager;
    private final LocationListener locationListener = this::onLocation;
    private OnTrackLifecycleListener defaultListener;
    private int locationMode;
    private int gatherInterval = 10;
    private int packInterval = 50;
    private TrackParam current;
    private boolean gathering;

    public AMapTrackClient(Context context) throws PackageManager.NameNotFoundException {
        context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (metaData != null && metaData.get(META_SERVICES) != null) {
            for (String id : String.valueOf(metaData.get(META_SERVICES)).split(",")) {
                TrackServer.addService(Long.parseLong(id.trim()));
            }
        }
    }

    public void setOnTrackListener(OnTrackLifecycleListener listener) {
        defaultListener = listener;
    }

    /**
     * The mode is kept, but nothing here reads it: gathering always uses the GPS provider, whereas
     * the SDK picks its location source by this mode.
     */
    public void setLocationMode(int locationMode) {
        this.locationMode = locationMode;
    }

    /** Seconds between two fixes, and between two uploads (the store takes each fix at once). */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
        this.packInterval = packInterval;
    }

    public void startTrack(TrackParam param, OnTrackLifecycleListener listener) {
        OnTrackLifecycleListener target = listener == null ? defaultListener : listener;
        mainHandler.post(() -> {
            if (current != null && current.serviceId == param.serviceId && current.terminalId == param.terminalId
                    && (param.trackId == 0 || param.trackId == current.trackId)) {
                target.onStartTrackCallback(START_TRACK_ALREADY, "track " + current.trackId + " is started");
                return;
            }
            try {
                TrackParam started = new TrackParam(param.serviceId, param.terminalId);
                started.setTrackId(TrackServer.openTrack(param.serviceId, param.terminalId, param.trackId));
                stopGathering();
                current = started;
                target.onStartTrackCallback(START_TRACK_OK, "track " + started.trackId + " started");
            } catch (TrackServer.Failure failure) {
                target.onStartTrackCallback(failure.code, failure.getMessage());
            }
        });
    }

    public void startGather(OnTrackLifecycleListener listener) {
        OnTrackLifecycleListener target = listener == null ? defaultListener : listener;
        mainHandler.post(() -> {
            if (current == null) {
                target.onStartGatherCallback(NO_TRACK, "no track is started");
            } else if (gathering) {
                target.onStartGatherCallback(START_GATHER_ALREADY, "gathering");
            } else {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gatherInterval * 1000L, 0f,
                            locationListener, Looper.getMainLooper());
                    gathering = true;
                    target.onStartGatherCallback(START_GATHER_OK, "gather started");
                } catch (SecurityException | IllegalArgumentException e) {
                    target.onStartGatherCallback(NO_LOCATION, e.getMessage());
                }
            }
        });
    }

    /** Stops the gathering and the track; without a listener, answers the one set when the stop runs. */
    public void stopTrack(TrackParam param, OnTrackLifecycleListener listener) {
        mainHandler.post(() -> {
            OnTrackLifecycleListener target = listener == null ? defaultListener : listener;
            if (stopGathering()) {
                target.onStopGatherCallback(STOP_GATHER_OK, "gather stopped");
            }
            current = null;
            target.onStopTrackCallback(STOP_TRACK_OK, "track stopped");
        });
    }

    public void queryTerminal(QueryTerminalRequest request, OnTrackListener listener) {
        mainHandler.post(() -> {
            try {
                long tid = TrackServer.findTerminal(request.serviceId, request.terminal);
                listener.onQueryTerminalCallback(new QueryTerminalResponse(0, "success", tid));
            } catch (TrackServer.Failure failure) {
                listener.onQueryTerminalCallback(new QueryTerminalResponse(failure.code, failure.getMessage(), 0));
            }
        });
    }

    public void addTerminal(AddTerminalRequest request, OnTrackListener listener) {
        mainHandler.post(() -> {
            try {
                long tid = TrackServer.addTerminal(request.serviceId, request.terminal);
                listener.onCreateTerminalCallback(new AddTerminalResponse(0, "success", tid));
            } catch (TrackServer.Failure failure) {
                listener.onCreateTerminalCallback(new AddTerminalResponse(failure.code, failure.getMessage(), 0));
            }
        });
    }

    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        mainHandler.post(() -> {
            try {
                HistoryTrack history = TrackServer.history(request.serviceId, request.terminalId, request.startTime,
                        request.endTime, request.order, request.page, request.pageSize);
                listener.onHistoryTrackCallback(new HistoryTrackResponse(0, "success", history));
            } catch (TrackServer.Failure failure) {
                listener.onHistoryTrackCallback(new HistoryTrackResponse(failure.code, failure.getMessage(), null));
            }
        });
    }

    public void queryTerminalTrack(QueryTrackRequest request, OnTrackListener listener) {
        mainHandler.post(() -> {
            try {
                List<Track> tracks = TrackServer.tracks(request.serviceId, request.terminalId, request.trackId,
                        request.startTime, request.endTime);
                listener.onQueryTrackCallback(new QueryTrackResponse(0, "success", tracks.size(),
                        TrackServer.page(tracks, request.page, request.pageSize)));
            } catch (TrackServer.Failure failure) {
                listener.onQueryTrackCallback(new QueryTrackResponse(failure.code, failure.getMessage(), 0, null));
            }
        });
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        mainHandler.post(() -> {
            try {
                LatestPoint point = new LatestPoint(
                        TrackServer.latestPoint(request.serviceId, request.terminalId, request.trackId));
                String name = TrackServer.terminalName(request.serviceId, request.terminalId);
                listener.onLatestPointCallback(new LatestPointResponse(0, "success", name, point));
            } catch (TrackServer.Failure failure) {
                listener.onLatestPointCallback(new LatestPointResponse(failure.code, failure.getMessage(), null, null));
            }
        });
    }

    /**
     * Gathering ends only through stopTrack, a new startTrack or a failed store, since this stub
     * has no public stopGather, unlike the SDK.
     */
    private boolean stopGathering() {
        if (!gathering) {
            return false;
        }
        locationManager.removeUpdates(locationListener);
        gathering = false;
        return true;
    }

    private void onLocation(Location location) {
        try {
            TrackServer.addPoint(current.serviceId, current.terminalId, current.trackId,
                    new Point(location.getLatitude(), location.getLongitude(),
                            location.getTime()));
        } catch (TrackServer.Failure failure) {
            stopGathering();
        }
    }
}
