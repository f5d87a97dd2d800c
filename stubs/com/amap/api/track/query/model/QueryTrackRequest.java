// Stand-in for the AMap track SDK (see AMapTrackClient.java): a terminal's tracks in a time range
// (milliseconds), or the one track asked for (a track id above 0), by page (from 1). The options
// between the times and the page are not used by the stand-in.
package com.amap.api.track.query.model;

public class QueryTrackRequest {
    public final long serviceId;
    public final long terminalId;
    public final long trackId;
    public final long startTime;
    public final long endTime;
    public final int page;
    public final int pageSize;

    public QueryTrackRequest(long serviceId, long terminalId, long trackId, long startTime, long endTime,
                             int optionA, int correction, int optionB, int optionC, int recoup, int gap,
                             int optionD, int page, int pageSize) {
        this.serviceId = serviceId;
        this.terminalId = terminalId;
        this.trackId = trackId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.page = page;
        this.pageSize = pageSize;
    }
}
