// Stand-in for the AMap track SDK (see AMapTrackClient.java): the track server, a process-wide
// in-memory store of services (by id), their terminals (by name, with ids) and each terminal's
// tracks with their points, shared by every AMapTrackClient.
package com.amap.api.track;

import com.amap.api.track.query.entity.HistoryTrack;
import com.amap.api.track.query.entity.Point;
import com.amap.api.track.query.entity.Track;
import com.amap.api.track.query.entity.TrackPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TrackServer {
    static final int UNKNOWN_SERVICE = 20001;
    static final int UNKNOWN_TERMINAL = 20002;
    static final int UNKNOWN_TRACK = 20003;
    static final int INVALID_PARAM = 20004;
    static final int NO_POINTS = 20005;

    private static final double EARTH_RADIUS_METERS = 6_371_000;
    /**
     * Every service, its terminals and their tracks live only in this static map, so they are
     * shared by all callers in the process and are lost when it ends, unlike the AMap track
     * service, which keeps them on its servers across sessions.
     */
    private static final Map<Long, Map<Long, Terminal>> services = new HashMap<>();
    private static long lastId;

    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Terminal {
        final long id;
        final String name;
        final Map<Long, List<Point>> tracks = new LinkedHashMap<>();

        Terminal(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private TrackServer() {
    }

    static synchronized void addService(long serviceId) {
        if (!services.containsKey(serviceId)) {
            services.put(serviceId, new LinkedHashMap<>());
        }
    }

    /** The terminal's id, or 0 when the service has none of that name. */
    static synchronized long findTerminal(long serviceId, String name) throws Failure {
        for (Terminal terminal : service(serviceId).values()) {
            if (terminal.name.equals(name)) {
                return terminal.id;
            }
        }
        return 0;
    }

    static synchronized long addTerminal(long serviceId, String name) throws Failure {
        if (name == null || name.isEmpty()) {
            throw new Failure(INVALID_PARAM, "terminal name is empty");
        }
        if (findTerminal(serviceId, name) != 0) {
            throw new Failure(INVALID_PARAM, "terminal " + name + " exists");
        }
        Terminal terminal = new Terminal(++lastId, name);
        service(serviceId).put(terminal.id, terminal);
        return terminal.id;
    }

    /** Opens the given track of the terminal, or a new one for a track id of 0; answers its id. */
    static synchronized long openTrack(long serviceId, long terminalId, long trackId) throws Failure {
        Terminal terminal = terminal(serviceId, terminalId);
        if (trackId == 0) {
            trackId = ++lastId;
            terminal.tracks.put(trackId, new ArrayList<>());
        } else if (!terminal.tracks.containsKey(trackId)) {
            throw new Failure(UNKNOWN_TRACK, "no track " + trackId);
        }
        return trackId;
    }

    static synchronized void addPoint(long serviceId, long terminalId, long trackId, Point point) throws Failure {
        terminal(serviceId, terminalId).tracks.get(trackId).add(point);
    }

    static synchronized HistoryTrack history(long serviceId, long terminalId, long startTime, long endTime,
                                             int order, int page, int pageSize) throws Failure {
        List<Point> points = new ArrayList<>();
        for (List<Point> track : terminal(serviceId, terminalId).tracks.values()) {
            points.addAll(between(track, startTime, endTime));
        }
        if (points.isEmpty()) {
            throw new Failure(NO_POINTS, "no points between " + startTime + " and " + endTime);
        }
        points.sort(Comparator.comparingLong(Point::getTime));
        TrackPoint start = new TrackPoint(points.get(0));
        TrackPoint end = new TrackPoint(points.get(points.size() - 1));
        double distance = distance(points);
        if (order == 1) {
            Collections.reverse(points);
        }
        return new HistoryTrack(points.size(), distance, start, end, page(points, page, pageSize));
    }

    /** The terminal's tracks with points in the time range, or only the one asked for. */
    static synchronized List<Track> tracks(long serviceId, long terminalId, long trackId,
                                           long startTime, long endTime) throws Failure {
        Terminal terminal = terminal(serviceId, terminalId);
        if (trackId > 0 && !terminal.tracks.containsKey(trackId)) {
            throw new Failure(UNKNOWN_TRACK, "no track " + trackId);
        }
        List<Track> tracks = new ArrayList<>();
        for (Map.Entry<Long, List<Point>> entry : terminal.tracks.entrySet()) {
            List<Point> points = between(entry.getValue(), startTime, endTime);
            if ((trackId <= 0 || trackId == entry.getKey()) && !points.isEmpty()) {
                long time = points.get(points.size() - 1).getTime() - points.get(0).getTime();
                tracks.add(new Track(entry.getKey(), distance(points), time, points));
            }
        }
        return tracks;
    }

    static synchronized String terminalName(long serviceId, long terminalId) throws Failure {
        return terminal(serviceId, terminalId).name;
    }

    /** The newest point of the terminal, or of its given track (a track id above 0). */
    static synchronized Point latestPoint(long serviceId, long terminalId, long trackId) throws Failure {
        Point latest = null;
        for (Track track : tracks(serviceId, terminalId, trackId, Long.MIN_VALUE, Long.MAX_VALUE)) {
            for (Point point : track.getPoints()) {
                if (latest == null || point.getTime() >= latest.getTime()) {
                    latest = point;
                }
            }
        }
        if (latest == null) {
            throw new Failure(NO_POINTS, "terminal " + terminalId + " has no points");
        }
        return latest;
    }

    static <T> List<T> page(List<T> items, int page, int pageSize) throws Failure {
        if (page < 1 || pageSize < 1) {
            throw new Failure(INVALID_PARAM, "page from 1 and page size above 0");
        }
        int from = Math.min((page - 1) * pageSize, items.size());
        return new ArrayList<>(items.subList(from, Math.min(from + pageSize, items.size())));
    }

    private static Map<Long, Terminal> service(long serviceId) throws Failure {
        Map<Long, Terminal> terminals = services.get(serviceId);
        if (terminals == null) {
            throw new Failure(UNKNOWN_SERVICE, "no service " + serviceId);
        }
        return terminals;
    }

    private static Terminal terminal(long serviceId, long terminalId) throws Failure {
        Terminal terminal = service(serviceId).get(terminalId);
        if (terminal == null) {
            throw new Failure(UNKNOWN_TERMINAL, "no terminal " + terminalId + " in service " + serviceId);
        }
        return terminal;
    }

    private static List<Point> between(List<Point> points, long startTime, long endTime) {
        List<Point> result = new ArrayList<>();
        for (Point point : points) {
            if (point.getTime() >= startTime && point.getTime() <= endTime) {
                result.add(point);
            }
        }
        return result;
    }

    /** The summed great-circle distance in meters along the points. */
    private static double distance(List<Point> points) {
        double meters = 0;
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            double dLat = Math.toRadians(b.getLat() - a.getLat());
            double dLng = Math.toRadians(b.getLng() - a.getLng());
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLat()))
                    * Math.cos(Math.toRadians(b.getLat())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            meters += 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h));
        }
        return meters;
    }
}
