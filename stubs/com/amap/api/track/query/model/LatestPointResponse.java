// Stand-in for the AMap track SDK (see AMapTrackClient.java): the terminal's name and newest point.
package com.amap.api.track.query.model;

import com.amap.api.track.query.entity.LatestPoint;

public class LatestPointResponse extends BaseResponse {
    private final String terminal;
    private final LatestPoint latestPoint;

    public LatestPointResponse(int errorCode, String errorMsg, String terminal, LatestPoint latestPoint) {
        super(errorCode, errorMsg);
        this.terminal = terminal;
        this.latestPoint = latestPoint;
    }

    public String getTermainl() {
        return terminal;
    }

    public LatestPoint getLatestPoint() {
        return latestPoint;
    }
}
