// Stand-in for the AMap track SDK (see AMapTrackClient.java): how many tracks matched, and the
// asked page of them.
package com.amap.api.track.query.model;

import com.amap.api.track.query.entity.Track;

import java.util.List;

public class QueryTrackResponse extends BaseResponse {
    private final int count;
    private final List<Track> tracks;

    public QueryTrackResponse(int errorCode, String errorMsg, int count, List<Track> tracks) {
        super(errorCode, errorMsg);
        this.count = count;
        this.tracks = tracks;
    }

    public int getCount() {
        return count;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
