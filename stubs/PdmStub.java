// Stand-in for the PDM layout service (a PDF layout renderer) that the job server sends its content XML to.
// Not a renderer: for each task it writes a plain one-font PDF naming the task, with the article titles and
// paragraphs of the task's content XML as wrapped text lines. Port 18091. Run: java stubs/PdmStub.java
//   POST /pdm/addtasks                      form fields jsonTasksStr ({tasks:[...]}, keys may be unquoted) and clientId
//   GET  /pdm/getUnprocessedTaskNumber?clientId=   {"number":N}: tasks of the client whose PDF is not made yet
//   GET  /pdm/query?clientId=                      {"tasks":[...]}: finished tasks of the client, each returned once
//   GET  /pdm/files/<clientId>/<taskId>.pdf        the PDFs, kept under /tmp/ccs-layout/pdm/<clientId>/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PdmStub {
	static final int PORT = 18091;
	static final Path ROOT = Paths.get("/tmp/ccs-layout/pdm");
	static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
	/** clientId -> tasks added and not yet returned by a query */
	static final Map<String, List<Map<String, Object>>> QUEUES = new HashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/pdm/", PdmStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("PdmStub on 127.0.0.1:" + PORT + ", PDFs in " + ROOT);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			if (path.equals("/pdm/addtasks") && "POST".equals(ex.getRequestMethod())) {
				params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				String host = ex.getRequestHeaders().getFirst("Host");
				reply(ex, 200, "application/json", addTasks(params.get("jsonTasksStr"), params.get("clientId"),
						"http://" + (host != null ? host : "127.0.0.1:" + PORT)));
			} else if (path.equals("/pdm/getUnprocessedTaskNumber")) {
				reply(ex, 200, "application/json", "{\"number\":" + unprocessed(params.get("clientId")) + "}");
			} else if (path.equals("/pdm/query")) {
				reply(ex, 200, "application/json", "{\"tasks\":" + json(finished(params.get("clientId"))) + "}");
			} else if (path.startsWith("/pdm/files/")) {
				Path file = ROOT.resolve(path.substring("/pdm/files/".length())).normalize();
				if (Files.isRegularFile(file)) {
					reply(ex, 200, "application/pdf", Files.readAllBytes(file));
				} else {
					reply(ex, 404, "text/plain", "not found");
				}
			} else {
				reply(ex, 404, "text/plain", "not found");
			}
		} catch (IllegalArgumentException e) {
			reply(ex, 400, "text/plain", String.valueOf(e.getMessage()));
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	static void reply(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Folder name of a client: only letters, digits, '_' and '-'. */
	static String client(String clientId) {
		String safe = clientId == null ? "" : clientId.replaceAll("[^A-Za-z0-9_-]", "_");
		return safe.isEmpty() ? "_" : safe;
	}

	@SuppressWarnings("unchecked")
	static String addTasks(String jsonTasksStr, String clientId, String baseUrl) throws IOException {
		if (jsonTasksStr == null) {
			throw new IllegalArgumentException("jsonTasksStr is missing");
		}
		Object tasks = new Lenient(jsonTasksStr).value();
		if (!(tasks instanceof Map) || !(((Map<String, Object>) tasks).get("tasks") instanceof List)) {
			throw new IllegalArgumentException("jsonTasksStr holds no tasks list");
		}
		List<Map<String, Object>> added = new ArrayList<>();
		for (Object t : (List<Object>) ((Map<String, Object>) tasks).get("tasks")) {
			Map<String, Object> task = new LinkedHashMap<>();
			task.put("taskId", IDS.incrementAndGet());
			task.put("made", false);
			task.put("sent", t instanceof Map ? t : new HashMap<>());
			added.add(task);
		}
		String dir = client(clientId);
		synchronized (QUEUES) {
			QUEUES.computeIfAbsent(dir, k -> new ArrayList<>()).addAll(added);
		}
		for (Map<String, Object> task : added) {
			make(task, dir, baseUrl);
		}
		return "{\"added\":" + added.size() + "}";
	}

	static int unprocessed(String clientId) {
		int n = 0;
		synchronized (QUEUES) {
			for (Map.Entry<String, List<Map<String, Object>>> e : QUEUES.entrySet()) {
				if (clientId == null || e.getKey().equals(client(clientId))) {
					for (Map<String, Object> task : e.getValue()) {
						n += Boolean.TRUE.equals(task.get("made")) ? 0 : 1;
					}
				}
			}
		}
		return n;
	}

	/** Removes and returns the client's finished tasks, as the callers read them into JsonTask. */
	static List<Object> finished(String clientId) {
		List<Object> done = new ArrayList<>();
		synchronized (QUEUES) {
			for (Iterator<Map<String, Object>> it = QUEUES.getOrDefault(client(clientId), new ArrayList<>()).iterator(); it.hasNext();) {
				Map<String, Object> task = it.next();
				if (Boolean.TRUE.equals(task.get("made"))) {
					it.remove();
					done.add(task.get("result"));
				}
			}
		}
		return done;
	}

	/** Reads the task's content XML, writes its PDF and stores the result that a query hands back. */
	@SuppressWarnings("unchecked")
	static void make(Map<String, Object> task, String dir, String baseUrl) throws IOException {
		Map<String, Object> sent = (Map<String, Object>) task.get("sent");
		String start = now();
		List<String> titles = new ArrayList<>();
		List<String> text = new ArrayList<>();
		boolean read = readTitles(sent.get("filePath"), titles, text);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("taskId", task.get("taskId"));
		for (String key : new String[] { "resourceId", "subResourceId", "title" }) {
			result.put(key, sent.get(key));
		}
		result.put("status", read ? 1 : 2);
		if (read) {
			List<String> lines = new ArrayList<>();
			lines.add("PDM task " + task.get("taskId") + " (report " + sent.get("resourceId") + ")");
			lines.add("Title: " + sent.get("title"));
			lines.addAll(text);
			byte[] pdf = Pdf.write(lines);
			Path file = ROOT.resolve(dir).resolve(task.get("taskId") + ".pdf");
			Files.createDirectories(file.getParent());
			Files.write(file, pdf);
			Map<String, Object> metadata = new LinkedHashMap<>();
			metadata.put("pdfSize", pdf.length);
			metadata.put("pageCount", Pdf.pages(lines.size()));
			metadata.put("titles", titles);
			result.put("metadata", metadata);
			result.put("filePath", baseUrl + "/pdm/files/" + dir + "/" + file.getFileName());
		} else {
			result.put("filePath", "");
		}
		result.put("startTime", start);
		result.put("endTime", now());
		synchronized (QUEUES) {
			task.put("result", result);
			task.put("made", true);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Adds the article titles of the content XML files named by source (local paths or http URLs, comma-separated;
	 * a file may be a zip holding content.xml), and to text the titles and paragraphs wrapped at 90 characters a
	 * line. False when none could be read.
	 */
	static boolean readTitles(Object source, List<String> titles, List<String> text) {
		boolean read = false;
		for (String s : source == null ? new String[0] : source.toString().split(",")) {
			s = s.trim();
			if (s.isEmpty()) {
				continue;
			}
			try {
				byte[] bytes = s.toLowerCase().startsWith("http")
						? HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s)).build(),
								HttpResponse.BodyHandlers.ofByteArray()).body()
						: Files.readAllBytes(Paths.get(s));
				InputStream xml = new ByteArrayInputStream(bytes);
				if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
					ZipInputStream zip = new ZipInputStream(xml);
					ZipEntry entry;
					do {
						entry = zip.getNextEntry();
					} while (entry != null && !entry.getName().toLowerCase().endsWith(".xml"));
					if (entry == null) {
						continue;
					}
					xml = zip;
				}
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				NodeList ts = f.newDocumentBuilder().parse(xml).getElementsByTagName("t");
				for (int i = 0; i < ts.getLength(); i++) {
					String type = ((Element) ts.item(i)).getAttribute("type");
					String t = ts.item(i).getTextContent().trim();
					// PDFContent / PdmContentXmlUtil: "title", "<sidebar>_title", "<sidebar>_title_decorated"
					if (type.equals("title") || type.endsWith("_title") || type.endsWith("_title_decorated")) {
						titles.add(t);
						text.add("");
						text.add(t);
					} else if (type.equals("para") || type.equals("subtitle") || type.endsWith("_para")) {
						StringBuilder line = new StringBuilder();
						for (String word : t.split("\\s+")) {
							if (line.length() > 0 && line.length() + word.length() >= 90) {
								text.add(line.toString());
								line.setLength(0);
							}
							line.append(line.length() > 0 ? " " : "").append(word);
						}
						text.add(line.toString());
					}
				}
				read = true;
			} catch (Exception e) {
				System.out.println("cannot read content XML " + s + ": " + e);
			}
		}
		return read;
	}

	@SuppressWarnings("unchecked")
	static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<Object>) v) {
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			}
			return sb.append(']').toString();
		}
		if (v instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) v).toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return sb.append('"').toString();
		}
		return String.valueOf(v);
	}

	/** Tolerant JSON reader: also takes unquoted or single-quoted keys and strings. */
	static class Lenient {
		final String s;
		int i;

		Lenient(String s) {
			this.s = s;
		}

		Object value() {
			char c = next();
			if (c == '{') {
				i++;
				Map<String, Object> map = new LinkedHashMap<>();
				while (next() != '}') {
					String key = word();
					if (next() != ':') {
						throw new IllegalArgumentException("':' expected at " + i);
					}
					i++;
					map.put(key, value());
					if (next() == ',') {
						i++;
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				i++;
				List<Object> list = new ArrayList<>();
				while (next() != ']') {
					list.add(value());
					if (next() == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			String w = word();
			if (c == '"' || c == '\'') {
				return w;
			}
			switch (w) {
			case "null":
				return null;
			case "true":
			case "false":
				return Boolean.valueOf(w);
			default:
				try {
					return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
				} catch (NumberFormatException e) {
					return w;
				}
			}
		}

		/** Next non-blank character, not consumed. */
		char next() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end of JSON");
			}
			return s.charAt(i);
		}

		/** A quoted string, or a bare word up to the next delimiter. */
		String word() {
			char q = next();
			StringBuilder sb = new StringBuilder();
			if (q != '"' && q != '\'') {
				while (i < s.length() && ",:{}[]".indexOf(s.charAt(i)) < 0 && !Character.isWhitespace(s.charAt(i))) {
					sb.append(s.charAt(i++));
				}
				if (sb.length() == 0) {
					throw new IllegalArgumentException("value expected at " + i);
				}
				return sb.toString();
			}
			for (i++; i < s.length() && s.charAt(i) != q; i++) {
				char c = s.charAt(i);
				if (c == '\\' && ++i < s.length()) {
					c = s.charAt(i);
					int k = "bfnrt".indexOf(c);
					if (k >= 0) {
						c = "\b\f\n\r\t".charAt(k);
					} else if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					}
				}
				sb.append(c);
			}
			if (i++ >= s.length()) {
				throw new IllegalArgumentException("unterminated string");
			}
			return sb.toString();
		}
	}

	/** A plain PDF: Helvetica 11pt text lines, LINES lines a page, with a correct xref table. */
	static class Pdf {
		static final int LINES = 50;

		static int pages(int lines) {
			return Math.max(1, (lines + LINES - 1) / LINES);
		}

		static byte[] write(List<String> lines) {
			int n = pages(lines.size());
			List<String> objs = new ArrayList<>();
			objs.add("<< /Type /Catalog /Pages 2 0 R >>");
			StringBuilder kids = new StringBuilder();
			for (int p = 0; p < n; p++) {
				kids.append(4 + 2 * p).append(" 0 R ");
			}
			objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
			objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
			for (int p = 0; p < n; p++) {
				StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
				for (String line : lines.subList(p * LINES, Math.min(lines.size(), (p + 1) * LINES))) {
					text.append('(').append(latin1(line).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
							.append(") Tj T*\n");
				}
				text.append("ET");
				objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
						+ (5 + 2 * p) + " 0 R >>");
				objs.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
			}
			StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
			StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
			for (int k = 0; k < objs.size(); k++) {
				xref.append(String.format("%010d 00000 n \n", pdf.length()));
				pdf.append(k + 1).append(" 0 obj\n").append(objs.get(k)).append("\nendobj\n");
			}
			int start = pdf.length();
			pdf.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
					.append(start).append("\n%%EOF\n");
			return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
		}

		/** One byte a character: what Latin-1 cannot hold becomes '?'. */
		static String latin1(String s) {
			return s.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
		}
	}
}
