package com.norvolin.tv.app;

/**
 * Properties of this build. This is the free build, so only the free packages are allowed.
 */
public class BuildProperties {
	/**
	 * This build is always the free one, so this always returns false.
	 */
	public static boolean isFull() {
		return false;
	}
}
