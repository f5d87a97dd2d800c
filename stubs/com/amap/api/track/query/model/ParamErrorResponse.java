// Stand-in for the AMap track SDK (see AMapTrackClient.java): a response of a kind that the
// stand-in never gives.
package com.amap.api.track.query.model;

public class ParamErrorResponse {
}
