/*
 * Bridges the device's NFC adapter to JavaScript: it reports whether an adapter exists and is on,
 * opens the system wireless settings, and turns NDEF tag intents delivered to the activity into
 * "detected_nfc" events. The constructor registers the module as an activity event listener, so
 * each new intent reaching the host activity passes through readNFC, which emits an event only
 * when the intent carries NDEF messages.
 */
package com.belsator.ydb.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Parcelable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class NFCModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String EVENT_NAME = "detected_nfc";
    private ReactApplicationContext mContext;

    public NFCModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
        context.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "NFC";
    }

    @ReactMethod
    public void getNFCInfo(Promise promise) {
        NfcManager manager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        WritableMap writableMap = Arguments.createMap();
        // hasNFC reflects only whether an adapter is present; isNFCEnable short-circuits to false
        // when there is no adapter, so isEnabled is never called on null.
        writableMap.putBoolean("hasNFC", null != adapter);
        writableMap.putBoolean("isNFCEnable", (null != adapter) && adapter.isEnabled());
        promise.resolve(writableMap);
    }

    @ReactMethod
    public void openNFCSetting() {
        // Without a foreground activity there is nothing to launch from, so the call silently does
        // nothing.
        if (mContext.getCurrentActivity() != null)
            mContext.getCurrentActivity().startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {
        readNFC(intent);
    }

    private void readNFC(Intent intent) {

        Parcelable[] ndefMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (ndefMessages == null) {
            return;
        }
        // Only the first record of the first NDEF message is read; later records and messages are
        // ignored.
        NdefMessage ndefMessage = (NdefMessage) ndefMessages[0];
        NdefRecord ndefRecords[] = ndefMessage.getRecords();
        NdefRecord msgRecord = ndefRecords[0];
        // The raw payload bytes are decoded with the platform default charset.
        String msg = new String(msgRecord.getPayload());

        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("payload", msg);
        sendEvent(mContext, EVENT_NAME, writableMap);
    }

    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Unlike getNFCInfo, this returns true only when an adapter both exists and is enabled, and
     * false for a null context; it is not exposed as a bridge method.
     */
    public boolean hasNfc(Context context) {
        if (context == null) {
            return false;
        }
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

}
