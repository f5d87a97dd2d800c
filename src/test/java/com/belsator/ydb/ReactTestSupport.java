package com.belsator.ydb;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHostAccess;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.shell.MainReactPackage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test-side glue for React Native native modules on a plain JVM (no libreactnativejni). */
public final class ReactTestSupport {
    private ReactTestSupport() {}

    /** What the JS side was sent: each device event's name and body, in order. */
    public static final class Events extends ArrayList<Object[]> {
        public List<Object> bodies(String name) {
            List<Object> bodies = new ArrayList<>();
            for (Object[] event : this) {
                if (event[0].equals(name)) bodies.add(event[1]);
            }
            return bodies;
        }
    }

    /**
     * A real ReactApplicationContext, initialised with a mock CatalystInstance whose queue threads run
     * work inline and whose device event emitter records into events; every other JS module is a mock.
     */
    public static ReactApplicationContext reactContext(Context app, Events events) {
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        MessageQueueThread inline = mock(MessageQueueThread.class);
        when(inline.isOnThread()).thenReturn(true);
        when(inline.runOnQueue(any())).thenAnswer(i -> { ((Runnable) i.getArgument(0)).run(); return true; });
        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
        when(queues.getUIQueueThread()).thenReturn(inline);
        when(queues.getNativeModulesQueueThread()).thenReturn(inline);
        when(queues.getJSQueueThread()).thenReturn(inline);
        CatalystInstance catalyst = mock(CatalystInstance.class);
        when(catalyst.getReactQueueConfiguration()).thenReturn(queues);
        RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[] {name, data});
        Map<Class<?>, JavaScriptModule> modules = new HashMap<>();
        modules.put(RCTDeviceEventEmitter.class, emitter);
        modules.put(ReactContext.RCTDeviceEventEmitter.class, (ReactContext.RCTDeviceEventEmitter) emitter::emit);
        when(catalyst.getJSModule(any())).thenAnswer(i -> {
            Class<?> type = i.getArgument(0);
            return modules.computeIfAbsent(type, t -> (JavaScriptModule) mock(t));
        });
        reactContext.initializeWithInstance(catalyst);
        return reactContext;
    }

    /** The app's own packages, as its ReactNativeHost lists them (React Native's MainReactPackage left out). */
    public static List<ReactPackage> appPackages(Context app) {
        List<ReactPackage> packages = new ArrayList<>();
        for (ReactPackage reactPackage : ReactNativeHostAccess.getPackages(
                ((ReactApplication) app.getApplicationContext()).getReactNativeHost())) {
            if (!(reactPackage instanceof MainReactPackage)) packages.add(reactPackage);
        }
        return packages;
    }

    /** The module that the app's packages create under its JS name, initialised as the bridge would. */
    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(ReactApplicationContext context, String name) {
        for (ReactPackage reactPackage : appPackages(context)) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals(name)) {
                    module.initialize();
                    return (T) module;
                }
                module.invalidate();
            }
        }
        throw new AssertionError("no module " + name);
    }

    /**
     * MainActivity up with context as the instance manager's current ReactContext, as on a device once JS
     * has loaded: the manager hands the activity's lifecycle, new intents and results to context. The
     * test class needs the ReactContextThread rule.
     */
    public static ActivityController<MainActivity> startMainActivity(ReactApplicationContext context,
            ReactContextThread contextThread) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        contextThread.await();
        setCurrentReactContext(((ReactApplication) context.getApplicationContext()).getReactNativeHost()
                .getReactInstanceManager(), context);
        return controller.pause().resume();
    }

    /** Makes reactContext the instance manager's current ReactContext, as its background start would. */
    public static void setCurrentReactContext(ReactInstanceManager manager, ReactContext reactContext) {
        try {
            Field field = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
            field.setAccessible(true);
            field.set(manager, reactContext);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the instance manager's own setupReactContext: what its background start ends with (current
     * context, lifecycle state, listeners on the main looper). Only with no root view attached.
     */
    public static void setupReactContext(ReactInstanceManager manager, ReactApplicationContext reactContext) {
        try {
            Method method = ReactInstanceManager.class.getDeclaredMethod("setupReactContext", ReactApplicationContext.class);
            method.setAccessible(true);
            method.invoke(manager, reactContext);
        } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
