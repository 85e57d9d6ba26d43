/*
 * Exposes the native start call, which takes the test mode, providers, route options and a Platform
 * callback and returns a Run handle; native setup happens when the class loads.
 */
package io.nekohasekai.mobiletest;

import go.Seq;

public abstract class Mobiletest {
	private Mobiletest() {
	}

	private static native void _init();

	public static native Run start(String mode, String providers, boolean direct, String grant, int socksPort, String directPassword, String tunnelPassword, String skip, long budget, Platform platform);

	public static void touch() {
	}

	static {
		// Seq.touch loads the bridge first, so _init can then register this package's native side.
		Seq.touch();
		_init();
	}

	private static final class proxyPlatform implements Seq.Proxy, Platform {
		@Override public final int incRefnum() {
	        	Seq.incGoRef(refnum, this);
	        	return refnum;
		}

		public final int refnum;

		/**
		 * Registers refnum with Seq so this proxy tracks the Go-side object.
		 */
		proxyPlatform(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		public native boolean bindSocket(int fd);

		public native boolean allowed();

		public native boolean sourceAllowed(String source);

		public native boolean tunnelAllowed();

		public native void event(String message);

		public native String resolve(String host);

	}

}
