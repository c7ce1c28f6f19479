// Stand-in for the T-Mobile 3PG carrier billing portal (iap-portal.example, reached through the
// hosts file in stubs/host): an HTTP server on 127.0.0.1 port 80 serving price.php, price_iap.php,
// validate/ and the purchase URLs its price answers give. It checks each request's sig (md5 of the
// query before &sig with the shared salt appended), prices only the products it is set up with,
// and answers unpaid: a purchase succeeds only for a product a caller recorded a payment for, and
// validate reports a product valid only after such a purchase.
package com.zenlelor.iap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TMobilePortal {
	static final String BASE = "/qpassportal_tmobile/client/";
	static final String PURCHASE_URL = "http://iap-portal.example" + BASE + "purchase/";

	private final String salt;
	private final String description;
	private final Map<String, String> prices = new HashMap<String, String>();
	private final Set<String> payments = new HashSet<String>();
	private final Set<String> subscribed = new HashSet<String>();
	/** The product ids of the purchase requests the portal received, in order. */
	public final List<String> purchases = new ArrayList<String>();
	private HttpServer server;

	public TMobilePortal(String salt, String description) {
		this.salt = salt;
		this.description = description;
	}

	/** Offers a product at a price. */
	public synchronized void price(String iid, String price) {
		prices.put(iid, price);
	}

	/** The carrier holds a payment for the product: its next purchase request succeeds. */
	public synchronized void recordPayment(String iid) {
		payments.add(iid);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext(BASE, this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		String query = exchange.getRequestURI().getRawQuery();
		String answer;
		synchronized (this) {
			answer = signed(query) ? answer(path, params(query)) : "Failure:bad signature";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private boolean signed(String query) {
		int at = query == null ? -1 : query.indexOf("&sig=");
		return at >= 0 && md5(query.substring(0, at) + salt).equals(query.substring(at + 5));
	}

	private String answer(String path, Map<String, String> params) {
		if (path.equals("price.php") || path.equals("price_iap.php")) {
			List<String> iids = new ArrayList<String>();
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getKey().startsWith("iid_"))
					iids.add(p.getValue());
			}
			StringBuilder pairs = new StringBuilder(), grouped = new StringBuilder(), urls = new StringBuilder();
			for (String iid : iids) {
				if (!prices.containsKey(iid))
					return "Failure:unknown product " + iid;
				pairs.append("price=").append(prices.get(iid)).append('\t').append(PURCHASE_URL).append(iid).append('\n');
				grouped.append("price=").append(prices.get(iid)).append('\n');
				urls.append(PURCHASE_URL).append(iid).append('\n');
			}
			if (path.equals("price_iap.php"))
				return pairs.toString();
			// price.php: the pairs and the description, then prices, description and URLs grouped
			String desc = "desc=" + description + "\n";
			return pairs + desc + grouped + desc + urls;
		}
		if (path.startsWith("validate/")) {
			StringBuilder out = new StringBuilder();
			for (int i = 0; params.containsKey("iid" + (i > 0 ? i : "")); i++) {
				String state = subscribed.contains(params.get("iid" + (i > 0 ? i : ""))) ? "valid" : "invalid";
				out.append("status=").append(state).append(i > 0 ? i : "").append('\n');
			}
			return out.toString();
		}
		if (path.startsWith("purchase/")) {
			String iid = params.get("iid");
			purchases.add(iid);
			if (!path.equals("purchase/" + iid) || !payments.remove(iid))
				return "Failure:no payment for " + iid;
			subscribed.add(iid);
			return "Success";
		}
		return "Failure:unknown request";
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
