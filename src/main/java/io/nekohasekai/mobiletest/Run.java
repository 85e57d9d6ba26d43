/*
 * Handle to a native run object, identified by refnum; cancel stops it.
 */
package io.nekohasekai.mobiletest;

import go.Seq;

public final class Run implements Seq.Proxy {
	@Override public final int incRefnum() {
	        Seq.incGoRef(refnum, this);
	        return refnum;
	}

	public final int refnum;

	Run(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	/**
	 * Gets a new native object's number from __New and registers it with Seq.
	 */
	public Run() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	/**
	 * No fields are compared, so every Run equals every other and all share one hash.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Run)) {
			return false;
		}
		Run that = (Run)o;

		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {  });
	}

	@Override public String toString() {
		final java.lang.StringBuilder b = new java.lang.StringBuilder();
		b.append("Run").append("{");
		return b.append("}").toString();
	}

	private static native int __New();

	public native void cancel();

}
