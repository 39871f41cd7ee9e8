// Stand-in for the Siteminder simulator that the Siteminder session filter talks to. Not the
// real sign-in service: a plain JDK-only server for running the application on this machine.
//
// Start: java stubs/SiteminderSimulator.java 8081 stubs/siteminder-users.properties
//
// Users come from the properties file: <user>.password and one <user>.<HEADER> entry per header
// the user has. It binds to loopback only and answers at /siteminder:
// - Basic credentials of a known user open a new session: SMSESSION cookie and the user's headers,
//   302 to targetUrl if given, else 200. Wrong credentials, or none on a targetUrl request: 401.
// - smsessionquery=<id> without credentials: 200 with that session's headers, 401 if unknown.

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SiteminderSimulator {
	private static final String SESSION_COOKIE = "SMSESSION";
	private static final String REALM = "SiteminderSimulator";

	private final Properties m_users;
	private final Map<String, String> m_sessionToUser = new ConcurrentHashMap<String, String>();
	private final SecureRandom m_random = new SecureRandom();

	SiteminderSimulator(Properties inUsers) {
		m_users = inUsers;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java stubs/SiteminderSimulator.java <port> <users.properties>");
			System.exit(2);
		}
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			users.load(in);
		}
		SiteminderSimulator simulator = new SiteminderSimulator(users);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/siteminder", simulator::handle);
		server.start();
		System.out.println("SiteminderSimulator (stand-in) listening on " + server.getAddress());
	}

	private void handle(HttpExchange inExchange) throws IOException {
		try {
			Map<String, String> query = parseQuery(inExchange.getRequestURI().getRawQuery());
			String targetUrl = query.get("targetUrl");
			String sessionId = query.get("smsessionquery");
			String authorization = inExchange.getRequestHeaders().getFirst("Authorization");

			if (authorization != null) {
				String user = authenticate(authorization);
				if (user == null) {
					log(inExchange, "401 wrong credentials");
					challenge(inExchange);
					return;
				}
				String newSessionId = newSessionId();
				m_sessionToUser.put(newSessionId, user);
				inExchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + newSessionId + "; Path=/");
				if (targetUrl != null && targetUrl.length() > 0) {
					addUserHeaders(inExchange, user);
					inExchange.getResponseHeaders().add("Location", targetUrl);
					log(inExchange, "302 new session for " + user);
					inExchange.sendResponseHeaders(302, -1);
				} else {
					log(inExchange, "200 new session for " + user);
					sendUser(inExchange, user);
				}
			} else if (sessionId != null && sessionId.length() > 0) {
				String user = m_sessionToUser.get(sessionId);
				if (user == null) {
					log(inExchange, "401 unknown session");
					inExchange.sendResponseHeaders(401, -1);
				} else {
					log(inExchange, "200 session of " + user);
					sendUser(inExchange, user);
				}
			} else {
				log(inExchange, "401 no credentials");
				challenge(inExchange);
			}
		} finally {
			inExchange.close();
		}
	}

	/** @return The user name if the Basic credentials match a user, else null. */
	private String authenticate(String inAuthorization) {
		String[] parts = inAuthorization.trim().split(" ", 2);
		if (parts.length != 2 || !"Basic".equalsIgnoreCase(parts[0])) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(parts[1].trim()), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = credentials.indexOf(':');
		if (colon <= 0) {
			return null;
		}
		String user = credentials.substring(0, colon);
		String password = m_users.getProperty(user + ".password");
		return password != null && password.equals(credentials.substring(colon + 1)) ? user : null;
	}

	/** @return SM_USER and the headers the users file gives the user. */
	private Map<String, String> userHeaders(String inUser) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("SM_USER", inUser);
		String prefix = inUser + ".";
		for (String key : m_users.stringPropertyNames()) {
			if (key.startsWith(prefix) && !key.equals(prefix + "password")) {
				headers.put(key.substring(prefix.length()), m_users.getProperty(key));
			}
		}
		return headers;
	}

	private void addUserHeaders(HttpExchange inExchange, String inUser) {
		for (Map.Entry<String, String> header : userHeaders(inUser).entrySet()) {
			inExchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
	}

	private void sendUser(HttpExchange inExchange, String inUser) throws IOException {
		addUserHeaders(inExchange, inUser);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> header : userHeaders(inUser).entrySet()) {
			body.append(header.getKey()).append('=').append(header.getValue()).append('\n');
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		inExchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		inExchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = inExchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void challenge(HttpExchange inExchange) throws IOException {
		inExchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
		inExchange.sendResponseHeaders(401, -1);
	}

	private String newSessionId() {
		byte[] bytes = new byte[16];
		m_random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02x", b & 0xff));
		}
		return id.toString();
	}

	private static Map<String, String> parseQuery(String inRawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (inRawQuery == null) {
			return params;
		}
		for (String pair : inRawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void log(HttpExchange inExchange, String inResult) {
		System.out.println(inExchange.getRequestMethod() + " " + inExchange.getRequestURI() + " -> " + inResult);
	}
}
