/*
 * A stand-in for the library server, not part of the program: it answers the calls that
 * CircService makes to the circulation service at <libUrl>/bin/svc/circSvc, so that the program
 * can be tried and tested where the real server can't be had. One account, loans and posted
 * transactions are kept in memory; it listens on 127.0.0.1 only.
 *
 * Started as: CircSvcServer <port> <libname> <username> <password> (port 0 takes a free one).
 */
package net.dordalix.offlineCirc.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CircSvcServer implements HttpHandler {
	private static final String SVC_PATH = "/bin/svc/circSvc";
	private static final int LOAN_DAYS = 14;

	private final String libname;
	private final String username;
	private final String password;
	private final Set<String> sessions = new HashSet<>();
	/** Open loans by item barcode, each holding idLoan and dateDue. */
	private final Map<String, JsonObject> openLoans = new HashMap<>();
	private final JsonArray posted = new JsonArray();
	private int lastIdLoan = 0;

	public CircSvcServer(String libname, String username, String password) {
		this.libname = libname;
		this.username = username;
		this.password = password;
	}

	public static HttpServer start(int port, String libname, String username, String password) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new CircSvcServer(libname, username, password));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Library server stand-in listening at http://127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, HttpURLConnection.HTTP_OK, "");
			return;
		}
		if (!SVC_PATH.equals(exchange.getRequestURI().getPath())) {
			reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "");
			return;
		}
		Map<String, String> form = readForm(exchange);
		String op = form.getOrDefault("op", "");
		JsonObject rs = new JsonObject();
		switch (op) {
		case "auth":
			if (username.equals(form.get("username")) && password.equals(form.get("password"))) {
				String ssid = UUID.randomUUID().toString();
				sessions.add(ssid);
				rs.addProperty("code", 0);
				rs.addProperty("ssid", ssid);
			} else {
				rs.addProperty("code", 3);
			}
			reply(exchange, HttpURLConnection.HTTP_OK, rs.toString());
			return;
		case "getLibInfo":
			rs.addProperty("libname", libname);
			reply(exchange, HttpURLConnection.HTTP_OK, rs.toString());
			return;
		case "loan":
		case "return":
		case "renew":
		case "report":
			if (!sessions.contains(form.get("ssid"))) {
				reply(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "");
			} else if (op.equals("report")) {
				reply(exchange, HttpURLConnection.HTTP_OK, report(form.getOrDefault("transDate", "")).toString());
			} else {
				reply(exchange, HttpURLConnection.HTTP_OK, circulate(op, form).toString());
			}
			return;
		default:
			reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "");
		}
	}

	/**
	 * Carries out a loan, return or renewal, keeps it among the posted transactions and gives the
	 * reply.
	 */
	private JsonObject circulate(String op, Map<String, String> form) {
		String itemBc = form.getOrDefault("itemBc", "");
		String transDate = form.getOrDefault("transDate", "");
		JsonObject loan = openLoans.get(itemBc);
		int status = 0;
		String note = "";
		if (op.equals("loan") && loan != null) {
			status = 1;
			note = "Item already on loan";
			loan = null;
		} else if (!op.equals("loan") && loan == null) {
			status = 1;
			note = "Item not on loan";
		} else if (op.equals("return")) {
			openLoans.remove(itemBc);
		} else {
			if (loan == null) {
				loan = new JsonObject();
				loan.addProperty("idLoan", ++lastIdLoan);
				openLoans.put(itemBc, loan);
			}
			loan.addProperty("dateDue", LocalDate.parse(transDate.substring(0, 10)).plusDays(LOAN_DAYS).toString());
		}
		JsonObject rs = new JsonObject();
		rs.addProperty("transType", op);
		rs.addProperty("userBc", form.getOrDefault("userBc", ""));
		rs.addProperty("itemBc", itemBc);
		rs.addProperty("transDate", transDate);
		rs.addProperty("dateDue", loan == null ? "" : loan.get("dateDue").getAsString());
		rs.addProperty("status", status);
		rs.addProperty("idLoan", loan == null ? 0 : loan.get("idLoan").getAsInt());
		rs.addProperty("transNote", note);
		posted.add(rs);
		return rs;
	}

	private JsonArray report(String day) {
		JsonArray rows = new JsonArray();
		posted.forEach(trans -> {
			if (trans.getAsJsonObject().get("transDate").getAsString().startsWith(day)) {
				rows.add(trans);
			}
		});
		return rows;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
