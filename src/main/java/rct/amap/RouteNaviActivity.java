/*
 * Hosts a full-screen navigation view and starts navigation on the AMapNavi instance, choosing GPS
 * or emulated navigation from the boolean "gps" intent extra. onCreate builds the view and
 * registers this activity as listener on both the view and the navigator. The lifecycle methods
 * forward resume, pause and destroy to the view, and destroy also stops navigation and unregisters
 * the listener. Most callbacks are left empty: init failure shows a toast, navigation cancel
 * closes the activity, and the back click returns false.
 */
package rct.amap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

/**
 * 导航页面示例
 */
public class RouteNaviActivity extends Activity implements AMapNaviListener, AMapNaviViewListener {
    /**
     * Created from the layout in onCreate; the view's onCreate, onResume, onPause and onDestroy
     * are called from the matching activity lifecycle methods below.
     */
    AMapNaviView mAMapNaviView;
    /**
     * Obtained through getInstance with the application context rather than this activity, so the
     * activity adds itself as a listener here and removes itself in onDestroy.
     */
    AMapNavi mAMapNavi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不显示程序的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, because Android throws if window
        // features are requested after content has been added.
        setContentView(R.layout.activity_basic_navi);
        mAMapNaviView = findViewById(R.id.navi_view);
        // The saved state is handed to the view before the listener is set or any other view call
        // is made.
        mAMapNaviView.onCreate(savedInstanceState);
        mAMapNaviView.setAMapNaviViewListener(this);
        mAMapNavi = AMapNavi.getInstance(getApplicationContext());
        mAMapNavi.addAMapNaviListener(this);
        // 是否使用内部语音播报
        mAMapNavi.setUseInnerVoice(true);

        //模拟导航的速度
        mAMapNavi.setEmulatorNaviSpeed(60);
        // A missing "gps" extra defaults to false, so emulated navigation starts unless the caller
        // explicitly passes true.
        Intent intent = getIntent();
        boolean isGpsNavi = intent.getBooleanExtra("gps", false);
        // 1: GPS navigation, 2: emulated navigation
        if(isGpsNavi)
            mAMapNavi.startNavi(1);
        else
            mAMapNavi.startNavi(2);
    }

    //--------生命周期----------

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume so the map view resumes together with the activity.
        mAMapNaviView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAMapNaviView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is destroyed first, then navigation is stopped and this listener removed, so
        // the navigator stops calling into a destroyed activity.
        mAMapNaviView.onDestroy();
        mAMapNavi.stopNavi();
        mAMapNavi.removeAMapNaviListener(this);
    }

    @Override
    public void onInitNaviFailure() {
        // Only user feedback is given; navigation is not retried and the activity stays open.
        Toast.makeText(this, "init navi Failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStartNavi(int type) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {

    }

    @Override
    public void onGetNavigationText(int type, String text) {
    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onNaviCancel() {
        // Cancelling navigation closes this screen; onDestroy then stops navigation and detaches
        // the listener.
        finish();
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int wayID) {

    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {

    }

    /**
     * Kept only because the listener interface still declares it; the updates are ignored here.
     */
    @Override
    @Deprecated
    public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviinfo) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfos) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {

    }

    @Override
    public void hideModeCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {

    }


    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void onCalculateRouteSuccess(int[] ids) {

    }

    @Override
    public void notifyParallelRoad(int parallelRoadType) {

    }

    /**
     * The three OnUpdateTrafficFacility overloads differ only in argument type, and all of them
     * ignore the data.
     */
    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void onNaviMapMode(int naviModel) {

    }

    @Override
    public void onPlayRing(int type) {

    }

    @Override
    public void onInitNaviSuccess() {

    }

    @Override
    public void onNaviViewLoaded() {
    }

    @Override
    public boolean onNaviBackClick() {
        // Returns false, so this activity does not claim the back click itself.
        return false;
    }

    @Override
    public void onNaviSetting() {

    }

    @Override
    public void onNaviTurnClick() {

    }

    @Override
    public void onNextRoadClick() {

    }

    @Override
    public void onScanViewButtonClick() {

    }

    @Override
    public void onLockMap(boolean b) {

    }
}
