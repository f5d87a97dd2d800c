// Stand-in for the AMap track SDK (see AMapTrackClient.java): a terminal's points in a time range:
// how many, their distance in meters, the first and last, and one page of them.
package com.amap.api.track.query.entity;

import java.util.List;

public class HistoryTrack {
    private final int count;
    private final double distance;
    private final TrackPoint startPoint;
    private final TrackPoint endPoint;
    private final List<Point> points;

    public HistoryTrack(int count, double distance, TrackPoint startPoint, TrackPoint endPoint, List<Point> points) {
        this.count = count;
        this.distance = distance;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.points = points;
    }

    public int getCount() {
        return count;
    }

    public double getDistance() {
        return distance;
    }

    public TrackPoint getStartPoint() {
        return startPoint;
    }

    public TrackPoint getEndPoint() {
        return endPoint;
    }

    public List<Point> getPoints() {
        return points;
    }
}
