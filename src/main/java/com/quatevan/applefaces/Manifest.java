package com.quatevan.applefaces;

/**
 * Permission names for GCM and JPush messages.
 */
public final class Manifest {
	
	/**
	 * These names must match the permissions declared for this package.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE="com.quatevan.applefaces.permission.C2D_MESSAGE";
		public static final String JPUSH_MESSAGE="com.quatevan.applefaces.permission.JPUSH_MESSAGE";
	}
}
