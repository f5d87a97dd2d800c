/*
 * Tracks the physical device orientation from an OrientationEventListener and emits it to
 * JavaScript as "deviceOrientationDidChange", while also letting JavaScript lock and unlock the
 * current activity's screen orientation. The listener is enabled in initialize and on host resume,
 * and disabled on pause, on host destroy and at instance teardown, so readings arrive only while
 * the host is resumed. lockTo remembers each activity's pre-lock orientation in a weak map, which
 * unlock replays and then clears. getConstants supplies the integer values that lockTo takes.
 */
package com.belsator.ydb.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

public class OrientationModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Last bucketed orientation; it stays null until the first known reading, and
     * getDeviceOrientation passes that null on.
     */
    private Orientation currentOrientation;
    /**
     * Weak keys let a destroyed activity drop out of the map even if unlock never runs.
     */
    private final WeakHashMap<Activity, Integer> originOrientation = new WeakHashMap<>();
    /**
     * The field initializer runs after super(reactContext), so getReactApplicationContext already
     * returns the context here.
     */
    private OrientationEventListener orientationEventListener = new OrientationEventListener(getReactApplicationContext()) {
        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }

            Orientation newOrientation = null;
            // Degrees fall into 90-degree sectors centred on 0, 90, 180 and 270; for example 100
            // falls in (45, 135] and becomes LANDSCAPE_RIGHT, while 330 wraps into this first
            // branch.
            if ((orientation >= 0 && orientation <= 45) || orientation > 315) {
                // 手机顶部朝上
                newOrientation = Orientation.PORTRAIT_UPSIDE;
            } else if (orientation > 45 && orientation <= 135) {
                // 手机顶部朝右
                newOrientation = Orientation.LANDSCAPE_RIGHT;
            } else if (orientation > 135 && orientation <= 225) {
                // 手机顶部朝下
                newOrientation = Orientation.PORTRAIT_UPSIDE_DOWN;
            } else if (orientation > 225) {
                // 手机顶部朝左
                newOrientation = Orientation.LANDSCAPE_LEFT;
            }

            if (newOrientation != null && newOrientation != currentOrientation) {
                currentOrientation = newOrientation;
            }

            // The event fires for every known reading, not only when the sector changes, so
            // listeners receive repeats.
            WritableMap params = Arguments.createMap();
            params.putString("orientation", currentOrientation.name());

            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("deviceOrientationDidChange", params);
        }
    };

    public OrientationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        orientationEventListener.enable();
    }

    @Override
    public String getName() {
        return "Orientation";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // Maps each enum name to its ActivityInfo value, for example LANDSCAPE_LEFT to
        // SCREEN_ORIENTATION_LANDSCAPE, which JavaScript can then pass back into lockTo.
        for (Orientation orientation : Orientation.values()) {
            constants.put(orientation.name(), orientation.mActivityOrientation);
        }
        return constants;
    }

    @ReactMethod
    public void lockTo(int orientation) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // The orientation requested before the first lock is saved so that unlock can put it back.
        originOrientation.putIfAbsent(activity, activity.getRequestedOrientation());
        activity.setRequestedOrientation(orientation);
    }

    @ReactMethod
    public void unlock() {
        // Every activity locked since the last unlock gets its saved request back. The map is then
        // emptied so the next lock records a fresh origin.
        for (Map.Entry<Activity, Integer> entry : originOrientation.entrySet()) {
            entry.getKey().setRequestedOrientation(entry.getValue());
        }
        originOrientation.clear();
    }

    @ReactMethod
    public void getDeviceOrientation(Promise promise) {
        promise.resolve(currentOrientation == null ? null : currentOrientation.name());
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Teardown also detaches the lifecycle listener, so later host resume events can't
        // re-enable the orientation listener.
        getReactApplicationContext().removeLifecycleEventListener(this);
        orientationEventListener.disable();
        super.onCatalystInstanceDestroy();
    }

    @Override
    public void onHostResume() {
        orientationEventListener.enable();
    }

    @Override
    public void onHostPause() {
        orientationEventListener.disable();
    }

    @Override
    public void onHostDestroy() {
        orientationEventListener.disable();
    }

    enum Orientation {
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
        PORTRAIT_UPSIDE(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        PORTRAIT_UPSIDE_DOWN(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),

        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
        LANDSCAPE_LEFT(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        LANDSCAPE_RIGHT(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
        ALL(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        public final int mActivityOrientation;

        private Orientation(int activityOrientation) {
            mActivityOrientation = activityOrientation;
        }
    }
}
