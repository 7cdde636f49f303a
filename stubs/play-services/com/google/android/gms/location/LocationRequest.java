/*
 * Stand-in for Play services' LocationRequest: the accuracy a location user asks for.
 */
package com.google.android.gms.location;

public class LocationRequest {
	private int priority;

	/**
	 * Accepts any value; Play services rejects unknown priorities.
	 */
	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
