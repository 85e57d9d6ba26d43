// Stand-in for the native gomobile speed-test binding (io.nekohasekai.mobiletest): the callbacks the
// app hands to Mobiletest.start, in the shape its live caller (speedtest/SpeedTestController) uses.
// The first commit's JNI binding (src/main/java/io/nekohasekai/mobiletest) stays out of the build.
package io.nekohasekai.mobiletest;

public interface Platform {
    /** The network handle direct sockets use; 0 when direct testing is not allowed. */
    long network();

    /** Protects a socket descriptor from the VPN. */
    boolean protect(int socket);

    /** Receives the run's result JSON, exactly once per run. */
    void finish(String result);
}
