// Stand-in for the Alibaba NLS speech SDK (not served by any registry here): what a recognizer
// reports.
package com.alibaba.idst.util;

public interface SpeechRecognizerWithRecorderCallback {
    void onVoiceVolume(int volume);

    void onVoiceData(byte[] data, int length);

    void onTaskFailed(String message, int code);

    void onRecognizedStarted(String message, int code);

    void onRecognizedCompleted(String message, int code);

    void onRecognizedResultChanged(String message, int code);

    void onChannelClosed(String message, int code);
}
