package com.lorrerix.iris_demo;

// global logging switch
public class Log {
	
	/**
	 * This is a plain static field, neither volatile nor synchronized.
	 */
	public static boolean enabled = true;

}
