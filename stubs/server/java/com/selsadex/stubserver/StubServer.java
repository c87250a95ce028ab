/*
 * Stand-in for the apps' web service (the service behind the string resource ipaddress plus
 * "XtrWS"), which cannot be had. It listens on 127.0.0.1 only, speaks HTTPS with
 * stubs/server/keystore.p12, keeps its data in a data directory and answers the apps' calls with
 * logic over that data.
 *
 * Run alone (from the project root, after mvn compile):
 *   java -cp target/classes:<android-all jar> com.selsadex.stubserver.StubServer [port] [dataDir]
 * Defaults: port 8443, data dir target/stub-data. -Dstubserver.home=DIR points at a stubs/server
 * directory other than ./stubs/server (key store, seed/, files/).
 */
package com.selsadex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS listener, request decoding and dispatch on the method name. Routing: POST
 * .../services/{any}/user/login is "login" (JSON body); .../services/{any}/patient/{id} is
 * "deleteMember" (token in Authorization); .../Upload and .../ClientAccessUpload are multipart
 * uploads dispatched on the "param" header's methodName (token param.sessionToken); /XtrWS/files/NAME
 * serves stubs/server/files/NAME; any other /XtrWS/... path is dispatched on the query's method
 * key (?token=T&method=JSON), else on the JSON's "methodName".
 */
public final class StubServer {

	/** The areas whose calls are served. A new area is one more line here. */
	static final Area[] AREAS = {
			new AccountArea(),
			new SyncArea(),
			new FamilyArea(),
			new LabArea(),
			new DocumentArea(),
			new RecordsArea(),
			new AppointmentArea(),
			new OrderArea(),
			new PlacesArea(),
			new NewsArea(),
			new ShareArea(),
	};

	public static final int DEFAULT_PORT = 8443;
	private static final Pattern LOGIN = Pattern.compile(".*/services/.*/user/login/?");
	private static final Pattern PATIENT = Pattern.compile(".*/services/.*/patient/([^/]+)/?");
	private static final Pattern FILE = Pattern.compile("/XtrWS/files/([A-Za-z0-9._-]+)");

	private static StubServer running;
	private static PrintStream logFile;

	final Store store;
	private final Routes routes = new Routes();
	private final File home;
	private final HttpsServer server;
	private final ExecutorService executor;
	private final String base;

	private StubServer(int port, File dataDir) throws Exception {
		home = new File(System.getProperty("stubserver.home", "stubs/server"));
		File keyFile = new File(home, "keystore.p12");
		if (!keyFile.isFile()) {
			throw new IOException("key store not found: " + keyFile.getAbsolutePath()
					+ " (run from the project root or set -Dstubserver.home)");
		}
		dataDir.mkdirs();
		logFile = new PrintStream(new FileOutputStream(new File(dataDir, "server.log"), true), true, "UTF-8");
		for (Area area : AREAS) {
			area.register(routes);
		}
		store = new Store(dataDir, new File(home, "seed"));

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::exchange);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
		base = "https://127.0.0.1:" + port() + "/";
		log("listening on " + base + " , data in " + dataDir.getAbsolutePath());
	}

	/**
	 * Starts the server (stopping one already running). Port 0 picks a free port; see port().
	 */
	public static synchronized StubServer start(int port, File dataDir) throws Exception {
		stop();
		running = new StubServer(port, dataDir);
		return running;
	}

	/** Stops the running server, if any. */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running.executor.shutdownNow();
			running = null;
			logFile.close();
			logFile = null;
		}
	}

	/** The port the server listens on. */
	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * The latest unused one-time code the running server "sent" to a user (stagingType ACT_MOB,
	 * ACT_EMAIL, ACT_EX_MRN...), or null. The same codes are written to the log.
	 */
	public static String latestOtp(String userName, String stagingType) {
		StubServer s = running;
		if (s == null) {
			return null;
		}
		synchronized (s.store) {
			return AccountArea.latestOtp(s.store, userName, stagingType);
		}
	}

	/** Writes a line to standard output and to <dataDir>/server.log. */
	public static void log(String message) {
		String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [stubserver] " + message;
		System.out.println(line);
		PrintStream f = logFile;
		if (f != null) {
			f.println(line);
		}
	}

	/** [port] [dataDir] */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dataDir = new File(args.length > 1 ? args[1] : "target/stub-data");
		start(port, dataDir);
		Thread.currentThread().join();
	}

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(ex);
		} catch (Exception e) {
			log("failure: " + e);
			e.printStackTrace();
			reply = Reply.of(Codes.SERVER_ERROR, "");
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			ex.getResponseBody().write(reply.body);
		}
		ex.close();
	}

	private Reply route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String bodyText = new String(body, StandardCharsets.UTF_8).trim();
		Map<String, String> query = new LinkedHashMap<String, String>();
		String method = null;
		String params = null;
		String token = null;
		byte[] file = null;
		String fileName = null;
		Matcher m;

		String raw = ex.getRequestURI().getRawQuery();
		String unnamed = null;
		String firstKey = null;
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = decode(eq < 0 ? pair : pair.substring(0, eq));
				String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
				if (k.length() == 0) {
					if (v.length() > 0) {
						unnamed = v;
					}
					continue;
				}
				query.put(k, v);
				if (k.equals("token")) {
					token = v;
				} else if (method == null && routes.map.containsKey(k)) {
					method = k;
				} else if (firstKey == null) {
					firstKey = k;
				}
			}
		}

		if ((m = FILE.matcher(path)).matches()) {
			File f = new File(home, "files/" + m.group(1));
			return Reply.bytes(f.isFile() ? Files.readAllBytes(f.toPath()) : null);
		} else if (!path.startsWith("/XtrWS/")) {
			return Reply.notFound();
		} else if (LOGIN.matcher(path).matches()) {
			method = "login";
			params = bodyText;
		} else if ((m = PATIENT.matcher(path)).matches()) {
			method = "deleteMember";
			JSONObject p = new JSONObject();
			p.put("remoteId", decode(m.group(1)));
			p.put("locationId", query.containsKey("locationId") ? query.get("locationId") : "");
			params = p.toString();
			token = ex.getRequestHeaders().getFirst("Authorization");
		} else if (path.endsWith("Upload")) {
			Map<String, Object[]> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
			params = ex.getRequestHeaders().getFirst("param");
			if (params == null && parts.containsKey("param")) {
				params = new String((byte[]) parts.get("param")[1], StandardCharsets.UTF_8);
			}
			if (parts.containsKey("data")) {
				fileName = (String) parts.get("data")[0];
				file = (byte[]) parts.get("data")[1];
			}
			method = null;
		} else {
			if (method == null) {
				method = firstKey;
			}
			params = method != null ? query.get(method) : unnamed;
			if (params == null || params.trim().length() == 0) {
				params = bodyText.startsWith("{") || bodyText.startsWith("[") ? bodyText : "";
			}
		}

		JSONObject json = new JSONObject();
		JSONArray array = null;
		params = params == null ? "" : params.trim();
		try {
			if (params.startsWith("[")) {
				array = new JSONArray(params);
			} else if (params.length() > 0) {
				json = new JSONObject(params);
			}
		} catch (JSONException e) {
			log((method == null ? "?" : method) + ": parameters are not JSON: " + params);
			return Reply.of(Codes.PARSE_ERROR, "");
		}
		if (method == null || !routes.map.containsKey(method)) {
			String named = json.optString("methodName", "");
			if (routes.map.containsKey(named)) {
				method = named;
			}
		}
		if (method != null && method.equals(json.optString("methodName", "")) && token == null) {
			token = json.has("sessionToken") ? json.optString("sessionToken") : null;
		}
		Routes.Route route = method == null ? null : routes.map.get(method);
		if (route == null) {
			log(ex.getRequestMethod() + " " + path + ": no such method " + method);
			return Reply.of(Codes.NO_METHOD, "");
		}
		if (token != null && (token.trim().length() == 0 || token.equals("null"))) {
			token = null;
		}

		Reply reply;
		synchronized (store) {
			JSONObject user = AccountArea.sessionUser(store, token);
			if (route.auth && user == null) {
				reply = Reply.of(Codes.SESSION_TIMED_OUT, "");
			} else {
				Call call = new Call(method, json, array, store, token, user, file, fileName, query, base);
				try {
					reply = route.handler.handle(call);
				} catch (Fault f) {
					log(method + ": " + f.code + " " + f.getMessage());
					reply = Reply.of(f.code, "");
				} catch (JSONException e) {
					log(method + ": 1400 " + e.getMessage());
					reply = Reply.of(Codes.INVALID_DATA, "");
				} catch (Exception e) {
					log(method + ": 1500 " + e);
					e.printStackTrace();
					reply = Reply.of(Codes.SERVER_ERROR, "");
				}
			}
			store.endRequest();
		}
		log(ex.getRequestMethod() + " " + method + " -> " + (reply.code != null ? reply.code : reply.status + " "
				+ reply.contentType + " " + reply.body.length + " bytes"));
		return reply;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	/**
	 * Parts of a multipart/form-data body: name -> {file name or null, bytes}.
	 */
	static Map<String, Object[]> multipart(byte[] body, String contentType) {
		Map<String, Object[]> parts = new LinkedHashMap<String, Object[]>();
		if (contentType == null || !contentType.contains("boundary=")) {
			return parts;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, blank, start);
			if (headEnd < 0) {
				break;
			}
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = attribute(head, "name");
			if (name != null) {
				byte[] data = new byte[end - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				parts.put(name, new Object[] { attribute(head, "filename"), data });
			}
			at = end + 2;
		}
		return parts;
	}

	private static String attribute(String head, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
