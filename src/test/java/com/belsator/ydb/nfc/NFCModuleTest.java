/*
 * Covers three things the NFC module does: its hardware report, the events it emits when
 * MainActivity receives tag intents, and its shortcut to the wireless settings screen. Hardware
 * presence and adapter state come from ShadowNfcAdapter and the package manager's feature flag, so
 * each test sets them before calling getNFCInfo, whose promise is read without await. The event
 * test starts MainActivity, feeds intents through the activity controller, and reads what the
 * module emitted from the Events recorder shared with the React context.
 */
package com.belsator.ydb.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.provider.Settings;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.ReactContextThread;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NFCModuleTest {
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the events the module emits through the context, read back by event name.
     */
    private final ReactTestSupport.Events events = new ReactTestSupport.Events();
    private final ReactApplicationContext context = ReactTestSupport.reactContext(app, events);

    @Test
    public void getNFCInfoWithoutHardware() {
        NFCModule module = ReactTestSupport.module(context, "NFC");
        ShadowNfcAdapter.setNfcHardwareExists(false);
        TestPromise none = new TestPromise();
        module.getNFCInfo(none);
        // With no hardware, both flags come back false.
        assertFalse(((ReadableMap) none.value).getBoolean("hasNFC"));
        assertFalse(((ReadableMap) none.value).getBoolean("isNFCEnable"));
    }

    @Test
    public void getNFCInfoTellsWhetherTheAdapterIsOn() {
        NFCModule module = ReactTestSupport.module(context, "NFC");
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The shadow adapter and the FEATURE_NFC feature are both set, so the device reports NFC
        // hardware, while the adapter itself starts disabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        TestPromise off = new TestPromise();
        module.getNFCInfo(off);
        assertTrue(((ReadableMap) off.value).getBoolean("hasNFC"));
        assertFalse(((ReadableMap) off.value).getBoolean("isNFCEnable"));

        // Same module with the adapter switched on: only the enabled flag changes.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        TestPromise on = new TestPromise();
        module.getNFCInfo(on);
        assertTrue(((ReadableMap) on.value).getBoolean("isNFCEnable"));
    }

    @Test
    public void ndefIntentsReachingMainActivityBecomeEventsAndTheSettingsOpen() {
        NFCModule module = ReactTestSupport.module(context, "NFC");
        ActivityController<MainActivity> controller = ReactTestSupport.startMainActivity(context, contextThread);

        // This intent carries no NDEF messages; after both intents only one detected_nfc event
        // exists, so this one emits nothing.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        // Two records in one message; the event's payload is tag-42, the first record's content.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", "tag-42".getBytes()),
                NdefRecord.createMime("text/plain", "second".getBytes()));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
        List<Object> detected = events.bodies("detected_nfc");
        assertEquals(1, detected.size());
        assertEquals("tag-42", ((ReadableMap) detected.get(0)).getString("payload"));

        // The settings intent is started from the running MainActivity, so it shows up as that
        // activity's next started activity.
        module.openNFCSetting();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
