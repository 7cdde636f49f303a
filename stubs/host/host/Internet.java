/*
 * Stand-in for the servers the app reaches, which these machines cannot: one local HTTP server
 * that the JVM's HTTP proxy setting points at, answering each request by its host. It serves
 * the two weather services, computing the weather from the coordinates and unit asked for, and
 * hands the update server's host to UpdateServer.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Internet {
	private static HttpServer server;
	public static final UpdateServer updateServer = new UpdateServer();

	/** Starts the server once and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Internet::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> query = parameters(uri.getRawQuery());
		try {
			if ("query.yahooapis.com".equals(host) && uri.getPath().equals("/v1/public/yql"))
				yahoo(exchange, query.get("q"));
			else if ("api.openweathermap.org".equals(host) && uri.getPath().equals("/data/2.5/weather"))
				openWeather(exchange, query);
			else if ("notifications.example".equals(host))
				updateServer.handle(exchange, uri, query);
			else
				send(exchange, 404, "text/plain", "no such server".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> parameters(String rawQuery) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return parameters;
	}

	private static final String[][] conditions = { { "Sunny", "clear sky" }, { "Cloudy", "broken clouds" },
			{ "Rain", "light rain" }, { "Windy", "strong breeze" } };

	/** The weather at a place: warmer towards the equator; the condition follows the coordinates. */
	static String[] weather(double latitude, double longitude, boolean fahrenheit) {
		if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
			throw new IllegalArgumentException("invalid coordinates");
		double celsius = 30 - Math.abs(latitude) * 0.5;
		String[] condition = celsius < 0 ? new String[] { "Snow", "snow" }
				: conditions[(int) Math.floor(Math.abs(latitude) + Math.abs(longitude)) % conditions.length];
		long temperature = Math.round(fahrenheit ? celsius * 9 / 5 + 32 : celsius);
		return new String[] { condition[0], condition[1], Long.toString(temperature) };
	}

	private static void yahoo(HttpExchange exchange, String statement) throws IOException {
		Matcher place = Pattern.compile("text=\"\\((-?[0-9.]+),(-?[0-9.]+)\\)\"").matcher(statement);
		Matcher unit = Pattern.compile("u='([cf])'").matcher(statement);
		if (!place.find() || !unit.find())
			throw new IllegalArgumentException("bad query");
		boolean fahrenheit = unit.group(1).equals("f");
		String[] weather = weather(Double.parseDouble(place.group(1)), Double.parseDouble(place.group(2)), fahrenheit);
		String body = "{\"query\":{\"count\":1,\"results\":{\"channel\":{\"units\":{\"temperature\":\""
				+ (fahrenheit ? "F" : "C") + "\"},\"item\":{\"condition\":{\"text\":\"" + weather[0]
				+ "\",\"temp\":\"" + weather[2] + "\"}}}}}}";
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void openWeather(HttpExchange exchange, Map<String, String> query) throws IOException {
		boolean fahrenheit = "imperial".equals(query.get("units"));
		String[] weather = weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), fahrenheit);
		String body = "{\"weather\":[{\"description\":\"" + weather[1] + "\"}],\"main\":{\"temp\":" + weather[2] + "}}";
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}
}
