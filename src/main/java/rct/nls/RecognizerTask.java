/*
 * Wraps one recorder-backed speech recognizer, configures it from the JavaScript options map and
 * settles one promise with the outcome. Recorder callbacks become event maps tagged with a type
 * and the recognizer id and are handed to the owner's Callback. A final result resolves the
 * promise, while task failure or channel close rejects it. Each of these, like a failed start,
 * asks the owner to drop the task. The owner is held weakly, so events and completion notices are
 * silently skipped once it has been collected.
 */
package rct.nls;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechRecognizerWithRecorder;
import com.alibaba.idst.util.SpeechRecognizerWithRecorderCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.lang.ref.WeakReference;

/**
 * 负责管理单个语音识别任务的类。
 * */
public class RecognizerTask implements SpeechRecognizerWithRecorderCallback{

private int recognizerId;
private SpeechRecognizerWithRecorder recognizer;
/**
 * Stays 0 when the option is absent, and then a volume event goes out whenever at least one
 * millisecond has passed since the last one.
 */
private int voiceVolumeEventInterval;
/**
 * Starts at 0, so for any realistic interval the first volume callback passes the check.
 */
private long lastOnVoiceDataTime;
private Promise promise;
/**
 * Held weakly so this task does not keep its owner reachable; every use checks for null first.
 */
private WeakReference<Callback> callbackRef;

interface Callback{
    void onEvent(Object event);
    void onComplete(int recognizerId);
    }

RecognizerTask(NlsClient client,int id,String key,String token,
               ReadableMap params,Promise promise,Callback callback){
    recognizerId=id;
    recognizer=client.createRecognizerWithRecorder(this);
    recognizer.setAppkey(key);
    recognizer.setToken(token);
    // Each option is applied only when its key is present; otherwise the recognizer keeps its own
    // setting.
    if (params.hasKey("format")) {
        recognizer.setFormat(params.getString("format"));
    }
    if (params.hasKey("enableIntermediateResult")) {
        recognizer.enableIntermediateResult(params.getBoolean("enableIntermediateResult"));
    }
    if (params.hasKey("enablePunctuationPrediction")) {
        recognizer.enablePunctuationPrediction(params.getBoolean("enablePunctuationPrediction"));
    }
    if (params.hasKey("enableInverseTextNormalization")) {
        recognizer.enableInverseTextNormalization(params.getBoolean("enableInverseTextNormalization"));
    }
    if (params.hasKey("enableVoiceDetection")) {
        recognizer.enableVoiceDetection(params.getBoolean("enableVoiceDetection"));
    }
    if (params.hasKey("maxStartSilence")) {
        recognizer.setMaxStartSilence(params.getInt("maxStartSilence"));
    }
    if (params.hasKey("maxEndSilence")) {
        recognizer.setMaxEndSilence(params.getInt("maxEndSilence"));
    }
    if (params.hasKey("customizationId")) {
        recognizer.setCustomizationId(params.getString("customizationId"));
    }
    if (params.hasKey("vocabularyId")) {
        recognizer.setVocabularyId(params.getString("vocabularyId"));
    }
    if (params.hasKey("voiceVolumeEventInterval")){
        // Not passed to the recognizer; it only throttles the VoiceVolume events in onVoiceVolume.
        voiceVolumeEventInterval=params.getInt("voiceVolumeEventInterval");
    }
    this.promise=promise;
    callbackRef=new WeakReference<>(callback);
}

void start(){
    // A nonzero return rejects the promise with that code and asks the owner to drop this task.
    int ret=recognizer.start();
    if (ret!=0){
        promise.reject("E_START_FAIL","start fail with code "+ret+", check the log");
        onComplete();
    }
}

void stop(){
    recognizer.stop();
}

private WritableMap obtainEvent(String type){
    WritableMap event= Arguments.createMap();
    event.putString("type",type);
    event.putInt("recognizerId",recognizerId);
    return event;
}

private void onEvent(Object event){
    Callback callback=callbackRef.get();
    if (callback!=null){
        callback.onEvent(event);
    }
}

private void onEvent(String type,String msg,int code){
    WritableMap event=obtainEvent(type);
    event.putString("msg",msg);
    // The code is sent as a string, so code 7 arrives as "7".
    event.putString("code",String.valueOf(code));
    onEvent(event);
}

    private void onComplete(){
        Callback callback=callbackRef.get();
        if (callback!=null){
            callback.onComplete(recognizerId);
        }
    }
/**-----------------------------SpeechRecognizerWithRecorderCallback--------------------**/

    @Override
    public void onVoiceVolume(int volume) {
        long now= System.currentTimeMillis();
        // With a 200 ms interval and the last event at 1000, a callback at 1150 is skipped because
        // 150 is not above 200, while one at 1201 is sent and moves the mark to 1201.
        if (now-lastOnVoiceDataTime>voiceVolumeEventInterval){
            WritableMap event=obtainEvent("VoiceVolume");
            event.putInt("value",volume);
            onEvent(event);
            lastOnVoiceDataTime=now;
        }
    }
    @Override
    public void onVoiceData(byte[] bytes, int i) {
        //ignore
    }

    @Override
    public void onTaskFailed(final String msg, final int code) {
        onEvent("TaskFailed",msg,code);
        // The rejection message joins code and msg with a semicolon, so code 7 with msg "x" gives
        // "7;x".
        promise.reject("E_TASK_FAIL",code+";"+msg);
        onComplete();

    }

    @Override
    public void onRecognizedStarted(final String msg, final int code) {
    onEvent("RecognizedStarted",msg,code);
    }

    @Override
    public void onRecognizedCompleted(String msg, int code) {
        onEvent("RecognizedCompleted",msg,code);
        // Resolves with the recognizer's raw msg string; any parsing is left to JavaScript.
        promise.resolve(msg);
        onComplete();
    }

    @Override
    public void onRecognizedResultChanged(final String msg, final int code) {
        onEvent("RecognizedResultChanged",msg,code);
    }

    @Override
    public void onChannelClosed(String msg, int code) {
        onEvent("ChannelClosed",msg,code);
        // Rejected the same way as a task failure, with code and msg joined by a semicolon.
        promise.reject("E_CHANNEL_CLOSED",code+";"+msg);
        onComplete();
    }
}
