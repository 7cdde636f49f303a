/*
 * Stand-in for the firmware update server, reached through Internet. It holds one firmware
 * package: the JSON-RPC get_version POST compares the watch's major, minor and type with it, and
 * the package is served as a zip with package_info.json and the three parts, whose sizes and
 * CRCs it computes. The zip's CRC goes in the get_version answer.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
	public int type = 21;
	/** application, bootloader, fsfw and firmware major-minor pairs of the package */
	public int[] versions = { 2, 0, 1, 1, 1, 0, 2, 0 };
	public int[] sizes = { 300, 500, 700 };
	/** Answers a CRC that is not the zip's, as a damaged download would show. */
	public volatile boolean wrongCrc;
	/** Leaves the firmware part out of the zip, though package_info.json lists it. */
	public volatile boolean missingPart;
	/** While held, version checks or downloads wait for their answer until release() is called. */
	private final Semaphore checks = new Semaphore(Integer.MAX_VALUE);
	private final Semaphore downloads = new Semaphore(Integer.MAX_VALUE);

	void handle(HttpExchange exchange, URI uri, Map<String, String> query) throws IOException {
		if ("POST".equals(exchange.getRequestMethod()) && "file/checkVersion".equals(query.get("r"))) {
			pass(checks);
			checkVersion(exchange);
		} else if (uri.getPath().equals("/firmware/package.zip")) {
			pass(downloads);
			Internet.send(exchange, 200, "application/zip", zip());
		} else
			Internet.send(exchange, 404, "text/plain", new byte[0]);
	}

	private static void pass(Semaphore gate) {
		gate.acquireUninterruptibly();
		gate.release();
	}

	public void holdChecks() {
		checks.drainPermits();
	}

	public void holdDownloads() {
		downloads.drainPermits();
	}

	public void release() {
		for (Semaphore gate : new Semaphore[] { checks, downloads }) {
			gate.drainPermits();
			gate.release(Integer.MAX_VALUE);
		}
	}

	private void checkVersion(HttpExchange exchange) throws IOException {
		try {
			JSONObject params = new JSONObject(read(exchange.getRequestBody())).getJSONObject("params");
			int major = params.getInt("major");
			int minor = params.getInt("minor");
			boolean newer = params.getInt("p") == type
					&& (versions[0] > major || versions[0] == major && versions[1] > minor);
			CRC32 crc = new CRC32();
			crc.update(zip());
			JSONObject answer = new JSONObject().put("newVersion", Boolean.toString(newer))
					.put("major", Integer.toString(versions[0])).put("minor", Integer.toString(versions[1]))
					.put("crc", Long.toString(crc.getValue() + (wrongCrc ? 1 : 0)))
					.put("url", "https://notifications.example/firmware/package.zip");
			Internet.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			Internet.send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int count; (count = in.read(buffer)) != -1;)
			out.write(buffer, 0, count);
		return out.toString("UTF-8");
	}

	/** The part's bytes: a pattern that differs from part to part. */
	static byte[] part(int index, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte) (i * (index + 3) + index);
		return bytes;
	}

	/** An entry with a fixed time, so that every build of the package gives the same bytes. */
	private static ZipEntry entry(String name) {
		ZipEntry entry = new ZipEntry(name);
		entry.setTimeLocal(LocalDateTime.of(2016, 1, 1, 0, 0));
		return entry;
	}

	public byte[] zip() throws IOException {
		String[] names = { "bootloader", "fsfw", "firmware" };
		try {
			JSONObject info = new JSONObject().put("major_version", Integer.toString(versions[0]))
					.put("minor_version", Integer.toString(versions[1])).put("commit", "stand-in")
					.put("buildstamp", "0");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (int i = 0; i < names.length; i++) {
				byte[] part = part(i, sizes[i]);
				CRC32 crc = new CRC32();
				crc.update(part);
				info.put(names[i], new JSONObject().put("file", names[i] + ".bin").put("crc", Long.toString(crc.getValue()))
						.put("size", Integer.toString(part.length)).put("major_version", Integer.toString(versions[2 + 2 * i]))
						.put("minor_version", Integer.toString(versions[3 + 2 * i])));
				if (missingPart && i == 2)
					continue;
				zip.putNextEntry(entry(names[i] + ".bin"));
				zip.write(part);
				zip.closeEntry();
			}
			zip.putNextEntry(entry("package_info.json"));
			zip.write(info.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return bytes.toByteArray();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
