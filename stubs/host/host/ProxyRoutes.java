/*
 * Host hook: on a phone, the platform's Apache HTTP client routes through the system's proxy
 * selector; Maven Central's copy ignores it. This shadow gives DefaultHttpClient the phone's
 * route planner, so the app's own code reaches Internet through the JVM's proxy setting.
 */
package host;

import java.net.ProxySelector;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
public class ProxyRoutes {
	@RealObject
	AbstractHttpClient client;

	@Implementation
	protected HttpRoutePlanner createHttpRoutePlanner() {
		return new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
	}
}
