/*
 * Plays a short JS session on the JVM. Robolectric starts MainApplication and MainActivity, and
 * ReactTestSupport builds a React context whose device events collect in an Events list. Every
 * module from the app's packages is created, initialised and kept by its JS name. Selected modules
 * are then called with TestPromise objects, and their answers are printed. Before reading the
 * answer of a module that works through the main looper, the code idles that looper.
 */
package com.belsator.ydb;

import android.os.Looper;
import android.util.Base64;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: starts the app on the Robolectric host, creates every native module from the
 * app's own packages and calls a few of them as the JS app would. Run: mvn -B -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so MainActivity's badge
        // delegate has started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + app.getClass().getSimpleName() + " and " + activity.getClass().getSimpleName());

        ReactTestSupport.Events events = new ReactTestSupport.Events();
        ReactApplicationContext context = ReactTestSupport.reactContext(app, events);
        // Kept in creation order for the printout. A second module with the same name would
        // replace the first.
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : ReactTestSupport.appPackages(app)) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // Modules are initialised as the bridge would do before any call reaches them.
                module.initialize();
                modules.put(module.getName(), module);
            }
        }
        System.out.println("native modules: " + modules.keySet());

        // getConstants is reached through BaseJavaModule, so the cast is to that type.
        System.out.println("Agreement constants: " + ((com.facebook.react.bridge.BaseJavaModule) modules.get("Agreement")).getConstants());
        TestPromise current = new TestPromise();
        ((com.belsator.ydb.version.Version) modules.get("VersionAndroid")).current(current);
        // The answer is read without await, so a module that answers later would print null here.
        System.out.println("VersionAndroid.current() -> " + current.value);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit key each run, so the printed ciphertext differs between runs. The key
        // goes out as its X.509 encoding in base64 with NO_WRAP, which has no line breaks, and the
        // plaintext is base64 too.
        generator.initialize(1024);
        String key = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        TestPromise encrypted = new TestPromise();
        ((com.belsator.ydb.crypto.CryptoModule) modules.get("Crypto"))
                .publicEncrypt(key, Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP), new JavaOnlyMap(), encrypted);
        System.out.println("Crypto.publicEncrypt(key, 'hello') -> " + encrypted.value);

        com.belsator.ydb.push.PushNotificationModule push =
                (com.belsator.ydb.push.PushNotificationModule) modules.get("PushNotification");
        // Registration comes before asking for the device id. Its own answer is not looked at.
        push.register(new TestPromise());
        TestPromise deviceId = new TestPromise();
        push.getDeviceId(deviceId);
        System.out.println("PushNotification.register(), getDeviceId() -> " + deviceId.value);

        TestPromise notified = new TestPromise();
        ((com.belsator.ydb.push.NotificationManagerModule) modules.get("NotificationManager"))
                .notify(JavaOnlyMap.of("title", "Hello", "text", "from the example"), notified);
        System.out.println("NotificationManager.notify({title, text}) -> " + notified.value);

        // serviceId is a double because JS numbers arrive in a ReadableMap as doubles.
        TestPromise terminal = new TestPromise();
        ((com.belsator.ydb.track.TrackModule) modules.get("Track"))
                .getTerminalId(JavaOnlyMap.of("serviceId", 1000.0, "terminal", "example", "createWhenNotExist", true), terminal);
        // Runs whatever the module posted to the main looper so that terminal can hold an answer.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Track.getTerminalId({serviceId: 1000, terminal: 'example', createWhenNotExist: true}) -> "
                + terminal.value);

        TestPromise recognized = new TestPromise();
        rct.nls.NlsModule nls = (rct.nls.NlsModule) modules.get("Nls");
        // The id 1 ties this start to the stopRecognizer call below.
        nls.startRecognizer(1, "appkey", "token", new JavaOnlyMap(), recognized);
        nls.stopRecognizer(1);
        // Lets main-looper work from stopping the recognizer run before its answer is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Nls.startRecognizer(1, ...), stopRecognizer(1) -> " + recognized.value);
        System.out.println("events sent to JS: " + events.size());
        // Each event is a pair: event name, then body.
        for (Object[] event : events) {
            System.out.println("  " + event[0] + " " + event[1]);
        }
    }
}
