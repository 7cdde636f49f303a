/*
 * Stand-in for the servers the app reaches, which these machines cannot: one local HTTPS server
 * behind a local proxy that the JVM's HTTPS proxy setting points at, answering each request by
 * its host. Its certificate, made with the JDK's keytool for the servers' host names, is put in
 * the phone's trust store. It serves the two weather services, computing the weather from the
 * coordinates and unit asked for, and hands the update server's host to UpdateServer.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Internet {
	private static final String PASSWORD = "stand-in";
	private static HttpsServer server;
	private static ServerSocket proxy;
	public static final UpdateServer updateServer = new UpdateServer();

	/** Starts the server and its proxy once, and points the JVM's HTTPS proxy at them. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls()));
			server.createContext("/", Internet::handle);
			server.start();
			proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(() -> {
				while (true)
					try {
						Socket client = proxy.accept();
						daemon(() -> tunnel(client));
					} catch (IOException e) {
						return;
					}
			});
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
	}

	/**
	 * The server's key and certificate, made once under target/. The phone trusts the
	 * certificate: it is its trust store, for Apache's client and for HttpsURLConnection.
	 */
	private static SSLContext tls() throws IOException {
		File store = new File("target/internet-stand-in.p12");
		try {
			if (!store.exists()) {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "internet", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Internet stand-in",
						"-ext", "SAN=dns:notifications.example,dns:api.openweathermap.org,dns:query.yahooapis.com",
						"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD).inheritIO().start();
				if (keytool.waitFor() != 0)
					throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD.toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "internet stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers a CONNECT as a proxy does, then joins the client to the HTTPS server. */
	private static void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int c = in.read();
				if (c < 0)
					return;
				head.append((char) c);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				// Plain HTTP requests through the proxy are refused here, where a real forward
				// proxy would pass them on.
				client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			// Every CONNECT is joined to the one local server whatever host and port it names,
			// unlike a real proxy, which connects to the named host; the host is told apart later
			// from the request itself.
			Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> pipe(target, client));
			pipe(client, target);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
			// closed already
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = (uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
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
		// The weather is made up: 30 °C less half a degree per degree of latitude, so 40° N gives
		// 10 °C or 50 °F, and anything below 0 °C is always snow.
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
		// Any units other than imperial give Celsius, while OpenWeatherMap answers in kelvin when
		// units is left out.
		boolean fahrenheit = "imperial".equals(query.get("units"));
		// No appid is checked here, whereas OpenWeatherMap refuses requests without a valid API
		// key.
		String[] weather = weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), fahrenheit);
		// The answer holds only the description and temp, a small part of the fields
		// OpenWeatherMap sends.
		String body = "{\"weather\":[{\"description\":\"" + weather[1] + "\"}],\"main\":{\"temp\":" + weather[2] + "}}";
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}
}
