/*
 * Stand-in for the app's data server (SynchronizeData.webRoot), for running and testing the app on
 * this machine: a small HTTP server on 127.0.0.1, JDK only. It answers the paths that the app calls
 * from the plain data files in its data folder, read again on every request, makes every car and
 * promotion image as a plain solid-colour PNG, and keeps the clients and bookings posted to it
 * while it runs.
 *
 * Start: java stubs/DataServer.java PORT [DATA_FOLDER]   (the folder defaults to stubs/data)
 * Then point the app at it with -Dmelvozo.webRoot=http://127.0.0.1:PORT/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class DataServer {
	private final Path data;
	private final Map<Integer, Map<String, String>> clients = new LinkedHashMap<>();
	private final Map<Integer, Map<String, String>> bookings = new LinkedHashMap<>();
	private int nextClientId = 1;
	private int nextRef = 1001;

	DataServer(Path data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
		DataServer server = new DataServer(data);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("DataServer listening on http://127.0.0.1:" + port + "/ with data from " + data);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceFirst("^/", "").split("/");
		String arg = path.length > 1 ? path[1] : null;
		try {
			switch (path[0]) {
			case "getVersion": send(exchange, "application/json", read("versions.json")); break;
			case "getSettings": send(exchange, "application/json", read("settings.json")); break;
			case "getFleet": send(exchange, "application/json", read("fleet.json")); break;
			case "getBranches": send(exchange, "application/json", read("branches.json")); break;
			case "getImage": carImage(exchange, Integer.parseInt(arg)); break;
			case "getPromoLink": promoLink(exchange, Integer.parseInt(arg)); break;
			case "getPromoImage": promoImage(exchange, Integer.parseInt(arg)); break;
			case "getConditions":
				send(exchange, "text/html; charset=utf-8", read("1".equals(arg) ? "conditions_th.html" : "conditions_en.html"));
				break;
			case "clientRegister": clientRegister(exchange, form(exchange)); break;
			case "bookingRegister": bookingRegister(exchange, form(exchange)); break;
			case "bookingModify": bookingModify(exchange, form(exchange)); break;
			case "getBooking": getBooking(exchange, Integer.parseInt(arg)); break;
			default: notFound(exchange);
			}
		} catch (RuntimeException e) {
			notFound(exchange);
		}
	}

	/** A new client (no id) gets the next id; a known id is updated; an unknown id is refused. */
	private void clientRegister(HttpExchange exchange, Map<String, String> form) throws IOException {
		String id = form.get("id");
		if (id == null) {
			int newId = nextClientId++;
			clients.put(newId, form);
			json(exchange, "{\"registered\":1,\"id\":" + newId + "}");
		} else if (clients.containsKey(Integer.parseInt(id))) {
			clients.put(Integer.parseInt(id), form);
			json(exchange, "{\"registered\":1,\"id\":" + id + "}");
		} else {
			json(exchange, "{\"registered\":0}");
		}
	}

	/** A booking of a known client gets the next ref. */
	private void bookingRegister(HttpExchange exchange, Map<String, String> form) throws IOException {
		if (!clients.containsKey(Integer.parseInt(form.get("clientId")))) {
			json(exchange, "{\"registered\":0}");
			return;
		}
		int ref = nextRef++;
		form.put("bookingId", String.valueOf(ref));
		bookings.put(ref, form);
		json(exchange, "{\"registered\":1,\"ref\":" + ref + "}");
	}

	/** Replaces the booking held under the posted ref (bookingId) with the posted fields. */
	private void bookingModify(HttpExchange exchange, Map<String, String> form) throws IOException {
		int ref = Integer.parseInt(form.get("bookingId"));
		if (!bookings.containsKey(ref)) {
			json(exchange, "{\"registered\":0}");
			return;
		}
		bookings.put(ref, form);
		json(exchange, "{\"registered\":1}");
	}

	/** The booking held under a ref, as the app last posted it. */
	private void getBooking(HttpExchange exchange, int ref) throws IOException {
		Map<String, String> booking = bookings.get(ref);
		if (booking == null) {
			notFound(exchange);
			return;
		}
		StringBuilder out = new StringBuilder("{");
		for (Map.Entry<String, String> e : booking.entrySet()) {
			if (out.length() > 1) out.append(',');
			out.append('"').append(e.getKey()).append("\":\"")
				.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		json(exchange, out.append('}').toString());
	}

	/** The image of a car of fleet.json: its colour follows the car's id and imageVersion. */
	private void carImage(HttpExchange exchange, int id) throws IOException {
		Matcher car = Pattern.compile("\\{[^}]*\"id\"\\s*:\\s*" + id + "\\s*,[^}]*\\}").matcher(read("fleet.json"));
		if (!car.find()) {
			notFound(exchange);
			return;
		}
		Matcher version = Pattern.compile("\"imageVersion\"\\s*:\\s*(\\d+)").matcher(car.group());
		int imageVersion = version.find() ? Integer.parseInt(version.group(1)) : 0;
		png(exchange, Color.getHSBColor(((id * 0.17f) + (imageVersion * 0.41f)) % 1f, 0.55f, 0.9f));
	}

	/** Promotion i is line i of promotions.txt, one link a line. */
	private void promoLink(HttpExchange exchange, int i) throws IOException {
		List<String> links = promotions();
		if (i < 0 || i >= links.size()) notFound(exchange);
		else json(exchange, "{\"link\":\"" + links.get(i) + "\"}");
	}

	private void promoImage(HttpExchange exchange, int i) throws IOException {
		if (i < 0 || i >= promotions().size()) notFound(exchange);
		else png(exchange, Color.getHSBColor((0.08f + i * 0.29f) % 1f, 0.5f, 0.95f));
	}

	private List<String> promotions() throws IOException {
		return Files.readAllLines(data.resolve("promotions.txt")).stream().filter(l -> !l.isBlank()).toList();
	}

	private void png(HttpExchange exchange, Color color) throws IOException {
		BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		send(exchange, "image/png", out.toByteArray());
	}

	private String read(String file) throws IOException {
		return Files.readString(data.resolve(file));
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
				kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	private static void json(HttpExchange exchange, String body) throws IOException {
		send(exchange, "application/json", body);
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}
}
