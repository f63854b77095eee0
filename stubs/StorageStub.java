// Stand-in for the cloud object storage that com.hp.hpl.ccs.jobserver.util.CloudUtil uploads to.
// Not the real service: PUT /<bucket>/<key...> stores the body under /tmp/ccs-layout/storage/<bucket>/<key...>,
// GET of the same path serves the bytes back (404 if none). Port 18092. Run: java stubs/StorageStub.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;

public class StorageStub {
	static final Path ROOT = Paths.get("/tmp/ccs-layout/storage");

	public static void main(String[] args) throws IOException {
		Files.createDirectories(ROOT);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18092), 0);
		server.createContext("/", StorageStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StorageStub on 127.0.0.1:18092, files in " + ROOT);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Path file = ROOT.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
			if ("PUT".equals(ex.getRequestMethod())) {
				Files.createDirectories(file.getParent());
				Files.copy(ex.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
				ex.sendResponseHeaders(200, -1);
			} else if (!Files.isRegularFile(file)) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file, out);
				}
			}
		} catch (IOException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}
}
