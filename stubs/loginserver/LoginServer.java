// Stand-in for the game's login server, which is not here: POST /playerauth answers a login key
// made from the account and token, and the announcement and server list where the client's
// versions are not the server's own. Start: mvn -q compile exec:java [-Dexec.args=PORT]
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class LoginServer {

	/** The port of userlogin_url in strings.xml. */
	public static final int PORT = 18080;
	static final String ANNC_VERSION = "2";
	static final String SERVER_VERSION = "3";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/playerauth", LoginServer::playerAuth);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("login server on 127.0.0.1:" + port);
	}

	static void playerAuth(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("POST /playerauth " + body);
		JSONObject response;
		try {
			response = answer(new JSONObject(body));
		} catch (JSONException e) {
			response = new JSONObject(Map.of("code", 2, "message", String.valueOf(e.getMessage())));
		}
		byte[] reply = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	static JSONObject answer(JSONObject request) throws JSONException {
		String accountId = request.optString("accountId");
		if (accountId.isEmpty()) {
			return new JSONObject().put("code", 1).put("message", "accountId is empty");
		}
		String loginKey = UUID.nameUUIDFromBytes((accountId + "|" + request.optString("token")).getBytes(StandardCharsets.UTF_8)).toString();
		JSONObject data = new JSONObject();
		data.put("player", new JSONObject().put("loginKey", loginKey));
		data.put("anncInfo", ANNC_VERSION.equals(request.optString("anncVersion")) ? JSONObject.NULL
				: new JSONObject().put("version", ANNC_VERSION).put("annc", "Welcome, " + accountId));
		data.put("serverInfo", SERVER_VERSION.equals(request.optString("serverVersion")) ? JSONObject.NULL
				: new JSONObject().put("version", SERVER_VERSION).put("servers", new JSONArray()
						.put(new JSONObject().put("id", 1).put("name", "S1").put("state", 1))));
		return new JSONObject().put("code", 0).put("data", data);
	}
}
