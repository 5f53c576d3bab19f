/*
 * Talks to the ranking server by HTTP POST through one lazily created instance. Uploads wrap games
 * as JSON under a scores array with this device's id and go through sendLocalGames; downloads send
 * the last known remote id and go through getGames. Both end in doHttpRequest, which posts the
 * action, a token derived from the parameter text and that text itself to the configured server
 * address, returning the body only on status 200. Failures come back as -1, null or a partial list
 * rather than as exceptions.
 */
package nutzen.photopuzzle.core.manager;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nutzen.photopuzzle.core.domain.Configuration;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.RankingEntry;
import nutzen.photopuzzle.core.utils.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetManager {

	private static NetManager instance = null;

	private NetManager() 
	{
	}

	public static NetManager getInstance() 
	{
		if (instance == null)
			instance = new NetManager();

		return instance;
	}

	/**
	 * Sends one game the same way as a batch and returns its remote id only when the server
	 * answers with exactly one result; any other answer, a failed request or bad JSON gives -1.
	 */
	public long sendGame(PlayGame game)
	{
		JSONObject params = new JSONObject();
		JSONArray list = new JSONArray();
		list.put(game.toJSON());
		long rid = -1;

		try 
		{
			params.put("scores", list);
			params.put("device", Utils.getUniqueId());
			JSONArray result = sendLocalGames(params);
			if (result != null && result.length() == 1)
				rid = result.getJSONObject(0).getLong("rid");

		} 
		catch (JSONException e) 
		{
		}
		
		return rid;
	}
	
	/**
	 * @return [][] Bidimensional array containing in each position
	 * an array of 2 elements: [id, remote_id]
	 */
	public long[][] sendGames(List<PlayGame> games)
	{
		JSONObject params = new JSONObject();
		JSONArray list = new JSONArray();
		for (PlayGame game : games)
			list.put(game.toJSON());
		long[][] ids = null;

		try 
		{
			params.put("scores", list);
			params.put("device", Utils.getUniqueId());
			JSONArray result = sendLocalGames(params);
			if (result != null)
			{
				// The pairs are sized from the reply, not from the games sent, so the result may
				// differ in length from the input; a JSON error anywhere discards all pairs and
				// returns null.
				ids = new long[result.length()][2];
				for(int i=0; i<result.length(); i++)
				{
					JSONObject oneResult = result.getJSONObject(i);
					ids[i][0] = oneResult.getLong("id");
					ids[i][1] = oneResult.getLong("rid");
				}
			}
		} 
		catch (JSONException e) 
		{
			ids = null;
		}
		
		return ids;
	}
	
	public List<RankingEntry> getRanking(long lastRemoteId, boolean local)
	{
		JSONObject params = new JSONObject();
		List<RankingEntry> result = null;
		try
		{
			params.put("lastRemoteId", lastRemoteId);
			// The device id is added only when local is true; otherwise only the last remote id is
			// sent.
			if (local)
				params.put("device", Utils.getUniqueId());
			
			JSONArray list = getGames(params);
			
			if (list != null)
			{
				result = new ArrayList<RankingEntry>();
				for (int i=0; i<list.length(); i++) 
				{
					try 
					{
						result.add(buildEntry(list.getJSONObject(i)));
					} 
					catch (JSONException e) 
					{
						// An element that is not a JSON object stops parsing, keeping the entries
						// read before it.
						break;
					}
				}
			}
		}
		catch (JSONException e)
		{
			result = null;
		}
		
		return result;
	}
	
	public String test()
	{
		JSONObject params = new JSONObject();
		try 
		{
			params.put("name","Jordan");
		} 
		catch (JSONException e) 
		{
		}
		
		// Posts a fixed parameter under the test action and returns the raw reply, or null on
		// failure.
		return doHttpRequest("test", params.toString());
	}
	
	private JSONArray sendLocalGames(JSONObject params) throws JSONException 
	{
		String response = doHttpRequest("setRanking", params.toString());
		// A null response gives null; malformed text throws JSONException to the caller, unlike
		// getGames, which catches it and returns null.
		return (response == null ? null : new JSONArray(response));
	}
	
	private JSONArray getGames(JSONObject params)
	{
		String response = doHttpRequest("getRanking", params.toString());
		JSONArray result = null;
		
		if (response != null) 
		{
			try 
			{
				result = new JSONArray(response);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Build a http POST request with a unique token for authorizing in the server
	 * @param action Type of request to fill the action parameter
	 * @param params Variable parameter to fill the variable parameter
	 * @return Response text
	 */
	private String doHttpRequest(String action, String params) 
	{
		try 
		{
			List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
			postParams.add(new BasicNameValuePair("action", action));
			// The token is computed from the same params string that is posted, so the two must
			// not differ.
			postParams.add(new BasicNameValuePair("token", Utils.getToken(params)));
			postParams.add(new BasicNameValuePair("param", params));
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(Configuration.getInstance().getConfig().server);
			UrlEncodedFormEntity encodedPostParams = new UrlEncodedFormEntity(postParams, "UTF-8");
			httpPost.setEntity(encodedPostParams);
			
			Log.d("test", "action:" + action);
			Log.d("test", "param:" + params);
			
			HttpResponse response = httpClient.execute(httpPost);
			// Any status other than 200, or an IOException, falls through to null.
			if (response.getStatusLine().getStatusCode() == 200) 
				return EntityUtils.toString(response.getEntity(), "UTF-8");
		} 
		catch (IOException e) 
		{
		}
		
		return null;
	}
	
	private RankingEntry buildEntry(JSONObject json)
	{
		RankingEntry entry = new RankingEntry();
		try 
		{
			// A missing or mistyped field stops filling at that point and the partly filled entry
			// is still returned, so this method never throws JSONException and getRanking's catch
			// handles only elements that are not objects.
			entry.setRemoteId(json.getLong("remoteId"));
			entry.setName(json.getString("name"));
			entry.setLevel(json.getInt("level"));
			entry.setGameId(json.getLong("game_id"));
			entry.setMovements(json.getInt("movements"));
			entry.setFinish(json.getLong("date"));
			entry.setDevice(json.getString("device_id"));
		} 
		catch (JSONException e) 
		{
		}
		
		return entry;
	}
}
