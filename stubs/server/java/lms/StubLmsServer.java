/*
 * A stand-in for the LMS server, for tests and local runs. It answers the REST calls the app makes
 * (user, learning, eligibility, approvals, devices and content) under any base path, from a data
 * file that is loaded once and kept in memory. Tests start it in-process; main runs it alone.
 */
package lms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubLmsServer {

	private static final String DEFAULT_DATA_FILE = "stubs/server/data/lms.json";
	private static final long HOUR = 60L * 60 * 1000;
	private static final long DAY = 24 * HOUR;

	// The base path is whatever comes before the endpoint name, e.g. "/acme" in "/acme/user".
	private static final Pattern ROUTE = Pattern.compile("(.*)/(user|learning|approvals|devices)");
	private static final Pattern ITEM_ROUTE = Pattern.compile("(.*)/(eligibility|content)/([^/]+)");

	private final HttpServer server;
	private final File dataDir;

	private final List<JSONObject> users;
	private final Map<String, JSONObject> courses = new HashMap<String, JSONObject>();
	private final List<JSONObject> registrations;
	private final Map<Long, JSONObject> approvals = new LinkedHashMap<Long, JSONObject>();

	private final Map<Long, JSONObject> results = new LinkedHashMap<Long, JSONObject>();
	private final List<JSONObject> devices = new ArrayList<JSONObject>();
	private final Map<Long, Boolean> decisions = new LinkedHashMap<Long, Boolean>();

	private StubLmsServer(int port, File dataFile) throws IOException {
		dataDir = dataFile.getAbsoluteFile().getParentFile();
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
			users = objects(data.getJSONArray("users"));
			for (JSONObject course : objects(data.getJSONArray("courses"))) {
				courses.put(course.getString("id"), course);
			}
			registrations = objects(data.getJSONArray("registrations"));
			// A request with "approved" in the data was decided before the server started.
			for (JSONObject approval : objects(data.getJSONArray("approvals"))) {
				approvals.put(approval.getLong("regID"), approval);
				if (approval.has("approved")) {
					decisions.put(approval.getLong("regID"), approval.getBoolean("approved"));
				}
			}
		} catch (JSONException e) {
			throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
		}

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StubLmsServer start(int port, File dataFile) throws IOException {
		return new StubLmsServer(port, dataFile);
	}

	public static StubLmsServer start(int port) throws IOException {
		return start(port, new File(DEFAULT_DATA_FILE));
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Map<Long, JSONObject> results() {
		return new LinkedHashMap<Long, JSONObject>(results);
	}

	public synchronized List<JSONObject> devices() {
		return new ArrayList<JSONObject>(devices);
	}

	public synchronized Map<Long, Boolean> decisions() {
		return new LinkedHashMap<Long, Boolean>(decisions);
	}

	public synchronized String notes(long regId) {
		return approvals.get(regId).optString("notes");
	}

	public synchronized void decide(long regId, boolean approved) {
		decisions.put(regId, approved);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		StubLmsServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
		System.out.println(server.url());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String method = exchange.getRequestMethod();
			String prefix;
			String name;
			String item = null;

			Matcher itemRoute = ITEM_ROUTE.matcher(path);
			Matcher route = ROUTE.matcher(path);
			if (itemRoute.matches()) {
				prefix = itemRoute.group(1);
				name = itemRoute.group(2);
				item = itemRoute.group(3);
			} else if (route.matches()) {
				prefix = route.group(1);
				name = route.group(2);
			} else {
				send(exchange, 404, null, null);
				return;
			}

			// Content links are fetched without credentials.
			if (name.equals("content") && method.equals("GET")) {
				sendContent(exchange, item);
				return;
			}

			JSONObject user = authenticate(exchange);
			if (user == null) {
				send(exchange, 401, null, null);
				return;
			}

			switch (method + " " + name) {
			case "GET user":
				sendJson(exchange, userJson(user));
				break;
			case "GET learning":
				sendJson(exchange, learning(exchange, prefix, user));
				break;
			case "POST learning":
				postResult(exchange);
				break;
			case "GET eligibility":
				if (courses.containsKey(item)) {
					sendJson(exchange, new JSONObject().put("eligResultCode", courses.get(item).getString("eligibility")));
				} else {
					send(exchange, 404, null, null);
				}
				break;
			case "GET approvals":
				JSONArray answer = new JSONArray();
				for (JSONObject approval : pending(user)) {
					answer.put(approvalJson(approval));
				}
				sendJson(exchange, answer);
				break;
			case "POST approvals":
				sendJson(exchange, takeDecisions(exchange, user));
				break;
			case "POST devices":
				devices.add(new JSONObject(body(exchange)));
				send(exchange, 200, null, null);
				break;
			default:
				send(exchange, 404, null, null);
			}
		} catch (JSONException e) {
			send(exchange, 400, null, null);
		} finally {
			exchange.close();
		}
	}

	// A token login sends an empty user name and the token as the password.
	private JSONObject authenticate(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String username = credentials.substring(0, colon);
		String password = credentials.substring(colon + 1);
		for (JSONObject user : users) {
			if (username.isEmpty() ? password.equals(user.optString("token"))
					: username.equals(user.optString("username")) && password.equals(user.optString("password"))) {
				return user;
			}
		}
		return null;
	}

	private JSONObject userJson(JSONObject user) throws JSONException {
		JSONObject json = new JSONObject(user, new String[] {"id", "username", "firstName", "lastName", "middleInitial",
				"emailAddress", "city", "state", "country", "userLang", "lmsInfo"});
		json.put("userPrivileges", new JSONObject()
				.put("isApprover", user.optBoolean("isApprover"))
				.put("numApprovals", pending(user).size()));
		return json;
	}

	// Either the one registration named by courseID, of any type, or the user's registrations of the asked types.
	private JSONArray learning(HttpExchange exchange, String prefix, JSONObject user) throws JSONException {
		Map<String, List<String>> query = query(exchange);
		List<String> types = query.getOrDefault("type", new ArrayList<String>());
		List<String> courseId = query.get("courseID");

		JSONArray answer = new JSONArray();
		for (JSONObject registration : registrations) {
			if (!registration.getString("user").equals(user.getString("id"))) {
				continue;
			}
			JSONObject course = courses.get(registration.getString("course"));
			boolean wanted = courseId != null ? courseId.contains(registration.getString("id"))
					: types.contains(course.getString("type"));
			if (wanted) {
				answer.put(registrationJson(exchange, prefix, registration, course));
			}
		}
		return answer;
	}

	private JSONObject registrationJson(HttpExchange exchange, String prefix, JSONObject registration, JSONObject course)
			throws JSONException {
		JSONObject json = new JSONObject(course, new String[] {"id", "name", "description", "type", "subtype", "tracking",
				"docFilename"});
		json.put("notifyOnDownload", course.optBoolean("notifyOnDownload"));
		json.put("checkEligibility", course.optBoolean("checkEligibility"));
		json.put("dateAssigned", format(daysFromNow(-course.getInt("assignedDaysAgo"))));
		String content = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix + "/content/" + course.getString("id");
		json.put("contentLinks", new JSONObject().put("content", content));
		return new JSONObject().put("id", registration.getLong("id")).put("course", json);
	}

	private void postResult(HttpExchange exchange) throws IOException, JSONException {
		JSONObject result = new JSONObject(body(exchange));
		if (!result.has("id")) {
			send(exchange, 400, null, null);
			return;
		}
		long id = result.getLong("id");
		results.put(id, result);
		for (JSONObject registration : registrations) {
			if (registration.getLong("id") == id && result.has("status")) {
				registration.put("status", result.getString("status"));
			}
		}
		send(exchange, 200, null, null);
	}

	private List<JSONObject> pending(JSONObject user) throws JSONException {
		List<JSONObject> pending = new ArrayList<JSONObject>();
		for (JSONObject approval : approvals.values()) {
			if (approval.getString("approver").equals(user.getString("id")) && !decisions.containsKey(approval.getLong("regID"))) {
				pending.add(approval);
			}
		}
		return pending;
	}

	// Every request was made a day ago and is due in a day; the course runs for 8 hours from its start.
	private JSONObject approvalJson(JSONObject approval) throws JSONException {
		JSONObject data = approval.getJSONObject("course");
		JSONObject course = new JSONObject(data, new String[] {"id", "name", "timeZoneCode", "timeZone", "cost", "cancelCost",
				"lateCancelCost", "noShowCost", "currencyCode", "currency"});
		if (data.has("startsInDays")) {
			Date start = daysFromNow(data.getInt("startsInDays"));
			course.put("startDate", format(start));
			course.put("endDate", format(new Date(start.getTime() + 8 * HOUR)));
		}
		JSONObject registration = new JSONObject()
				.put("id", approval.getLong("regID"))
				.put("date", format(daysFromNow(-1)))
				.put("desiredStatus", approval.getString("desiredStatus"))
				.put("responseDeadline", format(daysFromNow(1)));
		return new JSONObject()
				.put("registration", registration)
				.put("course", course)
				.put("student", approval.getJSONObject("student"));
	}

	// Answers the decisions not taken: an unknown request, or one already approved or denied.
	private JSONArray takeDecisions(HttpExchange exchange, JSONObject user) throws IOException, JSONException {
		JSONArray responses = new JSONArray(body(exchange));
		JSONArray errors = new JSONArray();
		for (int i = 0; i < responses.length(); i++) {
			JSONObject response = responses.getJSONObject(i);
			long regId = response.getLong("regID");
			JSONObject approval = approvals.get(regId);
			String error = null;
			if (approval == null || !approval.getString("approver").equals(user.getString("id"))) {
				error = "unavailable";
			} else if (decisions.containsKey(regId)) {
				error = decisions.get(regId) ? "approved" : "denied";
			} else {
				decisions.put(regId, response.getBoolean("approved"));
				approval.put("notes", response.optString("notes"));
			}
			if (error != null) {
				errors.put(new JSONObject().put("regID", String.valueOf(regId)).put("error", error));
			}
		}
		return errors;
	}

	// A course folder goes out as a zip made on the fly, a document file as it is.
	private void sendContent(HttpExchange exchange, String courseId) throws IOException, JSONException {
		JSONObject course = courses.get(courseId);
		File source = null;
		if (course != null && course.has("content")) {
			source = new File(dataDir, "content/" + course.getString("content"));
		} else if (course != null && course.has("file")) {
			source = new File(dataDir, course.getString("file"));
		}

		if (source == null || !source.exists()) {
			send(exchange, 404, null, null);
		} else if (source.isDirectory()) {
			send(exchange, 200, zip(source.toPath()), "application/zip");
		} else {
			String type = URLConnection.guessContentTypeFromName(source.getName());
			if (type == null) {
				type = "application/octet-stream";
			}
			byte[] body = Files.readAllBytes(source.toPath());
			if (course.optBoolean("chunked")) {
				// Streamed in chunks, without a Content-Length.
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body);
			} else {
				send(exchange, 200, body, type);
			}
		}
	}

	private static byte[] zip(Path folder) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, Object json) throws IOException {
		send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	// A null or empty body is sent as Content-Length 0.
	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		if (body == null || body.length == 0) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	// Query values are URL-decoded, so "Mobile+Course" is "Mobile Course". A name may repeat.
	private static Map<String, List<String>> query(HttpExchange exchange) {
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return query;
		}
		for (String pair : raw.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			query.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
		}
		return query;
	}

	private static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static Date daysFromNow(int days) {
		return new Date(System.currentTimeMillis() + days * DAY);
	}

	private static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
