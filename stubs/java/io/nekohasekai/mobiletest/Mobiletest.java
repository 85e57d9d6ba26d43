// Stand-in for the native gomobile speed-test binding (io.nekohasekai.mobiletest): the entry point
// SpeedTestController calls, with the first commit's Platform (src/main/java/io/nekohasekai/mobiletest).
// It measures for real (see Measure) on its own thread, reports progress through Platform.event, and
// the result exactly once, also after cancel and on failure.
package io.nekohasekai.mobiletest;

public abstract class Mobiletest {
    private Mobiletest() {
    }

    /**
     * mode: "quick", "standard" or "advanced"; providers: JSON array of one provider; direct: test
     * the direct route; grant: tunnel grant JSON or ""; socksPort: the engine's local speed-test
     * inbound (10810) or 0 to dial directly on sockets platform.bindSocket takes; directPassword /
     * tunnelPassword: its SOCKS passwords; skip: phases already finished per route; budget:
     * remaining bytes.
     */
    public static Run start(String mode, String providers, boolean direct, String grant, int socksPort, String directPassword, String tunnelPassword, String skip, long budget, Platform platform) {
        Run run = new Run();
        Measure measure = new Measure(mode, providers, direct, grant, socksPort, directPassword, tunnelPassword, skip, budget, platform, run);
        Thread thread = new Thread(measure, "speed-test-stand-in");
        thread.setDaemon(true);
        thread.start();
        return run;
    }
}
