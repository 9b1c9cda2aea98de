// Replacement for the app's own server (app.eventsync.example, which can't be reached here): the
// tapi/* calls the app makes, on 127.0.0.1, keeping users, their inboxes and the events shared
// into them, so that what one account shares another downloads. A session is a cookie set at login.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TapiServer {
	private static class User {
		String password;
		List<String> emails = new ArrayList<String>();
	}

	private final Map<String, User> _users = new HashMap<String, User>();
	private final Map<String, String> _sessions = new HashMap<String, String>();
	/** Inbox (a username or an e-mail address) to the events waiting in it, by uid. */
	private final Map<String, Map<String, String>> _inboxes = new HashMap<String, Map<String, String>>();
	private final List<String> _mails = new ArrayList<String>();
	private HttpServer _server;

	public TapiServer start(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/tapi/", this::handle);
		_server.start();
		return this;
	}

	public void stop() {
		_server.stop(0);
	}

	/** What the "twitcal.server" setting points at. */
	public String base() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	/** The uids waiting in an inbox. */
	public synchronized List<String> inbox(String name) {
		Map<String, String> inbox = _inboxes.get(name);
		return inbox == null ? new ArrayList<String>() : new ArrayList<String>(inbox.keySet());
	}

	/** The events waiting in an inbox, as the .ics text the recipient downloads. */
	public synchronized List<String> inboxEvents(String name) {
		Map<String, String> inbox = _inboxes.get(name);
		return inbox == null ? new ArrayList<String>() : new ArrayList<String>(inbox.values());
	}

	/** The mails the server would have sent, such as password resets. */
	public synchronized List<String> mails() {
		return new ArrayList<String>(_mails);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/tapi/".length());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, List<byte[]>> form = type != null && type.startsWith("multipart/") ? multipart(body) : urlEncoded(body);
		String session = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
			for (String part : cookie.split(";"))
				if (part.trim().startsWith("TAPISESSION="))
					session = _sessions.get(part.trim().substring("TAPISESSION=".length()));

		StringBuilder xml = new StringBuilder();
		String status = "200";
		if (path.equals("login") || path.equals("registersnapcaluser")) {
			String username = text(form, "data[User][username]");
			String password = text(form, "data[User][password]");
			User user = _users.get(username);
			if (path.equals("registersnapcaluser")) {
				if (user != null) {
					status = "400";
					xml.append("<message>Email address already in use</message>");
				} else {
					user = new User();
					user.password = password;
					for (int i = 0; form.containsKey("data[Inbox][" + i + "][email]"); i++)
						user.emails.add(text(form, "data[Inbox][" + i + "][email]"));
					_users.put(username, user);
				}
			} else if (user == null || !user.password.equals(password)) {
				status = "400";
				xml.append("<message>Invalid twitcal username or password</message>");
				user = null;
			}
			if (user != null) {
				String token = UUID.randomUUID().toString();
				_sessions.put(token, username);
				exchange.getResponseHeaders().add("Set-Cookie", "TAPISESSION=" + token + "; Path=/");
				account(xml, username, user);
			}
		} else if (path.equals("logout")) {
			_sessions.values().remove(session);
		} else if (path.equals("requestnewpassword")) {
			String username = text(form, "data[User][username]");
			if (_users.containsKey(username)) {
				_mails.add(username + ": how to reset the password");
			} else {
				status = "400";
				xml.append("<message>Account Not Found</message>");
			}
		} else if (session == null) {
			status = "400";
			xml.append("<message>Failed to process request</message>");
		} else if (path.equals("setpasswd")) {
			User user = _users.get(session);
			if (user.password.equals(text(form, "data[User][oldPasswd]"))) {
				user.password = text(form, "data[User][password]");
			} else {
				status = "400";
				xml.append("<message>Invalid twitcal username or password</message>");
			}
		} else if (path.equals("registersnapcalinboxes")) {
			User user = _users.get(session);
			user.emails.clear();
			for (int i = 0; form.containsKey("data[Inbox][" + i + "][email]"); i++)
				user.emails.add(text(form, "data[Inbox][" + i + "][email]"));
			account(xml, session, user);
		} else if (path.equals("geteventlist") || path.equals("getevent") || path.equals("removeevents")) {
			String inbox = text(form, "data[Event][email]");
			if (!inbox.equals(session) && !_users.get(session).emails.contains(inbox)) {
				status = "400";
				xml.append("<message>Failed to process request</message>");
			} else if (path.equals("geteventlist")) {
				for (String uid : inbox(inbox))
					xml.append("<uid>").append(escape(uid)).append("</uid>");
			} else if (path.equals("getevent")) {
				String ics = _inboxes.get(inbox).get(text(form, "data[Event][uid]"));
				byte[] bytes = ics.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
				return;
			} else {
				for (int i = 0; form.containsKey("data[Event][uid][" + i + "]"); i++)
					_inboxes.get(inbox).remove(text(form, "data[Event][uid][" + i + "]"));
			}
		} else if (path.equals("shareevents")) {
			String ics = text(form, "data[Event][ics][0]");
			for (int i = 0; form.containsKey("data[Event][to][" + i + "]"); i++)
				if (!deliver(session, text(form, "data[Event][to][" + i + "]"), ics)) {
					status = "400";
					xml.append("<message>Failed to process request</message>");
				}
		}
		// tweetevent, removetwitterevent, pusheventnotification, registercellphone and
		// registerproduct are taken and answered; Twitter and the push service are not rebuilt.
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status + "</status>" + xml
				+ "</response>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Puts a shared event into an inbox, stamped with who sent it, by which the recipient files
	 * it. False for text without a UID.
	 */
	public synchronized boolean deliver(String from, String to, String ics) {
		ics = ics.replaceFirst("BEGIN:VEVENT\r?\n", "BEGIN:VEVENT\r\nX-INFT-FROM:" + from + "\r\n");
		java.util.regex.Matcher uid = java.util.regex.Pattern.compile("(?m)^UID:(.*?)\r?$").matcher(ics);
		if (!uid.find())
			return false;
		if (!_inboxes.containsKey(to))
			_inboxes.put(to, new LinkedHashMap<String, String>());
		_inboxes.get(to).put(uid.group(1), ics);
		return true;
	}

	private void account(StringBuilder xml, String username, User user) {
		xml.append("<username activated=\"true\" count=\"").append(inbox(username).size()).append("\">")
				.append(escape(username)).append("</username>");
		for (String email : user.emails)
			xml.append("<email count=\"").append(inbox(email).size()).append("\" status=\"200\">").append(escape(email))
					.append("</email>");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String text(Map<String, List<byte[]>> form, String name) {
		List<byte[]> values = form.get(name);
		return values == null ? null : new String(values.get(0), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void put(Map<String, List<byte[]>> form, String name, byte[] value) {
		if (!form.containsKey(name))
			form.put(name, new ArrayList<byte[]>());
		form.get(name).add(value);
	}

	private static Map<String, List<byte[]>> urlEncoded(byte[] body) throws IOException {
		Map<String, List<byte[]>> form = new HashMap<String, List<byte[]>>();
		for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				put(form, URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The parts of a multipart body; its first line is the delimiter, whatever the boundary holds. */
	private static Map<String, List<byte[]>> multipart(byte[] body) {
		Map<String, List<byte[]>> form = new HashMap<String, List<byte[]>>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = text.substring(0, text.indexOf("\r\n"));
		for (String part : text.split(java.util.regex.Pattern.quote("\r\n" + delimiter))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0)
				continue;
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
			if (name.find())
				put(form, name.group(1), part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
		}
		return form;
	}
}
