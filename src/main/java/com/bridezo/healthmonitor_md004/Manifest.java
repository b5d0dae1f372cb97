/*
 * Defines the name string of one Android system permission.
 */
package com.bridezo.healthmonitor_md004;

public final class Manifest {

	public static final class permission {
		public static final String INTERNAL_SYSTEM_WINDOW = "android.permission.INTERNAL_SYSTEM_WINDOW";
	}

}
