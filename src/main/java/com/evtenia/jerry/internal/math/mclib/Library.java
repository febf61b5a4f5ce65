/*
 * An empty constructor and one method that always returns true; the class holds no state.
 */
package com.evtenia.jerry.internal.math.mclib;

public class Library {
	
	/** Creates a new instance of the Library class */
	public Library() {
		
	}
	
	public boolean someLibraryMethod() {
		return true;
	}
	
}
