/*
 * Checks PermissionUtils.callPermissionTask against a real MainActivity. When every permission is
 * already held, it calls onPermissionGranted at once. Otherwise it asks the activity for only the
 * missing permissions and reports the refused subset to onPermissionDenied. Both callbacks append
 * to one list, so results keeps the answers in order.
 */
package com.belsator.ydb.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.ReactContextThread;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    /**
     * A grant appends the string "granted" and a denial appends the denied array, so
     * results.get(1) is the second answer.
     */
    private final List<Object> results = new ArrayList<>();
    private final PermissionResult result = new PermissionResult() {
        @Override
        public void onPermissionGranted() {
            results.add("granted");
        }

        @Override
        public void onPermissionDenied(String[] permissions) {
            results.add(permissions);
        }
    };

    @Test
    public void grantedAtOnceWhenHeldElseAskedThroughMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String[] wanted = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA};

        shadowOf(app).grantPermissions(wanted);
        // Request code 7, which is passed back with the answers below.
        PermissionUtils.callPermissionTask(activity, wanted, result, 7);
        assertEquals(Arrays.asList("granted"), results);

        // Location stays granted, so only audio and camera are asked for.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        PermissionUtils.callPermissionTask(activity, wanted, result, 7);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked);
        // Audio denied and camera granted, so the denial must name RECORD_AUDIO alone.
        activity.onRequestPermissionsResult(7, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();   // ReactActivity hands the answer on when it resumes
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, (String[]) results.get(1));
    }
}
