// Stand-in for the AMap navigation SDK (see AMapNavi.java): an empty model class.
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
