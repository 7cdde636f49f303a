/*
 * Stand-in for Google Play services' API client, which no registry here serves. It connects at
 * once; its location settings check answers from the phone's own location providers.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class ApiClient {

	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle bundle);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	final Context context;
	private final ConnectionCallbacks callbacks;
	private boolean connected;

	private ApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
	}

	public void connect() {
		connected = true;
		if (callbacks != null)
			callbacks.onConnected(null);
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {
		private final Context context;
		private ConnectionCallbacks callbacks;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		/**
		 * The listener is dropped, so no connection failure is ever reported.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(ServiceApi api) {
			return this;
		}

		public ApiClient build() {
			return new ApiClient(this);
		}
	}
}
