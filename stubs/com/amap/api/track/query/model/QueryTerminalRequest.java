// Stand-in for the AMap track SDK (see AMapTrackClient.java): find a terminal by name.
package com.amap.api.track.query.model;

public class QueryTerminalRequest {
    public final long serviceId;
    public final String terminal;

    public QueryTerminalRequest(long serviceId, String terminal) {
        this.serviceId = serviceId;
        this.terminal = terminal;
    }
}
