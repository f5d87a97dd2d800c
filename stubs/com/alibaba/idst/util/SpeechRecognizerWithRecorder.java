// Stand-in for the Alibaba NLS speech SDK (not served by any registry here): a plain stand-in of
// the recorder and the recognition server. It keeps its settings; start needs an app key and a
// token, and stop completes the task with a result in which nothing was recognised. Like the SDK,
// it answers from another thread than the caller's: the main looper.
package com.alibaba.idst.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizerWithRecorder {
    private final SpeechRecognizerWithRecorderCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String appKey;
    private String token;
    private String format;
    private boolean intermediateResult;
    private boolean punctuationPrediction;
    private boolean inverseTextNormalization;
    private boolean voiceDetection;
    private int maxStartSilence;
    private int maxEndSilence;
    private String customizationId;
    private String vocabularyId;
    private boolean started;

    SpeechRecognizerWithRecorder(SpeechRecognizerWithRecorderCallback callback) {
        this.callback = callback;
    }

    public void setAppkey(String appKey) { this.appKey = appKey; }

    public void setToken(String token) { this.token = token; }

    public void setFormat(String format) { this.format = format; }

    public void enableIntermediateResult(boolean enable) { intermediateResult = enable; }

    public void enablePunctuationPrediction(boolean enable) { punctuationPrediction = enable; }

    public void enableInverseTextNormalization(boolean enable) { inverseTextNormalization = enable; }

    public void enableVoiceDetection(boolean enable) { voiceDetection = enable; }

    public void setMaxStartSilence(int millis) { maxStartSilence = millis; }

    public void setMaxEndSilence(int millis) { maxEndSilence = millis; }

    public void setCustomizationId(String id) { customizationId = id; }

    public void setVocabularyId(String id) { vocabularyId = id; }

    /** 0 when the task started; -1 without an app key or a token. */
    public int start() {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(token)) {
            return -1;
        }
        started = true;
        mainHandler.post(() -> callback.onRecognizedStarted(result(), 0));
        return 0;
    }

    public void stop() {
        if (started) {
            started = false;
            mainHandler.post(() -> callback.onRecognizedCompleted(result(), 0));
        }
    }

    private String result() {
        try {
            return new JSONObject().put("text", "").put("format", format).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
