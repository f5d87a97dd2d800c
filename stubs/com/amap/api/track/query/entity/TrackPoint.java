// Stand-in for the AMap track SDK (see AMapTrackClient.java): the first or last point of a history.
package com.amap.api.track.query.entity;

public class TrackPoint {
    private final Point location;

    public TrackPoint(Point location) {
        this.location = location;
    }

    public Point getLocation() {
        return location;
    }
}
