/*
 * Stand-in for the tucao board's HTTP server (stubs/, see README and shared SERVER.md): the real
 * server can't be had, so this small replacement does its work in memory, written from the app's
 * callers: accounts, sessions, tucaos, replies, likes, notices, photos and the update answer.
 * It listens on 127.0.0.1 at the port it is given: java tucaoserver.TucaoServer PORT
 * (org.json must be on the class path; the android-all jar holds it).
 */
package tucaoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TucaoServer implements HttpHandler {
	public static final int NORMAL_LEVEL = 1;
	/** The newest version offered by /apis/software/update; a setting, by default the app's own. */
	public static final String VERSION_PROPERTY = "tucao.server.version";

	static class User {
		int id;
		String name, password, source, userid2, alias, email, phone, avatar;
		int level = NORMAL_LEVEL;
	}

	static class Post {
		int id, parentId, userId;
		String content, image = "", pubTime;
		Map<Integer, Integer> marks = new HashMap<Integer, Integer>();
	}

	static class Notice {
		int id, userId, status;
		String content, pubTime;
	}

	/** A request: its form fields, its uploaded file (if any) and the session user (or null). */
	static class Request {
		Map<String, String> fields = new HashMap<String, String>();
		byte[] file;
		User user;

		String get(String name) {
			String value = fields.get(name);
			return value == null ? "" : value;
		}

		int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
	}

	/** Paths that answer the given text with status 500, as a failing server does, or drop the connection for ""; tests set it. */
	public final Map<String, String> failing = new java.util.concurrent.ConcurrentHashMap<String, String>();
	private final HttpServer server;
	private final List<User> users = new ArrayList<User>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private final List<Notice> notices = new ArrayList<Notice>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int nextId = 1;

	public TucaoServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		TucaoServer server = new TucaoServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("tucao server stand-in on http://127.0.0.1:" + server.getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("".equals(failing.get(path))) {
			exchange.close();
			return;
		}
		byte[] answer;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			synchronized (this) {
				if (failing.containsKey(path)) {
					status = 500;
					answer = failing.get(path).getBytes(StandardCharsets.UTF_8);
				} else if ("GET".equals(exchange.getRequestMethod())) {
					answer = files.get(path);
					type = "application/octet-stream";
					if (answer == null) {
						status = 404;
						answer = "not found".getBytes(StandardCharsets.UTF_8);
					}
				} else {
					Request request = parse(exchange);
					String text = answer(path, request, exchange);
					answer = text.getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			status = 500;
			answer = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private String answer(String path, Request req, HttpExchange exchange) throws JSONException {
		switch (path) {
		case "/apis/user/register":
			return register(req);
		case "/apis/user/login":
			return login(req, exchange);
		case "/apis/user/logout":
			return ok();
		case "/apis/software/update":
			return new JSONObject().put("version", System.getProperty(VERSION_PROPERTY, "1.9.0"))
					.put("software", "/static/software/tucao.apk").toString();
		}
		if (path.equals("/apis/tucao/view")) {
			return viewTucaos(req, 0);
		} else if (path.equals("/apis/tucao/view_hot")) {
			return viewTucaos(req, 10);
		} else if (path.equals("/apis/tucao/view_comment")) {
			Post tucao = posts.get(req.getInt("tucaoid", -1));
			if (tucao == null || tucao.parentId != 0) {
				return "error";
			}
			return page(replies(tucao.id), req, new Json<Post>() {
				JSONObject of(Post p, User viewer) throws JSONException {
					return postJson(p, viewer);
				}
			});
		}
		if (req.user == null) {
			return error("login first");
		}
		switch (path) {
		case "/apis/user/view":
			return userJson(req.user).toString();
		case "/apis/user/change":
			return change(req);
		case "/apis/user/avatar":
			if (req.file == null) {
				return error("no photo");
			}
			req.user.avatar = store("/static/images/avatars/", req);
			return ok();
		case "/apis/tucao/publish":
			return publish(req, 0);
		case "/apis/tucao/reply":
			return publish(req, req.getInt("tucaoid", -1));
		case "/apis/tucao/like":
			return like(req);
		case "/apis/tucao/delete":
			return delete(req);
		case "/apis/tucao/user_comment":
			return userComments(req);
		case "/apis/notification/view":
			return viewNotices(req);
		case "/apis/notification/read":
			for (Notice notice : notices) {
				if (notice.id == req.getInt("messageid", -1) && notice.userId == req.user.id) {
					notice.status = 1;
					return ok();
				}
			}
			return error("no such notice");
		default:
			return error("unknown api " + path);
		}
	}

	// ---- users ----

	private User findUser(String name) {
		for (User user : users) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	private User newUser(String name) {
		User user = new User();
		user.id = nextId++;
		user.name = name;
		users.add(user);
		return user;
	}

	private String register(Request req) throws JSONException {
		String name = req.get("name"), password = req.get("password");
		if (name.isEmpty() || password.isEmpty()) {
			return error("name and password required");
		}
		if (findUser(name) != null) {
			return error("user " + name + " exists");
		}
		User user = newUser(name);
		user.password = password;
		user.source = req.get("source");
		return ok();
	}

	private String login(Request req, HttpExchange exchange) throws JSONException {
		String source = req.get("source");
		User user = null;
		if (source.equals("qq") || source.equals("weibo")) {
			String userid2 = req.get("userid2");
			if (userid2.isEmpty()) {
				return error("no " + source + " id");
			}
			for (User u : users) {
				if (source.equals(u.source) && userid2.equals(u.userid2)) {
					user = u;
				}
			}
			if (user == null) {
				user = newUser(findUser(userid2) == null ? userid2 : source + "_" + userid2);
				user.source = source;
				user.userid2 = userid2;
			}
		} else {
			User u = findUser(req.get("name"));
			if (u != null && u.password != null && u.password.equals(req.get("password"))) {
				user = u;
			}
		}
		if (user == null) {
			return error("wrong name or password");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user.id);
		exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
		return new JSONObject().put("result", "success").put("level", user.level).toString();
	}

	private String change(Request req) throws JSONException {
		User user = req.user;
		if (!req.get("alias").isEmpty()) user.alias = req.get("alias");
		if (!req.get("email").isEmpty()) user.email = req.get("email");
		if (!req.get("phone").isEmpty()) user.phone = req.get("phone");
		if (!req.get("password").isEmpty()) user.password = req.get("password");
		return ok();
	}

	// ---- tucaos and replies ----

	private String publish(Request req, int parentId) throws JSONException {
		Post parent = posts.get(parentId);
		if (parentId != 0 && (parent == null || parent.parentId != 0)) {
			return error("no such tucao");
		}
		if (req.get("content").trim().isEmpty()) {
			return error("content required");
		}
		Post post = new Post();
		post.id = nextId++;
		post.parentId = parentId;
		post.userId = req.user.id;
		post.content = req.get("content");
		post.pubTime = now();
		if (req.file != null) {
			post.image = store("/static/images/replies/", req);
		}
		posts.put(post.id, post);
		if (parent != null && parent.userId != req.user.id) {
			Notice notice = new Notice();
			notice.id = nextId++;
			notice.userId = parent.userId;
			notice.content = displayName(req.user) + " 回复了你的吐槽：" + post.content;
			notice.pubTime = post.pubTime;
			notices.add(notice);
		}
		return new JSONObject().put("result", "success").put("tucaoid", post.id).toString();
	}

	private String like(Request req) throws JSONException {
		Post post = posts.get(req.getInt("tucaoid", -1));
		if (post == null) {
			return error("no such reply");
		}
		int like = req.getInt("like", 99);
		Integer mark = post.marks.get(req.user.id);
		if (like == 1 || like == -1) {
			if (mark != null) {
				return error("already marked");
			}
			post.marks.put(req.user.id, like);
		} else if (like == 0) {
			if (mark == null) {
				return error("nothing to take back");
			}
			post.marks.remove(req.user.id);
		} else {
			return error("like must be 1, -1 or 0");
		}
		return ok();
	}

	private String delete(Request req) throws JSONException {
		Post post = posts.get(req.getInt("tucaoid", -1));
		if (post == null) {
			return error("no such tucao");
		}
		if (post.userId != req.user.id) {
			return error("not yours");
		}
		posts.remove(post.id);
		for (Post reply : replies(post.id)) {
			posts.remove(reply.id);
		}
		return ok();
	}

	private List<Post> replies(int tucaoId) {
		List<Post> list = new ArrayList<Post>();
		for (Post post : posts.values()) {
			if (post.parentId == tucaoId) {
				list.add(post);
			}
		}
		return list;
	}

	private String viewTucaos(Request req, int minReplies) throws JSONException {
		List<Post> list = new ArrayList<Post>();
		for (Post post : posts.values()) {
			if (post.parentId == 0 && replies(post.id).size() >= minReplies) {
				list.add(0, post);
			}
		}
		final int commentNum = req.getInt("comment_num", 0);
		return page(list, req, new Json<Post>() {
			JSONObject of(Post p, User viewer) throws JSONException {
				return tucaoJson(p, viewer, commentNum);
			}
		});
	}

	private String userComments(Request req) throws JSONException {
		List<Post> list = new ArrayList<Post>();
		for (Post post : posts.values()) {
			if (post.parentId != 0 && post.userId == req.user.id) {
				list.add(0, post);
			}
		}
		return page(list, req, new Json<Post>() {
			JSONObject of(Post p, User viewer) throws JSONException {
				return postJson(p, viewer).put("tucao", tucaoJson(posts.get(p.parentId), viewer, 0));
			}
		});
	}

	private String viewNotices(Request req) throws JSONException {
		List<Notice> list = new ArrayList<Notice>();
		for (Notice notice : notices) {
			if (notice.userId == req.user.id) {
				list.add(0, notice);
			}
		}
		return page(list, req, new Json<Notice>() {
			JSONObject of(Notice n, User viewer) throws JSONException {
				return new JSONObject().put("messageid", n.id).put("content", n.content)
						.put("status", n.status).put("pub_time", n.pubTime);
			}
		});
	}

	// ---- JSON ----

	abstract static class Json<T> {
		abstract JSONObject of(T item, User viewer) throws JSONException;
	}

	/** One page of items: {"result":[...],"page_count":N}; page_num counts from 1. */
	private <T> String page(List<T> items, Request req, Json<T> json) throws JSONException {
		int size = Math.max(req.getInt("page_size", 10), 1);
		int from = (Math.max(req.getInt("page_num", 1), 1) - 1) * size;
		JSONArray result = new JSONArray();
		for (int i = from; i < items.size() && i < from + size; i++) {
			result.put(json.of(items.get(i), req.user));
		}
		return new JSONObject().put("result", result)
				.put("page_count", (items.size() + size - 1) / size).toString();
	}

	private JSONObject tucaoJson(Post tucao, User viewer, int commentNum) throws JSONException {
		List<Post> replies = replies(tucao.id);
		JSONArray comments = new JSONArray();
		for (int i = 0; i < replies.size() && i < commentNum; i++) {
			comments.put(postJson(replies.get(i), viewer));
		}
		return postJson(tucao, viewer).put("commentnum", replies.size()).put("comments", comments);
	}

	private JSONObject postJson(Post post, User viewer) throws JSONException {
		int like = 0, unlike = 0;
		for (int mark : post.marks.values()) {
			if (mark == 1) like++;
			else unlike++;
		}
		Integer mine = viewer == null ? null : post.marks.get(viewer.id);
		User author = null;
		for (User user : users) {
			if (user.id == post.userId) author = user;
		}
		return new JSONObject().put("tucaoid", post.id).put("user", userJson(author))
				.put("content", post.content).put("image", post.image).put("pub_time", post.pubTime)
				.put("like", like).put("unlike", unlike).put("user_like", mine == null ? 0 : mine);
	}

	private JSONObject userJson(User user) throws JSONException {
		return new JSONObject().put("userid", user.id).put("name", user.name)
				.put("alias", orNull(user.alias)).put("email", orNull(user.email))
				.put("phone", orNull(user.phone)).put("avatar", orNull(user.avatar))
				.put("level", user.level);
	}

	private static Object orNull(String value) {
		return value == null ? JSONObject.NULL : value;
	}

	private static String displayName(User user) {
		return user.alias != null ? user.alias : user.name;
	}

	private static String ok() throws JSONException {
		return new JSONObject().put("result", "success").toString();
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("result", "error").put("message", message).toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---- files ----

	/** Keeps the uploaded file under a path whose first 23 characters are the folder. */
	private String store(String folder, Request req) {
		String path = folder + UUID.randomUUID().toString().replace("-", "") + ".jpg";
		files.put(path, req.file);
		return path;
	}

	// ---- requests ----

	private Request parse(HttpExchange exchange) throws IOException {
		Request req = new Request();
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					req.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith("sessionid=")) {
					Integer id = sessions.get(cookie.substring(10));
					for (User user : users) {
						if (id != null && user.id == id) req.user = user;
					}
				}
			}
		}
		return req;
	}

	private static void parseMultipart(byte[] body, String boundary, Request req) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4, dataEnd = next - 2;
			String name = between(headers, "name=\"", "\"");
			if (headers.contains("filename=\"")) {
				req.file = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, req.file, 0, req.file.length);
			} else {
				req.fields.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String between(String text, String open, String close) {
		int from = text.indexOf(open) + open.length();
		return text.substring(from, text.indexOf(close, from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
