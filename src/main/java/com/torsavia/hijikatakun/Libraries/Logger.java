/*
 * Logging facade whose every method has an empty body, so all calls, including heap, do nothing.
 */
package com.torsavia.hijikatakun.Libraries;

public class Logger {
	private static final String TAG="JinkunApp";

	public static final void v(String msg){
	}
	public static final void d(String msg){
	}
	public static final void i(String msg){
	}
	public static final void w(String msg){
	}
	public static final void e(String msg){
	}

	public static final void v(String TAG,String msg){
	}

	public static final void d(String TAG,String msg){
	}

	public static final void i(String TAG,String msg){
	}

	public static final void w(String TAG,String msg){
	}

	public static final void e(String TAG,String msg){
	}

	public static final void heap(){
		// Forwards the class's fixed tag to the two-argument version, which is also empty.
		heap(TAG);
	}
	public static final void heap(String TAG){
	}
}
