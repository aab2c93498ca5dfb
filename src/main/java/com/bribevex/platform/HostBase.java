package com.bribevex.platform;

/**
 * Platform base class of the client. On this platform the lifecycle methods
 * are no-ops.
 */
public class HostBase {

	/** Whether this build takes touch input. */
	public static final boolean TOUCH_INPUT = true;

	/**
	 * These are empty hooks, so nothing runs unless a subclass overrides them.
	 */
	public void init() {}

	public void start() {}

	public void stop() {}

	public void destroy() {}
}
