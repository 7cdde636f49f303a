/*
 * Stand-in for the firmware update server (reached through Internet).
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public class UpdateServer {
	void handle(HttpExchange exchange, URI uri, Map<String, String> query) throws IOException {
		Internet.send(exchange, 404, "text/plain", new byte[0]);
	}
}
