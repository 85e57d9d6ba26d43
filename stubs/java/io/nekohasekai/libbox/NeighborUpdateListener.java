// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the neighbour listener named in PlatformInterface; the stand-in never starts a neighbour monitor.
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
