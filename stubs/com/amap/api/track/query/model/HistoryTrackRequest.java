// Stand-in for the AMap track SDK (see AMapTrackClient.java): a terminal's points in a time range
// (milliseconds), oldest first (order 0) or newest first (1), by page (from 1). Correction,
// recoup, gap and the last text are not used by the stand-in.
package com.amap.api.track.query.model;

public class HistoryTrackRequest {
    public final long serviceId;
    public final long terminalId;
    public final long startTime;
    public final long endTime;
    public final int order;
    public final int page;
    public final int pageSize;

    public HistoryTrackRequest(long serviceId, long terminalId, long startTime, long endTime, int correction,
                               int recoup, int gap, int order, int page, int pageSize, String extra) {
        this.serviceId = serviceId;
        this.terminalId = terminalId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.order = order;
        this.page = page;
        this.pageSize = pageSize;
    }
}
