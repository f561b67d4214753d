// Stand-in for the outside servers the app calls, on this machine: the Yahoo YQL weather and places
// server (https query.yahooapis.com) and the Play Store details page (https play.google.com).
// The test JVM's hosts file (stubs/hosts) points both names at 127.0.0.1; the certificate is the
// keystore the build makes. Answers come from stubs/data/places.csv and stubs/data/store.csv.
package com.draravel.app.yakonh.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class YahooAndStoreServer {

	private static final Pattern PLACES = Pattern.compile("from geo\\.places where text=\"([^\"]*)\"");
	private static final Pattern FORECAST = Pattern.compile("from weather\\.forecast where .*woeid=(\\d+)");
	private static final Map<String, String> STORE = new HashMap<>();
	private static HttpsServer sHttps;

	static {
		for (String line : Places.lines("store.csv")) {
			String[] f = line.split(",");
			STORE.put(f[0], f[1]);
		}
	}

	// Binds 127.0.0.1:443 once; the port already bound by this stand-in is kept
	public static synchronized void start() throws Exception {
		if (sHttps != null) {
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("standin.password").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(keys.getKeyManagers(), null, null);
		try {
			sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException e) {
			throw new IllegalStateException("port 443 is taken: run as root, with no other stand-in running", e);
		}
		sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		sHttps.createContext("/", YahooAndStoreServer::handle);
		sHttps.start();
	}

	// Takes the server down, as an unreachable network does
	public static synchronized void stop() {
		sHttps.stop(0);
		sHttps = null;
	}

	// The store lists the package at this version from now on
	public static void setStoreVersion(String packageName, String version) {
		STORE.put(packageName, version);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/store/apps/details") && STORE.containsKey(params.get("id"))) {
			reply(exchange, 200, "text/html", "<html><body><div class=\"details\"><div>Current Version</div>"
					+ "<span><div><span>" + STORE.get(params.get("id")) + "</span></div></span></div></body></html>");
		} else if (path.equals("/v1/public/yql") && params.containsKey("q")) {
			reply(exchange, 200, "text/xml", yql(params.get("q")));
		} else {
			reply(exchange, 404, "text/plain", "Not Found");
		}
	}

	private static String yql(String q) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\" yahoo:lang=\"en-US\"><results>");
		Matcher places = PLACES.matcher(q);
		Matcher forecast = FORECAST.matcher(q);
		if (places.find()) {
			Places.Place place = Places.byName(places.group(1));
			if (place != null) {
				xml.append("<place><woeid>").append(place.woeid).append("</woeid><name>").append(place.name).append("</name></place>");
			}
		} else if (forecast.find()) {
			Places.Place place = Places.byWoeid(forecast.group(1));
			xml.append("<channel xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\">");
			if (place == null) {
				xml.append("<title>Yahoo! Weather - Error</title><item><title>City not found</title></item>");
			} else {
				xml.append("<title>Yahoo! Weather - ").append(place.name).append("</title>")
						.append("<yweather:atmosphere humidity=\"").append(place.humidity).append("\"/>")
						.append("<item><yweather:condition code=\"").append(place.code).append("\" temp=\"")
						.append(place.temperature).append("\"/></item>");
			}
			xml.append("</channel>");
		}
		return xml.append("</results></query>").toString();
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
