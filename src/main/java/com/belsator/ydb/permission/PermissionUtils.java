/*
 * Requests Android runtime permissions through a React Native PermissionAwareActivity and reports
 * the outcome to a PermissionResult callback. Permissions already granted are filtered out first.
 * If none remain, the granted callback runs at once; otherwise only the missing ones are
 * requested, and a listener matched on the request code sorts the results into granted or denied.
 */
package com.belsator.ydb.permission;

import android.content.pm.PackageManager;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.Arrays;

public class PermissionUtils {

    /**
     * 请求权限
     *
     * @param permissionAwareActivity
     * @param permissions             待请求的权限
     * @param permissionResult        权限请求结果回调函数
     * @param requestCode             请求标识
     */
    public static void callPermissionTask(PermissionAwareActivity permissionAwareActivity,
                                          final String[] permissions,
                                          final PermissionResult permissionResult,
                                          final int requestCode) {

        // Sized for the worst case and trimmed with Arrays.copyOf. For example, [CAMERA,
        // RECORD_AUDIO] with CAMERA already held requests only [RECORD_AUDIO], and an empty input
        // array counts as all granted.
        String[] deniedArray = new String[permissions.length];
        int index = 0;
        for (String permission : permissions) {
            if (permissionAwareActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedArray[index++] = permission;
            }
        }
        if (index == 0) {
            permissionResult.onPermissionGranted();
        } else {
            permissionAwareActivity.requestPermissions(Arrays.copyOf(deniedArray, index), requestCode, new PermissionListener() {
                @Override
                public boolean onRequestPermissionsResult(int _requestCode, String[] permissions, int[] grantResults) {
                    if (_requestCode == requestCode) {
                        String[] _deniedArray = new String[permissions.length];
                        int _index = 0;
                        // Bounded by both arrays, so mismatched lengths can't overrun either one.
                        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                _deniedArray[_index++] = permissions[i];
                            }
                        }
                        if (_index == 0) {
                            permissionResult.onPermissionGranted();
                        } else {
                            permissionResult.onPermissionDenied(Arrays.copyOf(_deniedArray, _index));
                        }
                        return true;
                    }
                    // Results for other request codes are left unhandled by returning false.
                    return false;
                }
            });
        }
    }
}
