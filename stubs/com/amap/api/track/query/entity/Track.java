// Stand-in for the AMap track SDK (see AMapTrackClient.java): one track: its id, point count,
// distance in meters, lasting time in milliseconds and points.
package com.amap.api.track.query.entity;

import java.util.List;

public class Track {
    private final long trid;
    private final double distance;
    private final long time;
    private final List<Point> points;

    public Track(long trid, double distance, long time, List<Point> points) {
        this.trid = trid;
        this.distance = distance;
        this.time = time;
        this.points = points;
    }

    public int getCount() {
        return points.size();
    }

    public long getTrid() {
        return trid;
    }

    public double getDistance() {
        return distance;
    }

    public long getTime() {
        return time;
    }

    public List<Point> getPoints() {
        return points;
    }
}
