/*
 * Stand-in for Play services' ConnectionResult: a failed connection and whether it can be resolved.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
	private final PendingIntent resolution;

	/**
	 * Takes no error code, unlike Play services.
	 */
	public ConnectionResult(PendingIntent resolution) {
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return resolution != null;
	}
}
