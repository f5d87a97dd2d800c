// Stand-in for the AMap track SDK (see AMapTrackClient.java): a terminal's newest point, or its
// track's (a track id above 0). Correction and the last text are not used by the stand-in.
package com.amap.api.track.query.model;

public class LatestPointRequest {
    public final long serviceId;
    public final long terminalId;
    public final long trackId;

    public LatestPointRequest(long serviceId, long terminalId, long trackId, int correction, String extra) {
        this.serviceId = serviceId;
        this.terminalId = terminalId;
        this.trackId = trackId;
    }
}
