/*
 * Layout shadow node that, each time a layout pass collects its updates, queues its computed width
 * and height, under the keys "width" and "height", as extra data for the view with this React tag.
 */
package rct.amap;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.UIViewOperationQueue;

import java.util.HashMap;
import java.util.Map;

public class SizeReportingShadowNode extends LayoutShadowNode {

    @Override
    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
        super.onCollectExtraUpdates(uiViewOperationQueue);
        Map<String,Float>data=new HashMap<>();
        data.put("width",getLayoutWidth());
        data.put("height",getLayoutHeight());
        uiViewOperationQueue.enqueueUpdateExtraData(getReactTag(),data);
    }
}
