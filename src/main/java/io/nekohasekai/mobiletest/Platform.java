/*
 * Callbacks for socket binding, permission checks, host resolution and event messages, passed to
 * start.
 */
package io.nekohasekai.mobiletest;

public interface Platform {
	public boolean bindSocket(int fd);

	public boolean allowed();

	public boolean sourceAllowed(String source);

	public boolean tunnelAllowed();

	public void event(String message);

	public String resolve(String host);

}
