// Stand-in for the game's ranking server, which is not rebuilt: a small HTTP server on 127.0.0.1
// that answers NetManager's POST form (action, token, param as JSON) from scores kept in memory.
// Run on its own with the exec:java command in README.md (the port is its one argument).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingServer {
	private final HttpServer server;
	private final List<JSONObject> scores = new ArrayList<JSONObject>();

	private RankingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static RankingServer start(int port) throws IOException {
		return new RankingServer(port);
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String answer = null;
		try {
			JSONObject param = new JSONObject(form.getOrDefault("param", "{}"));
			String action = form.get("action");
			if ("setRanking".equals(action))
				answer = setRanking(param).toString();
			else if ("getRanking".equals(action))
				answer = getRanking(param).toString();
			else if ("test".equals(action))
				answer = param.toString();
		} catch (JSONException e) {
			answer = null;
		}
		byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 400 : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private synchronized JSONArray setRanking(JSONObject param) throws JSONException {
		String device = param.optString("device", "");
		JSONArray sent = param.getJSONArray("scores");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < sent.length(); i++) {
			JSONObject score = sent.getJSONObject(i);
			JSONObject stored = null;
			for (JSONObject s : scores)
				if (s.getString("device_id").equals(device) && s.getLong("local_id") == score.getLong("local_id"))
					stored = s;
			if (stored == null) {
				stored = new JSONObject().put("remoteId", scores.size() + 1).put("device_id", device)
						.put("local_id", score.getLong("local_id"));
				scores.add(stored);
			}
			stored.put("name", score.optString("name", "")).put("level", score.getInt("level"))
					.put("game_id", score.getLong("game_id")).put("movements", score.getInt("movements"))
					.put("date", score.getLong("date"));
			answer.put(new JSONObject().put("id", score.getLong("local_id")).put("rid", stored.getLong("remoteId")));
		}
		return answer;
	}

	private synchronized JSONArray getRanking(JSONObject param) throws JSONException {
		long last = param.optLong("lastRemoteId", -1);
		String device = param.optString("device", null);
		JSONArray answer = new JSONArray();
		for (JSONObject s : scores)
			if (s.getLong("remoteId") > last && !s.getString("device_id").equals(device))
				answer.put(new JSONObject(s, new String[] { "remoteId", "name", "level", "game_id", "movements", "date", "device_id" }));
		return answer;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0])).getAddress());
	}
}
