// Stand-in for the AMap navigation SDK (see com/amap/api/navi/AMapNavi.java): an empty model class.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
