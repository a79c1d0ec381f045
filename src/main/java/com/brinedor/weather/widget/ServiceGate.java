package com.brinedor.weather.widget;

/**
 * Switch for the periodic refresh; on in this build.
 */
public class ServiceGate {
	/**
	 * Fixed at build time; turning it off takes a rebuild.
	 */
	private static final boolean ENABLED = true;

	public static boolean isEnabled() {
		return ENABLED;
	}
}
