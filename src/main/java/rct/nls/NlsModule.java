/*
 * Exposes speech recognition to JavaScript as the "Nls" module. startRecognizer creates a
 * RecognizerTask under a caller-chosen id, stores it and starts it, while stopRecognizer stops the
 * task with that id. Tasks report back through RecognizerTask.Callback: their events are emitted
 * to JavaScript as "NlsRecognizer" device events, and completion removes the task from the array.
 * When the React instance is torn down, every remaining task is stopped and the array is emptied.
 */
package rct.nls;

import android.util.Log;
import android.util.SparseArray;

import com.alibaba.idst.util.NlsClient;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NlsModule extends ReactContextBaseJavaModule implements RecognizerTask.Callback {

    public NlsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    private static final String TAG="React-Nls";
    private NlsClient client=new NlsClient();
    /**
     * Keyed by the JavaScript-side id; an entry stays only until its task reports completion
     * through onComplete.
     */
    private SparseArray<RecognizerTask>recognizerArray=new SparseArray<>();

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        int size = recognizerArray.size();
        for (int i=0;i<size;i++){
            RecognizerTask task=recognizerArray.valueAt(i);
            task.stop();
        }
        recognizerArray.clear();
    }

    @Override
    public String getName() {
        return "Nls";
    }

    @ReactMethod
    public void startRecognizer(int id, String key, String token, ReadableMap params,Promise promise){
       RecognizerTask task=new RecognizerTask(client,id,key,token,params,promise,this);
       recognizerArray.put(id,task);
       task.start();
    }

    @ReactMethod
    public void stopRecognizer( int id){
        RecognizerTask task=recognizerArray.get(id);
        if (task == null){
            // Reached after a task has completed and removed itself, or for an id that was never
            // started; nothing else happens.
            Log.d(TAG,"there is no recognizer with id "+id
                    +", the recognizer may has been stopped before or has run out");
        }else{
            task.stop();
        }
    }

    private static final String EVENT_NAME="NlsRecognizer";

    private void emitEvent(String name,Object body){
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name,body);
    }

    @Override
    public void onEvent(Object body) {
        emitEvent(EVENT_NAME,body);
    }

    @Override
    public void onComplete(int id) {
        // Called by a task after a failed start, task failure, channel close or final result, so a
        // later stopRecognizer with that id only logs.
        recognizerArray.delete(id);
    }
}
