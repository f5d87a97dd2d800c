/*
 * Fans each track SDK callback out to a list of listeners, so several handlers can share one
 * registration. Lifecycle callbacks (binding, and starting or stopping gathering and tracking) go
 * to lifecycleListeners; query callbacks go to trackListeners, each in constructor order. Each
 * constructor fills at most one list and leaves the other null, so one instance forwards only one
 * kind of callback and ignores the other kind.
 */
package com.belsator.ydb.track;

import com.amap.api.track.OnTrackLifecycleListener;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.AddTrackResponse;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.ParamErrorResponse;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackResponse;

import java.util.Arrays;
import java.util.List;

public class SimpleTrackListener implements OnTrackListener, OnTrackLifecycleListener {

    /**
     * Stays null unless the OnTrackListener constructor is used; each query callback checks for
     * null before iterating.
     */
    private List<OnTrackListener> trackListeners;

    private List<OnTrackLifecycleListener> lifecycleListeners;

    /**
     * Leaves both lists null, so the instance accepts every callback and forwards nothing.
     */
    public SimpleTrackListener() {
    }


    /**
     * Arrays.asList wraps the varargs array as a fixed-size list, so no listeners can be added
     * later. Passing an object that implements both interfaces, such as another
     * SimpleTrackListener, is ambiguous between this constructor and the next and needs a cast to
     * one interface.
     */
    SimpleTrackListener(OnTrackLifecycleListener... listeners) {
        lifecycleListeners = Arrays.asList(listeners);
    }

    /**
     * For example, new SimpleTrackListener(a, b) with two OnTrackListener objects makes
     * onDistanceCallback(r) call a and then b with the same response, while onStartTrackCallback
     * does nothing.
     */
    SimpleTrackListener(OnTrackListener... listeners) {
        trackListeners = Arrays.asList(listeners);
    }

    @Override
    public void onBindServiceCallback(int status, String msg) {
        // Listeners are called one after another on the caller's thread; an exception from one
        // stops the later ones from being called.
        if (lifecycleListeners != null) {
            for (OnTrackLifecycleListener listener : lifecycleListeners) {
                listener.onBindServiceCallback(status, msg);
            }
        }
    }

    @Override
    public void onStartGatherCallback(int status, String msg) {
        if (lifecycleListeners != null) {
            for (OnTrackLifecycleListener listener : lifecycleListeners) {
                listener.onStartGatherCallback(status, msg);
            }
        }
    }

    @Override
    public void onStartTrackCallback(int status, String msg) {
        if (lifecycleListeners != null) {
            for (OnTrackLifecycleListener listener : lifecycleListeners) {
                listener.onStartTrackCallback(status, msg);
            }
        }
    }

    @Override
    public void onStopGatherCallback(int status, String msg) {
        if (lifecycleListeners != null) {
            for (OnTrackLifecycleListener listener : lifecycleListeners) {
                listener.onStopGatherCallback(status, msg);
            }
        }
    }

    @Override
    public void onStopTrackCallback(int status, String msg) {
        if (lifecycleListeners != null) {
            for (OnTrackLifecycleListener listener : lifecycleListeners) {
                listener.onStopTrackCallback(status, msg);
            }
        }
    }

    @Override
    public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
        // The same response object goes to every listener, so a listener that alters it affects
        // the listeners after it.
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onQueryTerminalCallback(queryTerminalResponse);
            }
        }
    }

    @Override
    public void onCreateTerminalCallback(AddTerminalResponse addTerminalResponse) {
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onCreateTerminalCallback(addTerminalResponse);
            }
        }
    }

    @Override
    public void onDistanceCallback(DistanceResponse distanceResponse) {
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onDistanceCallback(distanceResponse);
            }
        }
    }

    @Override
    public void onLatestPointCallback(LatestPointResponse latestPointResponse) {
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onLatestPointCallback(latestPointResponse);
            }
        }
    }

    @Override
    public void onHistoryTrackCallback(HistoryTrackResponse historyTrackResponse) {
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onHistoryTrackCallback(historyTrackResponse);
            }
        }
    }

    @Override
    public void onQueryTrackCallback(QueryTrackResponse queryTrackResponse) {
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onQueryTrackCallback(queryTrackResponse);
            }
        }
    }

    @Override
    public void onAddTrackCallback(AddTrackResponse addTrackResponse) {
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onAddTrackCallback(addTrackResponse);
            }
        }
    }

    @Override
    public void onParamErrorCallback(ParamErrorResponse paramErrorResponse) {
        // Parameter errors go only to track listeners; lifecycle listeners never see them.
        if (trackListeners != null) {
            for (OnTrackListener listener : trackListeners) {
                listener.onParamErrorCallback(paramErrorResponse);
            }
        }
    }

}
