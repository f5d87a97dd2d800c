/*
 * Callback that receives the list of clusters once clustering completes.
 */
package rct.amap.cluster;

import java.util.List;

public interface OnClusterListener {
    void onClusterComplete(List<Cluster> clusters);
}
