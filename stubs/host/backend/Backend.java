// Stand-in for the app's backend hosts (app-backend.example, loyalty.example, www.store-app.example,
// www.store.example): one local HTTP (80) and HTTPS (443) server whose answers are computed from the
// small data files in the data folder (-Dbackend.data, default stubs/backend).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	// JSON fields sent as numbers; every other column is sent as a string
	private static final List<String> NUMBERS = Arrays.asList("ID", "Mq", "PointBalance", "PuntiGratis", "Punti");

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	// Starts the servers once per JVM; later calls (also from other class loaders) do nothing.
	public static synchronized void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty("backend.started") != null)
				return;
			try {
				InetAddress local = InetAddress.getLoopbackAddress();
				HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(tls()));
				for (HttpServer server : new HttpServer[] { http, https }) {
					server.createContext("/", Backend::handle);
					server.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "backend");
						t.setDaemon(true);
						return t;
					}));
					server.start();
				}
				System.setProperty("backend.started", "true");
			} catch (Exception e) {
				throw new IllegalStateException("backend stand-in did not start", e);
			}
		}
	}

	private static SSLContext tls() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/backend.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	private static Path data(String name) {
		return Paths.get(System.getProperty("backend.data", "stubs/backend"), name);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			// the raw target: getPath() would read the app's "//public/..." as a host name
			String target = ex.getRequestURI().toString();
			int q = target.indexOf('?');
			String path = URI.create(target.substring(0, q < 0 ? target.length() : q).replaceAll("/+", "/")).getPath();
			Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
			if (!ex.getRequestMethod().equals("GET"))
				send(ex, 405, "text/plain", new byte[0]);
			else if (path.equalsIgnoreCase("/_pages/GetLocationData.aspx") && "mydespar".equals(query.get("c")))
				json(ex, shops());
			else if (path.equalsIgnoreCase("/_pages/GetLocationData.aspx") && "mydespar-v".equals(query.get("c")))
				json(ex, flyers());
			else if (path.equalsIgnoreCase("/_pages/GetCatalogoPremiPdf.aspx"))
				json(ex, catalogue());
			else if (path.equalsIgnoreCase("/_pages/GetFidelityBalance.aspx"))
				balance(ex, query.get("f"));
			else if (path.equalsIgnoreCase("/_pages/GetListaPremi.aspx"))
				json(ex, gifts(query.get("b"), query.get("t")));
			else
				file(ex, ex.getRequestHeaders().getFirst("Host"), path);
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// GetLocationData.aspx?c=mydespar: [{"V":{"V":1},"TS":..},{"PDV":[shop, ...]}]
	private static String shops() throws IOException {
		StringBuilder pdv = new StringBuilder();
		for (Map<String, String> shop : table("shops.txt"))
			pdv.append(pdv.length() == 0 ? "" : ",").append(object(shop));
		return "[{\"V\":{\"V\":1}," + ts() + "},{\"PDV\":[" + pdv + "]}]";
	}

	// GetLocationData.aspx?c=mydespar-v: [{"V":{"V":1},"TS":..},{"Clusters":[cluster, ...]}]
	private static String flyers() throws IOException {
		StringBuilder clusters = new StringBuilder();
		for (Map<String, String> c : table("clusters.txt")) {
			String flyer = "";
			if (!c.get("VolantinoLr").isEmpty())
				flyer = "\"Volantino\":[{\"VolantinoHr\":" + string(c.get("VolantinoHr")) + ",\"VolantinoLr\":" + string(c.get("VolantinoLr")) + "}]";
			clusters.append(clusters.length() == 0 ? "" : ",");
			clusters.append("{\"Cluster\":" + string(c.get("Cluster")) + ",\"Volantino\":{" + flyer + "}}");
		}
		return "[{\"V\":{\"V\":1}," + ts() + "},{\"Clusters\":[" + clusters + "]}]";
	}

	// GetCatalogoPremiPdf.aspx: the catalogues active today (-Dbackend.today=yyyy-MM-dd moves "today")
	private static String catalogue() throws IOException {
		String day = System.getProperty("backend.today");
		LocalDate today = day == null || day.isEmpty() ? LocalDate.now() : LocalDate.parse(day);
		StringBuilder list = new StringBuilder();
		int count = 0;
		for (Map<String, String> c : table("catalogue.txt")) {
			if (today.isBefore(LocalDate.parse(c.get("From"))) || today.isAfter(LocalDate.parse(c.get("To"))))
				continue;
			list.append(count++ == 0 ? "" : ",").append("{\"PdfLr\":" + string(c.get("PdfLr")) + "}");
		}
		return "{\"RC\":" + count + ",\"Catalogo\":[" + list + "]," + ts() + "}";
	}

	// GetFidelityBalance.aspx?f=card: the balance, the error form for an unknown card, an error page for a broken one
	private static void balance(HttpExchange ex, String card) throws IOException {
		for (Map<String, String> c : table("cards.txt")) {
			if (!c.get("Card").equals(card))
				continue;
			if (c.get("State").equals("broken")) {
				send(ex, 500, "text/html", "<html><body><h1>Server Error</h1></body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			json(ex, "{\"PointBalance\":" + c.get("PointBalance") + ",\"Titolo\":" + string(c.get("Titolo"))
					+ ",\"Sottotitolo\":" + string(c.get("Sottotitolo")) + "," + ts() + "}");
			return;
		}
		json(ex, error("Carta non riconosciuta"));
	}

	// GetListaPremi.aspx?b=balance&t=t|c|g: the gifts the balance reaches, all (t), with a contribution (c) or free (g)
	private static String gifts(String balance, String type) throws IOException {
		if (balance == null || !balance.matches("\\d+") || type == null || !type.matches("[tcg]"))
			return error("Parametri non validi");
		long points = Long.parseLong(balance);
		StringBuilder list = new StringBuilder();
		int count = 0;
		for (Map<String, String> g : table("gifts.txt")) {
			boolean withContribution = new BigDecimal(g.get("Contributo").replace(',', '.')).signum() > 0;
			long needed = Long.parseLong(withContribution ? g.get("Punti") : g.get("PuntiGratis"));
			if (needed > points || (type.equals("c") && !withContribution) || (type.equals("g") && withContribution))
				continue;
			list.append(count++ == 0 ? "" : ",").append(object(g));
		}
		return "{\"RC\":" + count + ",\"Premi\":[" + list + "]," + ts() + "}";
	}

	private static String error(String message) {
		return "{\"Error\":\"1\",\"Message\":" + string(message) + "," + ts() + "}";
	}

	// files/<host>/<path>; shop photos are kept once for all density folders
	private static void file(HttpExchange ex, String host, String path) throws IOException {
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		path = path.replaceFirst("^/public/pdv/(low|medium|high|xhigh)/", "/public/pdv/");
		Path file = data("files").resolve(host + path).normalize();
		if (!host.matches("[a-z0-9.-]+") || path.contains("/..") || !file.startsWith(data("files").normalize()) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file));
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String ts() {
		return "\"TS\":\"" + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ITALY).format(new Date()) + "\"";
	}

	private static Map<String, String> query(String query) {
		Map<String, String> map = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	// A data file: '#' comments, a header line of column names, then one row a line; columns split by '|'.
	private static List<Map<String, String>> table(String name) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		String[] header = null;
		for (String line : Files.readAllLines(data(name), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] cells = line.split("\\|", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < header.length; i++)
				row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
			rows.add(row);
		}
		return rows;
	}

	private static String object(Map<String, String> row) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> e : row.entrySet()) {
			json.append(json.length() == 1 ? "" : ",").append(string(e.getKey())).append(':');
			json.append(NUMBERS.contains(e.getKey()) ? e.getValue() : string(e.getValue()));
		}
		return json.append('}').toString();
	}

	// a JSON string, plain ASCII (other characters as \\u escapes)
	private static String string(String s) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				json.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				json.append(String.format("\\u%04x", (int) c));
			else
				json.append(c);
		}
		return json.append('"').toString();
	}
}
