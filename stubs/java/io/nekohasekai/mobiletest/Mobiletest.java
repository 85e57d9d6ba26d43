// Stand-in for the native gomobile speed-test binding (io.nekohasekai.mobiletest): the entry point
// SpeedTestController calls. The stand-in does not measure yet: every run reports, exactly once and
// on its own thread, that no speed-test engine is available.
package io.nekohasekai.mobiletest;

public abstract class Mobiletest {
    private Mobiletest() {
    }

    /**
     * mode: "quick", "standard" or "advanced"; providers: JSON array of one provider; direct: test
     * the direct route; grant: tunnel grant JSON or ""; socksPort: the engine's local speed-test
     * inbound (10810) or 0 to dial on platform.network(); directPassword / tunnelPassword: its SOCKS
     * passwords; skip: phases already finished per route; budget: remaining bytes.
     */
    public static Run start(String mode, String providers, boolean direct, String grant, int socksPort, String directPassword, String tunnelPassword, String skip, long budget, Platform platform) {
        Run run = new Run();
        Thread thread = new Thread(() -> platform.finish(run.cancelled()
            ? "{\"status\":\"cancelled\"}"
            : "{\"status\":\"failed\",\"reason\":\"engineUnavailable\"}"), "speed-test-stand-in");
        thread.setDaemon(true);
        thread.start();
        return run;
    }
}
