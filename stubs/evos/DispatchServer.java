// Stand-in for the taxi dispatch widget server that the app calls (Handlers/AutoComplete.ashx and
// Handlers/Orders.ashx). The app reaches it as the JVM's http proxy: run `java DispatchServer.java [port] [streets file]`.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class DispatchServer {
	// the answer to a search that finds nothing; the app shows its error view on this line
	static final String NOTHING_FOUND = "Nothing found";
	static final double BASE_FARE = 40, PER_KM = 9, CONDITION_SURCHARGE = 15, HOURLY = 180;

	// name -> {isStreet, latitude, longitude}
	static final Map<String, String[]> places = new LinkedHashMap<>();
	static final Map<Integer, Element> orders = new ConcurrentHashMap<>();
	static final AtomicInteger nextId = new AtomicInteger(1);

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/evos/streets.txt"))) {
			String[] f = line.split(";");
			if (!line.startsWith("#") && f.length == 4) {
				places.put(f[0], new String[] { String.valueOf(f[1].equals("street")), f[2], f[3] });
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", DispatchServer::handle);
		server.start();
		System.out.println("dispatch stand-in on 127.0.0.1:" + port + " with " + places.size() + " streets and places");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer;
		try {
			if (path.endsWith("/AutoComplete.ashx")) {
				answer = autoComplete(query(exchange.getRequestURI().getRawQuery()));
			} else if (path.endsWith("/Orders.ashx")) {
				answer = orders(exchange.getRequestBody().readAllBytes());
			} else {
				answer = null;
			}
		} catch (Exception e) {
			answer = null;
			e.printStackTrace();
		}
		byte[] body = (answer == null ? "Bad request" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static String autoComplete(Map<String, String> params) {
		if (params.containsKey("streetName")) {
			String[] place = places.get(params.get("streetName"));
			return "{\"isStreet\": " + (place == null || Boolean.parseBoolean(place[0])) + "}";
		}
		String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		List<String> found = new ArrayList<>();
		for (String name : places.keySet()) {
			if (!q.isEmpty() && name.toLowerCase(Locale.ROOT).contains(q)) {
				found.add(name);
			}
		}
		return found.isEmpty() ? NOTHING_FOUND : String.join("\n", found);
	}

	static String orders(byte[] body) throws Exception {
		Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body)).getDocumentElement();
		switch (request.getTagName()) {
		case "OrderRequest":
			int id = nextId.getAndIncrement();
			orders.put(id, request);
			if (request.getAttribute("ooCalcCost").equals("0")) {
				System.out.println("order " + id + " taken: " + describe(request));
			}
			return "<OrderResponse ooUID='" + id + "' ooCalcCost='" + request.getAttribute("ooCalcCost") + "'/>";
		case "OrderCostStatusRequest":
			Element order = orders.get(Integer.valueOf(request.getAttribute("ooUID")));
			if (order == null) {
				return "<OrderCostStatusResponse OrderCost=\"0\" OrderStatus=\"NotFound\"/>";
			}
			String cost = String.format(Locale.ROOT, "%.2f", cost(order)).replace('.', ',');
			return "<OrderCostStatusResponse OrderCost=\"" + cost + "\" OrderStatus=\"Success\"/>";
		case "OrderStatusRequest":
			Element taken = orders.get(Integer.valueOf(request.getAttribute("ooUID")));
			boolean success = taken != null && taken.getAttribute("ooCalcCost").equals("0");
			return "<OrderStatusResponse OrderStatus=\"" + (success ? "Success" : "NotFound") + "\"/>";
		default:
			return null;
		}
	}

	/** A base fare, a rate for the distance between the route's streets and a surcharge per condition; an hourly price without a route. */
	static double cost(Element order) {
		NodeList conditions = ((Element) order.getElementsByTagName("orderCondition").item(0)).getElementsByTagName("*");
		double price = BASE_FARE;
		for (int i = 0; i < conditions.getLength(); i++) {
			price += conditions.item(i).getNodeName().equals("ocRouteUndefined") ? HOURLY - BASE_FARE : CONDITION_SURCHARGE;
		}
		NodeList route = order.getElementsByTagName("orderRoute");
		for (int i = 1; i < route.getLength(); i++) {
			price += PER_KM * distance(((Element) route.item(i - 1)).getAttribute("siName"),
					((Element) route.item(i)).getAttribute("siName"));
		}
		return price;
	}

	/** Great-circle distance in km between two known places, 0 when either is unknown. */
	static double distance(String from, String to) {
		String[] a = places.get(from), b = places.get(to);
		if (a == null || b == null) {
			return 0;
		}
		double lat1 = Math.toRadians(Double.parseDouble(a[1])), lat2 = Math.toRadians(Double.parseDouble(b[1]));
		double dLon = Math.toRadians(Double.parseDouble(b[2]) - Double.parseDouble(a[2]));
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	static String describe(Element order) {
		StringBuilder text = new StringBuilder();
		NamedNodeMap attributes = order.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			text.append(attributes.item(i).getNodeName()).append("='").append(attributes.item(i).getNodeValue()).append("' ");
		}
		NodeList parts = order.getElementsByTagName("*");
		for (int i = 0; i < parts.getLength(); i++) {
			Element part = (Element) parts.item(i);
			text.append(part.getTagName());
			if (part.hasAttribute("siName")) {
				text.append("(").append(part.getAttribute("siName")).append(" ").append(part.getAttribute("hiNumber")).append(")");
			}
			text.append(" ");
		}
		return text.toString().trim();
	}
}
