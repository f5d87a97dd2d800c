/*
 * Checks that RouteNaviActivity shows an AMapNaviView in navi_view and starts navigation of type 1
 * when the intent's gps extra is true, or type 2 without it. It also checks that the activity
 * finishes when its view reports cancel, with a mock listener on the navigator observing each
 * start.
 */
package rct.amap;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.content.Intent;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RouteNaviActivityTest {
    @Test
    public void startsGpsOrEmulatedNavigationAndClosesOnCancel() {
        AMapNaviListener navigation = mock(AMapNaviListener.class);
        // The navigator is one instance per process, so the mock is added before setup, when the
        // starts happen, and removed at the end so later tests do not reach it.
        AMapNavi.getInstance(RuntimeEnvironment.getApplication()).addAMapNaviListener(navigation);
        ActivityController<RouteNaviActivity> gps = Robolectric.buildActivity(RouteNaviActivity.class,
                new Intent().putExtra("gps", true)).setup();
        assertTrue(gps.get().findViewById(R.id.navi_view) instanceof AMapNaviView);
        verify(navigation).onStartNavi(1);
        gps.get().onNaviCancel();
        assertTrue(gps.get().isFinishing());
        gps.destroy();

        Robolectric.buildActivity(RouteNaviActivity.class).setup();
        verify(navigation).onStartNavi(2);
        AMapNavi.getInstance(RuntimeEnvironment.getApplication()).removeAMapNaviListener(navigation);
    }
}
