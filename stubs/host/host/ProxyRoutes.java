/*
 * Host hook: on a phone, the platform's Apache HTTP client routes through the system's proxy
 * selector; Maven Central's copy ignores it. This shadow gives DefaultHttpClient the phone's
 * route planner, so the app's own code reaches Internet through the JVM's proxy setting. It also
 * registers https with the platform's own SSLSocketFactory, as the phone's library does: the
 * Android classes' copy of that class stands in the place of Maven Central's, and Maven Central's
 * registry does not know it as a layered (tunnelled) one.
 */
package host;

import java.net.ProxySelector;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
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
	@SuppressWarnings("deprecation")
	protected HttpRoutePlanner createHttpRoutePlanner() {
		SchemeRegistry schemes = client.getConnectionManager().getSchemeRegistry();
		// The https scheme is registered again on every call, replacing any that the connection
		// manager held, which Apache's own method does not do.
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new ProxySelectorRoutePlanner(schemes, ProxySelector.getDefault());
	}
}
