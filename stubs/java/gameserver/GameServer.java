// Stand-in for the game's servers (nickname register, Facebook LC login and register, IAP receipt, device id, images,
// push register): JDK HTTP servers on 127.0.0.1 that answer from what they are sent and keep every request (received).
// start() (one server a process) listens over TLS on a free port and points the engine's config settings at it:
// the system properties game.GetNickNameRegisterUrl, game.GetNickNameRefererUrl, game.GetFacebookLoginUrl,
// game.GetFacebookRegisterUrl, game.GetFacebookRegisterCountUrl, game.GetIAPPostUrl (set again on every start()).
// It also listens over plain HTTP on a free port (http) and on port 80 for the push host the code names
// (push.service.example, which the test JVM's jdk.net.hosts.file maps to 127.0.0.1; port 80 needs root or
// CAP_NET_BIND_SERVICE). TLS uses the keystore of javax.net.ssl.keyStore/keyStorePassword (made at build time for
// 127.0.0.1 and localhost only). While hold is set, requests wait on it before they are answered (a busy server).
//   POST /nickname?..&lc=  f_strNickname (Big5), f_nAvatraNo -> no lc: "Please log in" (no STATE); empty nickname:
//        STATE 1 + MESSAGE; a taken nickname: STATE 2 + MESSAGE + NICKNAME (a free one); else STATE 0 + NICKNAME (Big5)
//   POST /fblogin?app=&uid=&token= -> "-99" without uid or token; the lc of a registered uid; else "0" + session cookie
//   POST /fbregister with that cookie -> <LC>lc</LC>; no session or a uid that is not numeric -> <MESSAGE>
//   POST /iap f_strSignedData, f_strSignature, f_strStartID, f_strUserID -> "1" when all are given, else "0"
//   POST /deviceid {"MAC": ..} -> {"DD": n}, a new n each time (not JSON: 400); GET /img/<name> -> the name's bytes
//        (a name starting "cut": the connection drops after them)
//   POST /AndroidService/AndroidService.asmx/<method> -> "OK"; any other path -> 404
package gameserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	public static class Request {
		public final String method, path, body;
		public final Map<String, String> query;
		public final Headers headers;

		Request(HttpExchange ex, String body) {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			query = form(ex.getRequestURI().getRawQuery(), "UTF-8");
			headers = ex.getRequestHeaders();
			this.body = body;
		}
	}

	private static GameServer instance;
	public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
	public volatile CountDownLatch hold;
	public String https, http;
	private final Map<String, String> nicknames = new HashMap<>(), fbUsers = new HashMap<>();
	private int deviceIds;

	public static synchronized GameServer start() throws Exception {
		if (instance == null) {
			GameServer g = new GameServer();
			char[] pass = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keys, pass);
			// the first provider's TLS: under Robolectric that is Conscrypt, beside which SunJSSE's engine fails to start
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls));
			g.https = "https://127.0.0.1:" + g.listen(secure);
			g.http = "http://127.0.0.1:" + g.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
			System.out.println("[gameserver] " + g.https + " and " + g.http);
			try {
				g.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
			} catch (IOException e) {
				System.out.println("[gameserver] no push host: port 80 refused (" + e + ")");
			}
			instance = g;
		}
		String s = instance.https;
		System.setProperty("game.GetNickNameRegisterUrl", s + "/nickname?game=1");
		System.setProperty("game.GetNickNameRefererUrl", s + "/nickname/referer");
		System.setProperty("game.GetFacebookLoginUrl", s + "/fblogin?app=%s&uid=%s&token=%s");
		System.setProperty("game.GetFacebookRegisterUrl", s + "/fbregister");
		System.setProperty("game.GetFacebookRegisterCountUrl", s + "/fbregister/count");
		System.setProperty("game.GetIAPPostUrl", s + "/iap");
		return instance;
	}

	private int listen(HttpServer server) {
		server.createContext("/", ex -> {
			try {
				byte[] in = ex.getRequestBody().readAllBytes();
				Request r = new Request(ex, new String(in, StandardCharsets.ISO_8859_1));
				received.add(r);
				System.out.println("[gameserver] " + r.method + " " + ex.getRequestURI() + " " + r.body);
				CountDownLatch wait = hold;
				if (wait != null) wait.await();
				answer(ex, r);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	private synchronized void answer(HttpExchange ex, Request r) throws Exception {
		Map<String, String> form = form(r.body, "Big5");
		String lc = r.query.getOrDefault("lc", ""), uid = r.query.getOrDefault("uid", ""), reply;
		if (r.path.equals("/nickname")) {
			String name = form.getOrDefault("f_strNickname", "");
			if (lc.isEmpty()) reply = "Please log in";
			else if (name.isEmpty()) reply = "<STATE>1</STATE><MESSAGE><![CDATA[<b>Nickname</b> is empty]]></MESSAGE>";
			else if (nicknames.containsKey(name) && !nicknames.get(name).equals(lc)) {
				int n = 2;
				while (nicknames.containsKey(name + n)) n++;
				reply = "<STATE>2</STATE><MESSAGE><![CDATA[<b>" + name + "</b> is taken]]></MESSAGE><NICKNAME><![CDATA[" + name + n + "]]></NICKNAME>";
			} else {
				nicknames.put(name, lc);
				reply = "<STATE>0</STATE><NICKNAME><![CDATA[" + name + "]]></NICKNAME>";
			}
		} else if (r.path.equals("/fblogin")) {
			if (uid.isEmpty() || r.query.getOrDefault("token", "").isEmpty()) reply = "-99";
			else if (fbUsers.containsKey(uid)) reply = fbUsers.get(uid);
			else {
				ex.getResponseHeaders().add("Set-Cookie", "fbsession=" + uid + "; Path=/");
				reply = "0";
			}
		} else if (r.path.equals("/fbregister")) {
			String cookie = r.headers.getFirst("Cookie"), session = "";
			if (cookie != null && cookie.startsWith("fbsession=")) session = cookie.substring(10).split(";")[0];
			if (!session.matches("[0-9]+"))
				reply = "<R><MESSAGE><![CDATA[<b>" + session + "</b> is no Facebook account]]></MESSAGE></R>";
			else {
				fbUsers.put(session, "lc-" + session);
				reply = "<R><LC>lc-" + session + "</LC></R>";
			}
		} else if (r.path.equals("/iap")) {
			boolean all = true;
			for (String key : new String[] {"f_strSignedData", "f_strSignature", "f_strStartID", "f_strUserID"})
				all &= !form.getOrDefault(key, "").isEmpty();
			reply = all ? "1" : "0";
		} else if (r.path.equals("/deviceid")) {
			try {
				new JSONObject(r.body);
				reply = "{\"DD\": " + ++deviceIds + "}";
			} catch (Exception e) {
				reply = null;
				ex.sendResponseHeaders(400, -1);
			}
		} else if (r.path.startsWith("/img/cut")) {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(r.path.getBytes("Big5"));
			ex.getResponseBody().flush();
			throw new IOException("connection dropped");
		} else if (r.path.startsWith("/img/")) reply = r.path.substring(5);
		else if (r.path.startsWith("/AndroidService/AndroidService.asmx/")) reply = "OK";
		else {
			reply = null;
			ex.sendResponseHeaders(404, -1);
		}
		if (reply == null) return;
		byte[] out = reply.getBytes("Big5");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
	}

	private static Map<String, String> form(String text, String charset) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty())
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				try {
					map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
				} catch (Exception e) {
					map.put(kv[0], kv[1]);
				}
			}
		return map;
	}
}
