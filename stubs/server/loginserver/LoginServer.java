/*
 * STAND-IN: a small login server for the private entry of src/main/assets/config/padapp.json, which in
 * use is a server outside this code. It serves the entry's three URLs on 127.0.0.1 and answers the
 * JSON that BasicResult reads ({"result":1 or 0,"Error":...,"StwBolToken":...}):
 *   /login     user in the query, pwd in the form body (the entry's userfield/pwdfield methods), checked
 *              against the users it is given; success issues a new random token;
 *   /validate  token in the query: 1 for a live token, else 0 with an error;
 *   /logout    token in the form body: ends a live token, else 0 with an error.
 * Start: java stubs/server/loginserver/LoginServer.java [port] [users file]   (8089, stubs/server/users.txt)
 */
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginServer {

	public static final int DEFAULT_PORT = 8089;

	private final HttpServer server;
	private final Map<String, String> users;
	private final Set<String> liveTokens = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Map<String, String>> lastQuery = new HashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> lastForm = new HashMap<String, Map<String, String>>();
	private final SecureRandom random = new SecureRandom();

	public LoginServer(int port, Map<String, String> users) throws IOException {
		this.users = users;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/login", this::login);
		server.createContext("/validate", this::validate);
		server.createContext("/logout", this::logout);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	/** The query parameters of the last request to the path, or null before any. */
	public synchronized Map<String, String> lastQuery(String path) { return lastQuery.get(path); }

	/** The form-body parameters of the last request to the path, or null before any. */
	public synchronized Map<String, String> lastForm(String path) { return lastForm.get(path); }

	private void login(HttpExchange ex) throws IOException {
		read(ex, "/login");
		String user = lastQuery("/login").get("user");
		String pwd = lastForm("/login").get("pwd");
		if (user != null && pwd != null && pwd.equals(users.get(user))) {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder token = new StringBuilder();
			for (byte b : bytes)
				token.append(String.format("%02x", b));
			liveTokens.add(token.toString());
			answer(ex, 1, null, token.toString());
		} else {
			answer(ex, 0, "Nome utente o password errati", null);
		}
	}

	private void validate(HttpExchange ex) throws IOException {
		read(ex, "/validate");
		String token = lastQuery("/validate").get("token");
		if (token != null && liveTokens.contains(token))
			answer(ex, 1, null, token);
		else
			answer(ex, 0, "Sessione non valida o scaduta", null);
	}

	private void logout(HttpExchange ex) throws IOException {
		read(ex, "/logout");
		String token = lastForm("/logout").get("token");
		if (token != null && liveTokens.remove(token))
			answer(ex, 1, null, null);
		else
			answer(ex, 0, "Nessuna sessione attiva da chiudere", null);
	}

	/** Records the request's query and form parameters under its path. */
	private synchronized void read(HttpExchange ex, String path) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			body.write(buffer, 0, n);
		Map<String, String> form = parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
		lastQuery.put(path, q);
		lastForm.put(path, form);
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty())
			return result;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return result;
	}

	private static void answer(HttpExchange ex, int result, String error, String token) throws IOException {
		String json = "{\"result\":" + result + ",\"Error\":" + quote(error) + ",\"StwBolToken\":" + quote(token) + "}";
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Users from lines "name:password"; blank lines and lines starting with # are skipped. */
	public static Map<String, String> readUsers(String file) throws IOException {
		Map<String, String> users = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (!line.trim().isEmpty() && !line.startsWith("#") && colon > 0)
				users.put(line.substring(0, colon), line.substring(colon + 1));
		}
		return users;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String file = args.length > 1 ? args[1] : "stubs/server/users.txt";
		LoginServer server = new LoginServer(port, readUsers(file));
		server.start();
		System.out.println("Login server on http://127.0.0.1:" + port + " (/login, /validate, /logout), users from " + file);
	}
}
