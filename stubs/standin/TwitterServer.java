// Stand-in for Twitter's API server, which can't be reached from here: a small HTTP server on this
// machine for the OAuth 1.0a sign-in (request token, authorization that redirects to the callback
// with a verifier at once, access token) and statuses/update.json, which keeps each user's
// statuses and refuses a duplicate with HTTP 403 as Twitter does. Signatures are not checked.
// Run: java -cp target/classes standin.TwitterServer [port] (default 8090, as in URL_TWITTER_API).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends every request through one synchronized handler: the request token step stores its callback
 * under a counter-numbered token, authorize reads that callback back for the redirect, and each
 * update is added to the set of texts kept under its access token.
 */
public class TwitterServer {
	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private final AtomicLong counter = new AtomicLong(1000);
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, Set<String>> statuses = new HashMap<String, Set<String>>();
	private HttpServer server;

	public static TwitterServer start(int port) throws IOException {
		final TwitterServer twitter = new TwitterServer();
		twitter.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		twitter.server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				twitter.handle(exchange);
			}
		});
		twitter.server.start();
		return twitter;
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether any user's statuses hold this text. */
	public synchronized boolean kept(String status) {
		for (Set<String> kept : statuses.values()) {
			if (kept.contains(status)) {
				return true;
			}
		}
		return false;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// twitter4j sends oauth_token in the Authorization header, oauth_callback, oauth_verifier and
		// status in the form body.
		Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
		oauth.putAll(formParams(exchange.getRequestBody()));
		long n = counter.incrementAndGet();
		if (path.endsWith("/oauth/request_token")) {
			callbacks.put("request-" + n, oauth.get("oauth_callback"));
			send(exchange, 200, "oauth_token=request-" + n + "&oauth_token_secret=secret-" + n + "&oauth_callback_confirmed=true");
		} else if (path.endsWith("/oauth/authorize")) {
			String token = exchange.getRequestURI().getQuery().replaceFirst(".*oauth_token=([^&]*).*", "$1");
			exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=verifier-" + n);
			send(exchange, 302, "");
		} else if (path.endsWith("/oauth/access_token")) {
			// Unlike Twitter, which checks the request token and verifier before issuing an access
			// token, this stub ignores both and gives fresh credentials to any call.
			send(exchange, 200, "oauth_token=" + n + "-access&oauth_token_secret=secret-" + n + "&user_id=" + n + "&screen_name=user" + n);
		} else if (path.endsWith("/statuses/update.json")) {
			String status = oauth.get("status");
			String user = oauth.get("oauth_token");
			if (!statuses.containsKey(user)) {
				statuses.put(user, new HashSet<String>());
			}
			if (!statuses.get(user).add(status)) {
				send(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
				return;
			}
			String createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			// Twitter answers with a full status object, including the posting user; this stub
			// returns only id, id_str, created_at and text.
			send(exchange, 200, "{\"id\":" + n + ",\"id_str\":\"" + n + "\",\"created_at\":\"" + createdAt
					+ "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		} else {
			send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	private static Map<String, String> oauthParams(String header) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (header != null) {
			Matcher m = PARAM.matcher(header);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return params;
	}

	private static Map<String, String> formParams(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) > 0) {
			body.write(buffer, 0, length);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			if (pair.contains("=")) {
				params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Twitter API stand-in on 127.0.0.1");
	}
}
