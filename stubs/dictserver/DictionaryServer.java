// Stand-in for the dictionary download server, which can't be had here: a small HTTP server on this machine
// that answers the path of R.string.dictweblocation with the sample recipe database (dict.db beside this file)
// zipped as the entry dict.db. It sends a plain 200 (no resuming), which DBCopyActivity accepts.
package dictserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DictionaryServer {
	public static final File SAMPLE_DB = new File("stubs/dictserver/dict.db");

	private final HttpServer server;

	public DictionaryServer(String location, File db) throws IOException {
		final URL url = new URL(location);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext("/", exchange -> {
			byte[] body = url.getPath().equals(exchange.getRequestURI().getPath()) ? zip(db) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The database as a zip with one stored (uncompressed) entry, so the zip's length is the same on every machine. */
	private static byte[] zip(File db) throws IOException {
		byte[] data = Files.readAllBytes(db.toPath());
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry("dict.db");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
