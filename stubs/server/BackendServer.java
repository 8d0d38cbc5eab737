// Stand-in for the app's PHP backend (LauncherApplicationBase.CFG_REAL_SERVER, ROOT_URL) and for the GEO2 Wi-Fi positioning
// server ("geo2/position"): the JDK's HTTP server on 127.0.0.1 (a free port). It routes on the path's last segment (the file
// name), answers from stubs/server/backend-data.json ("{server}" there becomes url()) and the request, and keeps every request's
// parameters (query, form, multipart text fields; a file part as its byte size) for received().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Answers the app's backend and positioning requests from a loopback JDK HTTP server, using the
 * JSON data file and in-memory state. Connections reach a front socket, where relay
 * percent-escapes request-line characters the JDK server refuses and pipes the bytes on to the
 * inner server. handle gathers query, form and multipart parameters, records the path and
 * parameters, and lets answer choose the reply by the path's last segment: JSON with code "0" or
 * "1", an HTML page, generated PNG or zip bytes, or 404. The random six-digit number that
 * reqAuth.php issues is what getInfo.php checks. stop drains the pool before stopping the inner
 * server.
 */
public class BackendServer implements HttpHandler {

	/** The app's LauncherApplicationBase.AES_KEY (shipped ""): login.php's id and pw, nfc_auth_kt.php's UFINKey. */
	public static String aesKey = "";

	private static final String DATA = "stubs/server/backend-data.json";
	private static final Charset UTF8 = Charset.forName("UTF-8"), RAW = Charset.forName("ISO-8859-1");

	private HttpServer mHttp;
	private ServerSocket mFront;
	private JSONObject mData;
	private final ExecutorService mPool = Executors.newCachedThreadPool();
	private final Map<String, List<Map<String, String>>> mReceived = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, String> mAuthNumbers = new HashMap<String, String>();
	private final Map<String, Map<String, String>> mDevices = new HashMap<String, Map<String, String>>();
	private final List<String> mPaths = Collections.synchronizedList(new ArrayList<String>());

	public static BackendServer start() {
		final BackendServer s = new BackendServer();
		try {
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			s.mHttp = HttpServer.create(new InetSocketAddress(lo, 0), 0);
			s.mHttp.createContext("/", s);
			s.mHttp.setExecutor(s.mPool);
			s.mHttp.start();
			s.mFront = new ServerSocket(0, 50, lo);
			s.mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), UTF8).replace("{server}", s.url()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		s.mPool.execute(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket client = s.mFront.accept();
						try {
							s.mPool.execute(new Runnable() {
								public void run() {
									s.relay(client);
								}
							});
						} catch (RejectedExecutionException e) {
							client.close(); // stop() has begun
						}
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + mFront.getLocalPort() + "/";
	}

	/** Every request's parameters to that endpoint file name, in order. */
	public List<Map<String, String>> received(String endpoint) {
		synchronized (mReceived) {
			List<Map<String, String>> list = mReceived.get(endpoint);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	/** Every request's path, in order. */
	public List<String> paths() {
		synchronized (mPaths) {
			return new ArrayList<String>(mPaths);
		}
	}

	/** The authentication number reqAuth.php last issued to the id (as a text message would bring it), or null. */
	public synchronized String lastAuthNumber(String id) {
		return mAuthNumbers.get(id);
	}

	/** The registration setConfigInfo.php accepted for the serial number, or null. */
	public synchronized Map<String, String> device(String serialNo) {
		return mDevices.get(serialNo);
	}

	public void stop() {
		try {
			mFront.close();
		} catch (IOException e) {
			// already closed
		}
		// Relayed requests are answered first: the JDK server's stop(0) can leave a connection it is accepting open and unread.
		mPool.shutdown();
		try {
			mPool.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mHttp.stop(0);
		mPool.shutdownNow();
	}

	// The JDK server refuses a request line with characters such as '{' (SettingsActivity sends "{create_user}" as is), which a
	// PHP server takes: the front socket escapes them and relays the connection (one request: answers say Connection: close).
	// The client is closed on every path: the app's connections have no timeout.
	private void relay(Socket accepted) {
		try (Socket client = accepted; Socket inner = new Socket(mHttp.getAddress().getAddress(), mHttp.getAddress().getPort())) {
			final InputStream in = client.getInputStream();
			final OutputStream out = inner.getOutputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0 && c != '\n')
				line.append("{}|\\^`\"<>".indexOf(c) >= 0 ? String.format("%%%02X", c) : String.valueOf((char) c));
			out.write((line + "\n").getBytes(RAW));
			mPool.execute(new Runnable() {
				public void run() {
					copy(in, out);
				}
			});
			copy(inner.getInputStream(), client.getOutputStream());
		} catch (IOException | RejectedExecutionException e) {
			// the connection ended, or stop() has begun
		}
	}

	private static void copy(InputStream in, OutputStream out) {
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the other side closed
		}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		mPaths.add(path);
		Map<String, String> p = new LinkedHashMap<String, String>();
		form(x.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		copy(x.getRequestBody(), b);
		byte[] body = b.toByteArray();
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data"))
			multipart(new String(body, RAW), type.substring(type.indexOf("boundary=") + 9), p);
		else if (type.startsWith("application/x-www-form-urlencoded"))
			form(new String(body, RAW), p);

		Object answer;
		try {
			answer = answer(name, p, body);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		synchronized (mReceived) {
			if (!mReceived.containsKey(name))
				mReceived.put(name, new ArrayList<Map<String, String>>());
			mReceived.get(name).add(p);
		}

		x.getResponseHeaders().set("Connection", "close");
		if (answer == null) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		byte[] out;
		if (answer instanceof byte[]) {
			out = (byte[]) answer;
			x.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
		} else {
			out = answer.toString().getBytes(UTF8);
			x.getResponseHeaders().set("Content-Type", (answer instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
		}
		x.sendResponseHeaders(200, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	private synchronized Object answer(String name, Map<String, String> p, byte[] body) throws JSONException {
		switch (name) {
		case "getFieldInfo.php": {
			String text = value(p, "search_text");
			JSONArray d = new JSONArray();
			for (JSONObject site : list("sites", null))
				if (site.getString("field_name").contains(text))
					d.put(site);
			return ok(d);
		}
		case "setConfigInfo.php": {
			for (String key : new String[] { "uuid_cd", "serial_no", "equipment_type", "equipment_usage_type", "field_code",
					"equipment_location", "manager_name", "manager_phone" })
				if (value(p, key).isEmpty())
					return fail("필수 값이 없습니다: " + key);
			if (find("sites", "field_code", p.get("field_code")) == null)
				return fail("등록되지 않은 현장입니다.");
			if (!mData.getJSONArray("usage_types").toString().contains("\"" + p.get("equipment_usage_type") + "\""))
				return fail("알 수 없는 사용 구분입니다.");
			Map<String, String> old = mDevices.get(p.get("serial_no"));
			if (old != null && !old.get("uuid_cd").equals(p.get("uuid_cd")))
				return fail("다른 기기에 등록된 시리얼 번호입니다.");
			mDevices.put(p.get("serial_no"), p);
			return ok(null).put("message", "등록되었습니다.");
		}
		case "getLoginInfo.php": {
			JSONArray d = new JSONArray();
			for (JSONObject o : list("people", null))
				if (o.optString("site").equals(value(p, "workon_field_code")) && o.optString("number").equals(value(p, "workon_id")))
					d.put(new JSONObject().put("workon_seq", o.getString("workon_seq")).put("sawon_name", o.getString("USER_NAME")));
			JSONObject a = d.length() == 0 ? fail("등록되지 않은 번호입니다.") : ok(null);
			return a.put("is_unique", d.length() > 1 ? "1" : "0").put("data", d);
		}
		case "getNoticeList.php": {
			String site = value(p, "notice_type");
			int max = value(p, "max_row").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(p.get("max_row"));
			JSONArray d = new JSONArray();
			for (JSONObject o : list("notices", "date"))
				if ((site.isEmpty() || o.getString("site").equals(site)) && d.length() < max)
					d.put(new JSONObject().put("notice_type", o.getString("site")).put("notice_title", o.getString("title"))
							.put("title", o.getString("title")).put("date", o.getString("date")));
			return ok(d);
		}
		case "getMessageList.php": {
			JSONArray d = new JSONArray();
			for (JSONObject o : list("messages", "date"))
				if (o.getString("user_id").equals(b64(p.get("user_id"))))
					d.put(o);
			return ok(d);
		}
		case "getServiceList.php": {
			String userType = b64(p.get("user_type")), locale = b64(p.get("locale")).toUpperCase();
			JSONArray d = new JSONArray();
			for (JSONObject o : list("services", null)) {
				if (o.has("user_types") && !o.getString("user_types").contains(userType))
					continue;
				JSONObject s = upper(o, new JSONObject());
				if (!o.optString("SERVICE_NAME_" + locale).isEmpty())
					s.put("SERVICE_NAME", o.getString("SERVICE_NAME_" + locale));
				d.put(s);
			}
			return ok(d);
		}
		case "getShortcutList.php": {
			JSONArray d = new JSONArray();
			for (JSONObject o : list("shortcuts", null))
				if (o.getString("USER_TYPE").equals(b64(p.get("user_type"))))
					d.put(o);
			return ok(d);
		}
		case "login.php": {
			JSONObject user = user(aesDecrypt(p.get("id")), aesDecrypt(p.get("pw")));
			if (user == null)
				return fail("아이디 또는 비밀번호가 올바르지 않습니다.");
			JSONObject a = upper(user, ok(null));
			a.put("LAST_ACCESS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			return a.put("MEMBERS", members(user.getString("USER_ID")));
		}
		case "reqAuth.php": {
			JSONObject user = user(b64(p.get("id")), b64(p.get("pw")));
			if (user == null)
				return fail("아이디 또는 비밀번호가 올바르지 않습니다.");
			mAuthNumbers.put(user.getString("USER_ID"), String.format("%06d", new Random().nextInt(1000000)));
			return ok(null).put("message", "인증번호가 발송되었습니다.");
		}
		case "getInfo.php": {
			JSONObject user = user(b64(p.get("id")), b64(p.get("pw")));
			if (user == null)
				return fail("아이디 또는 비밀번호가 올바르지 않습니다.").put("data", new JSONArray());
			if (!b64(p.get("auth")).equals(mAuthNumbers.get(user.getString("USER_ID"))))
				return fail("인증번호가 일치하지 않습니다.").put("data", new JSONArray());
			return ok(members(user.getString("USER_ID")));
		}
		case "getMIDInfo.php": {
			JSONObject user = find("people", "MEMBER_ID", value(p, "uid"));
			if (user == null || !user.has("mid"))
				return fail("모바일 ID가 발급되지 않았습니다.");
			JSONObject mid = user.getJSONObject("mid"), a = ok(null);
			for (Iterator<String> i = mid.keys(); i.hasNext();) {
				String key = i.next();
				a.put(key, mid.get(key));
			}
			return a;
		}
		case "nfc_auth_kt.php": {
			JSONObject user = find("people", "PHONE_NO", value(p, "pno"));
			if (user == null)
				return fail("가입 정보가 없는 전화번호입니다.");
			return ok(null).put("response", "0000;" + p.get("pno") + ";" + user.optString("nfc_usim", "N") + ";KT")
					.put("UFINKey", aesEncrypt("UFIN-" + user.getString("MEMBER_ID")));
		}
		case "setWorkonCheck.php":
			if (value(p, "workon_id").isEmpty())
				return fail("필수 값이 없습니다: workon_id");
			return ok(null);
		case "savePushToken.php":
		case "menuLog.php":
		case "menuWebLog.php":
		case "tagLog.php":
		case "usimLog.php":
			return ok(null);
		case "getVersionInfo.php":
			return upper(mData.getJSONObject("version"), ok(null));
		case "position":
			return position(body, p);
		case "message.php": {
			StringBuilder s = new StringBuilder();
			for (JSONObject o : list("messages", "date"))
				if (o.getString("user_id").equals(b64(p.get("user_id"))))
					s.append("<li>").append(o.getString("title")).append(" (").append(o.getString("date")).append(")</li>");
			return page("수신함", "<ul>" + s + "</ul>");
		}
		case "board.php": {
			StringBuilder s = new StringBuilder();
			if ("notice".equals(p.get("type"))) {
				for (JSONObject o : list("notices", "date"))
					s.append("<li>").append(o.getString("title")).append(" (").append(o.getString("date")).append(")</li>");
			} else if ("faq".equals(p.get("type"))) {
				for (int i = 0; i < mData.getJSONArray("faq").length(); i++)
					s.append("<li>").append(mData.getJSONArray("faq").getString(i)).append("</li>");
			} else {
				for (Map.Entry<String, String> e : p.entrySet())
					s.append("<li>").append(e.getKey()).append(": ").append(e.getValue().replace("<", "&lt;")).append("</li>");
			}
			return page(String.valueOf(p.get("type")), "<ul>" + s + "</ul>");
		}
		case "mid_reg_m.php":
			return page("모바일 ID 발급", "<p>모바일 ID를 발급받으려면 아래 버튼을 누르세요.</p>"
					+ "<button onclick=\"prompt('', 'webcmd:go_mid')\">발급</button>");
		default:
			if (name.endsWith(".png"))
				return png(name);
			if (name.endsWith(".apk"))
				return apk(name);
			return null;
		}
	}

	// Body: one coordinate type byte, then PDI_SCANINFO packets (type 1, id 12, rssi 1, freq 2, encryption 1, ssid length 2,
	// ssid). The position is the centre of the known access points in the scan, weighted by signal (100 + dBm).
	private JSONObject position(byte[] body, Map<String, String> p) throws JSONException {
		double x = 0, y = 0, w = 0;
		StringBuilder scans = new StringBuilder();
		for (int i = 1; i + 19 <= body.length; i += 19 + (((body[i + 17] & 0xff) << 8) | (body[i + 18] & 0xff))) {
			String id = new String(body, i + 1, 12, RAW).toLowerCase();
			int rssi = body[i + 13];
			scans.append(scans.length() > 0 ? "," : "").append(id).append(':').append(rssi);
			for (JSONObject ap : list("access_points", null))
				if (ap.getString("bssid").replace(":", "").toLowerCase().equals(id)) {
					double weight = Math.max(1, 100 + rssi);
					x += weight * ap.getDouble("x");
					y += weight * ap.getDouble("y");
					w += weight;
				}
		}
		p.put("coord_type", body.length > 0 ? String.valueOf(body[0]) : "");
		p.put("scans", scans.toString());
		if (w == 0)
			return new JSONObject().put("code", "1");
		return new JSONObject().put("code", "0").put("x", x / w).put("y", y / w);
	}

	private static JSONObject ok(JSONArray data) throws JSONException {
		JSONObject a = new JSONObject().put("code", "0").put("message", "OK");
		return data == null ? a : a.put("data", data);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("code", "1").put("message", message);
	}

	/** The data array's objects, newest first by the sort key when one is given. */
	private List<JSONObject> list(String key, final String sortKey) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = mData.getJSONArray(key);
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		if (sortKey != null)
			Collections.sort(l, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return b.optString(sortKey).compareTo(a.optString(sortKey));
				}
			});
		return l;
	}

	private JSONObject find(String key, String field, String value) throws JSONException {
		for (JSONObject o : list(key, null))
			if (o.optString(field).equals(value))
				return o;
		return null;
	}

	private JSONObject user(String id, String pw) throws JSONException {
		JSONObject user = find("people", "USER_ID", id);
		return user != null && user.getString("pw").equals(pw) ? user : null;
	}

	/** The login's member records: the people of that USER_ID, their upper-case (answer) fields. */
	private JSONArray members(String id) throws JSONException {
		JSONArray d = new JSONArray();
		for (JSONObject o : list("people", null))
			if (o.getString("USER_ID").equals(id))
				d.put(upper(o, new JSONObject()));
		return d;
	}

	private static JSONObject upper(JSONObject from, JSONObject to) throws JSONException {
		for (Iterator<String> i = from.keys(); i.hasNext();) {
			String key = i.next();
			if (key.equals(key.toUpperCase()))
				to.put(key, from.get(key));
		}
		return to;
	}

	private static String value(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	/** Base64 (as helper.Base64Helper and util.Base64Coder send it; a query's '+' arrives as ' '). */
	private static String b64(String v) {
		return v == null ? "" : new String(Base64.getMimeDecoder().decode(v.replace(' ', '+')), UTF8);
	}

	// AES as util.SecurityUtil.encryptWithKey/decryptWithKey: key and IV = the first 16 bytes of SHA-256(aesKey), CBC, PKCS5, Base64.
	private static Cipher aes(int mode) throws GeneralSecurityException {
		byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(aesKey.getBytes(UTF8)), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return c;
	}

	private static String aesEncrypt(String text) {
		try {
			return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The decrypted text, or null for text that is not of that key. */
	private static String aesDecrypt(String text) {
		try {
			return new String(aes(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text.replace(' ', '+'))), UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	private static void form(String text, Map<String, String> p) {
		if (text == null || text.isEmpty())
			return;
		try {
			for (String pair : text.split("&")) {
				int e = pair.indexOf('=');
				p.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8"),
						e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// Parts of a multipart/form-data body (read as ISO-8859-1, one char a byte): text fields as parameters, a file part as
	// its name and byte size.
	private static void multipart(String body, String boundary, Map<String, String> p) {
		for (String part : body.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			int n = part.indexOf("name=\"");
			if (head < 0 || n < 0 || n > head)
				continue;
			String name = part.substring(n + 6, part.indexOf('"', n + 6));
			String content = part.substring(head + 4, part.length() - 2);
			boolean file = part.substring(0, head).contains("filename=");
			p.put(name, file ? String.valueOf(content.length()) : new String(content.getBytes(RAW), UTF8));
		}
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "<button onclick=\"JINTERFACE.closeWebView()\">닫기</button></body></html>";
	}

	/** A 16x16 PNG of the colour its name gives ("3366cc.png"), grey for another name. */
	private static byte[] png(String name) {
		String hex = name.substring(0, name.length() - 4);
		int rgb = hex.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(hex, 16) : 0x888888;
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++)
			img.setRGB(i % 16, i / 16, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", b);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	/** A small zip under the APK's name (an APK is a zip), for the download. */
	private static byte[] apk(String name) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ZipOutputStream z = new ZipOutputStream(b);
			z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			z.write(("<!-- stand-in package " + name + " -->").getBytes(UTF8));
			z.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}
}
