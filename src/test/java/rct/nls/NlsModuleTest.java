package rct.nls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.alibaba.idst.util.NlsClient;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NlsModuleTest {
    private final ReactTestSupport.Events events = new ReactTestSupport.Events();
    private final NlsModule module = ReactTestSupport.module(
            ReactTestSupport.reactContext(RuntimeEnvironment.getApplication(), events), "Nls");

    /**
     * Each recorded event is an array whose second element is the payload map; this reads that
     * map's type.
     */
    private String type(int i) {
        return ((ReadableMap) events.get(i)[1]).getString("type");
    }

    @Test
    public void aRecognizerRunsUntilStoppedAndEventsCarryItsId() {
        TestPromise result = new TestPromise();
        module.startRecognizer(7, "appkey", "token", JavaOnlyMap.of("format", "pcm", "enableVoiceDetection", true), result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RecognizedStarted", type(0));
        assertEquals(7, ((ReadableMap) events.get(0)[1]).getInt("recognizerId"));
        module.stopRecognizer(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RecognizedCompleted", type(1));
        // The promise resolves with the completion message, here empty text plus the format given
        // in the options.
        assertEquals("{\"text\":\"\",\"format\":\"pcm\"}", result.value);
        module.stopRecognizer(7);
        shadowOf(Looper.getMainLooper()).idle();
        // A second stop of an already stopped recognizer posts nothing, so the count stays at 2.
        assertEquals(2, events.size());

        TestPromise refused = new TestPromise();
        module.startRecognizer(8, "appkey", "", new JavaOnlyMap(), refused);
        // An empty token makes the SDK's start fail, and the promise is rejected at once, without
        // idling the looper.
        assertEquals("E_START_FAIL", refused.rejectCode);

        module.startRecognizer(1, "appkey", "token", new JavaOnlyMap(), new TestPromise());
        module.startRecognizer(2, "appkey", "token", new JavaOnlyMap(), new TestPromise());
        module.onCatalystInstanceDestroy();   // the bridge's teardown stops each live recognizer
        shadowOf(Looper.getMainLooper()).idle();
        // Posts run in order, so after idling, indices 2 and 3 hold the started events of
        // recognizers 1 and 2, and 4 and 5 hold their completions; the refused recognizer 8 added
        // none.
        assertEquals("RecognizedCompleted", type(4));
        assertEquals("RecognizedCompleted", type(5));
    }

    @Test
    public void volumeEventsAreSpacedAndFailuresReject() {
        List<Integer> completed = new ArrayList<>();
        RecognizerTask.Callback callback = new RecognizerTask.Callback() {
            @Override
            public void onEvent(Object event) {
                events.add(new Object[] {"NlsRecognizer", event});
            }

            @Override
            public void onComplete(int recognizerId) {
                completed.add(recognizerId);
            }
        };
        TestPromise failed = new TestPromise();
        RecognizerTask task = new RecognizerTask(new NlsClient(), 3, "k", "t",
                JavaOnlyMap.of("voiceVolumeEventInterval", 60_000), failed, callback);
        task.onVoiceVolume(10);
        task.onVoiceVolume(20);
        assertEquals(1, events.size());
        assertEquals(10, ((ReadableMap) events.get(0)[1]).getInt("value"));
        task.onTaskFailed("no network", 40000001);
        assertEquals("E_TASK_FAIL", failed.rejectCode);
        // The reject message joins the SDK's code and message with a semicolon.
        assertEquals("40000001;no network", failed.rejectMessage);

        TestPromise closed = new TestPromise();
        new RecognizerTask(new NlsClient(), 4, "k", "t", new JavaOnlyMap(), closed, callback).onChannelClosed("bye", 1);
        assertEquals("E_CHANNEL_CLOSED", closed.rejectCode);
        // A failure and a channel close each end their task, so onComplete reports 3 and then 4.
        assertEquals(List.of(3, 4), completed);
    }
}
