/*
 * Throws ClassCastException for any non-null object; otherwise returns.
 */
package com.talmelix.icslib;

public abstract class NullChecks {
	
	public static void requireNull(Object object) {
		if(object != null) {
			throw new ClassCastException();
		}
	}
}
