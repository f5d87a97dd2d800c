// Stand-in for the AMap track SDK (see AMapTrackClient.java): create a terminal.
package com.amap.api.track.query.model;

public class AddTerminalRequest {
    public final String terminal;
    public final long serviceId;

    public AddTerminalRequest(String terminal, long serviceId) {
        this.terminal = terminal;
        this.serviceId = serviceId;
    }
}
