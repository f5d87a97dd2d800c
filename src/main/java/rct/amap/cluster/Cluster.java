package rct.amap.cluster;

/**
 * A group of map markers that one clustering pass put together.
 */
public class Cluster {
}
