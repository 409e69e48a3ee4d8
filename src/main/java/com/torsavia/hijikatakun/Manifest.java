/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.torsavia.hijikatakun;

public final class Manifest
	{
	public static final class permission
		{
		public static final String C2D_MESSAGE = "com.torsavia.hijikatakun.permission.C2D_MESSAGE";
		}
	}
