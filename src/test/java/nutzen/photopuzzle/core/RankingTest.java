/*
 * Tests the online ranking against the RankingServer started for each test. It covers scores sent
 * from the complete screen and at app start, the ranking screen's download, its level, period and
 * source filters, refresh, the filter preference screen, and a server that is down or answers with
 * the wrong shape. score posts a setRanking request the way another device would. finishedGame
 * stores a finished local game that has not been sent, and table flattens the ranking table to
 * text for comparison. The server address lives in Configuration, so the last test redirects later
 * requests by changing that field.
 */
package nutzen.photopuzzle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.Configuration;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.RankingEntry;
import nutzen.photopuzzle.core.manager.DBManager;
import nutzen.photopuzzle.core.manager.NetManager;
import nutzen.photopuzzle.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RankingTest extends AppTestCase {
	/**
	 * Current time in seconds, the unit the posted scores carry.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;
	/**
	 * Gives each posted score its own local_id, counting up from 100.
	 */
	private int localId = 100;

	/** Sends a score to the ranking server as a device's app does. */
	private void score(String device, String name, int level, int movements, long date) throws Exception {
		JSONObject score = new JSONObject().put("name", name).put("level", level).put("movements", movements)
				.put("date", date).put("game_id", 0).put("local_id", localId++);
		// Builds the JSON that goes in the param field: the device plus a one-score array.
		String param = new JSONObject().put("device", device).put("scores", new JSONArray().put(score)).toString();
		HttpURLConnection post = (HttpURLConnection) new URL(server.getAddress()).openConnection();
		post.setDoOutput(true);
		// setDoOutput makes the request a POST, and its form body holds the action plus the
		// URL-encoded JSON.
		post.getOutputStream().write(("action=setRanking&param=" + URLEncoder.encode(param, "UTF-8")).getBytes("UTF-8"));
		// getResponseCode sends the request and waits for the answer.
		assertEquals(200, post.getResponseCode());
	}

	/** A finished game kept on this device, not sent yet. */
	private static PlayGame finishedGame(String name, int movements) {
		PlayGame game = PlayGame.newPlayGame(3, 2);
		game.setMovements(movements);
		game.setName(name);
		// Finishing and saving without sending leaves the game listed by getLocalGames.
		game.finish();
		game.save();
		return game;
	}

	/** The texts of the table's rows, the header first. */
	private static String table(Activity ranking) {
		StringBuilder rows = new StringBuilder();
		ViewGroup table = (ViewGroup) ranking.findViewById(R.id.tlayout);
		for (int i = 0; i < table.getChildCount(); i++) {
			// A child that is not a row, such as the "No scores yet" text, becomes one line by
			// itself.
			if (!(table.getChildAt(i) instanceof ViewGroup)) {
				rows.append(((TextView) table.getChildAt(i)).getText()).append("\n");
				continue;
			}
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				rows.append(((TextView) row.getChildAt(j)).getText()).append(j + 1 < row.getChildCount() ? " | " : "\n");
		}
		return rows.toString();
	}

	private static void choose(Activity ranking, int label, int item) {
		ranking.findViewById(label).performClick();
		// Clicks the item in the dialog that the label's click opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void leavingTheCompleteScreenStoresTheTypedNameAndSendsTheScore() throws Exception {
		Activity complete = solve(play(stage(0), 0));
		long id = complete.getIntent().getLongExtra("gameid", -1);
		((EditText) complete.findViewById(R.id.name)).setText("  ");
		// With a blank name, the pause sends the score under the default name "YourName".
		pauseAndResume();
		// The score is sent on the app's thread, and the remote id appears once the server has
		// answered.
		await(() -> PlayGame.getPlayGame(id).getRemoteId() > 0);
		long remoteId = PlayGame.getPlayGame(id).getRemoteId();
		assertEquals("YourName", NetManager.getInstance().getRanking(-1, false).get(0).getName());

		((EditText) complete.findViewById(R.id.name)).setText("'Ann\"");
		// Leaving for the ranking screen stores the typed name with its quotes stripped.
		complete.findViewById(R.id.ranking).performClick();
		assertTrue(next(complete) instanceof RankingActivity);
		// The server updates the score under the same remote id instead of adding a second score.
		await(() -> "Ann".equals(NetManager.getInstance().getRanking(-1, false).get(0).getName()));
		List<RankingEntry> onServer = NetManager.getInstance().getRanking(-1, false);
		assertEquals(1, onServer.size());
		assertEquals(remoteId, onServer.get(0).getRemoteId());
		assertEquals("Ann", PlayGame.getPlayGame(id).getName());
		assertEquals("Ann", app.getSharedPreferences("prefs", 0).getString("USER_NAME", null));
		// Nothing is left waiting to be sent.
		assertEquals(Collections.emptyList(), DBManager.getInstance().getLocalGames());
	}

	@Test
	public void unsentScoresAreSentWhenTheAppStarts() throws Exception {
		PlayGame game = finishedGame("Ann", 33);
		((Application) app).onCreate();
		// Calling onCreate again runs the start-up send of stored scores.
		await(() -> DBManager.getInstance().getLocalGames().isEmpty());
		RankingEntry sent = NetManager.getInstance().getRanking(-1, false).get(0);
		assertEquals(sent.getRemoteId(), PlayGame.getPlayGame(game.getId()).getRemoteId());
		assertEquals("Ann", sent.getName());
		assertEquals(33, sent.getMovements());
	}

	@Test
	public void theRankingScreenDownloadsAndFiltersByLevelPeriodAndSource() throws Exception {
		// The dd-MM-yy pattern matches the table's Date column.
		String today = new SimpleDateFormat("dd-MM-yy").format(new Date(NOW * 1000));
		score(Utils.getUniqueId(), "Ann", 3, 30, NOW);
		score("other", "Zoe", 3, 50, NOW);
		score("other", "Max", 4, 20, NOW);
		// Ten days old, so Week leaves it out and All includes it.
		score("other", "Old", 3, 10, NOW - 86400 * 10);
		Activity ranking = start(new Intent(app, RankingActivity.class));
		// The toast marks the end of the first download.
		await(() -> "Ranking updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("3x3", text(ranking, R.id.level));
		assertEquals("Week", text(ranking, R.id.period));
		assertEquals("Global", text(ranking, R.id.source));
		// The defaults are 3x3, Week and Global, so the 4x4 score and the ten-day-old one are left
		// out, and rows sort by fewest moves.
		assertEquals("Name | Moves | Date\n1. Ann | 30 | " + today + "\n2. Zoe | 50 | " + today + "\n", table(ranking));

		choose(ranking, R.id.level, 1);
		assertEquals("4x4", text(ranking, R.id.level));
		assertEquals("Name | Moves | Date\n1. Max | 20 | " + today + "\n", table(ranking));
		choose(ranking, R.id.level, 0);
		choose(ranking, R.id.period, 0);
		assertEquals("All", text(ranking, R.id.period));
		// With All, the ten-day-old 10-move score comes first.
		assertTrue(table(ranking).startsWith("Name | Moves | Date\n1. Old | 10 | "));
		choose(ranking, R.id.source, 1);
		assertEquals("Local", text(ranking, R.id.source));
		// Local shows only the score posted under this device's id from Utils.getUniqueId.
		assertEquals("Name | Moves | Date\n1. Ann | 30 | " + today + "\n", table(ranking));
		choose(ranking, R.id.source, 2);
		assertEquals("Remote", text(ranking, R.id.source));
		String tenDaysAgo = new SimpleDateFormat("dd-MM-yy").format(new Date((NOW - 86400 * 10) * 1000));
		// Remote shows the other device's 3x3 scores over All, sorted by moves.
		assertEquals("Name | Moves | Date\n1. Old | 10 | " + tenDaysAgo + "\n2. Zoe | 50 | " + today + "\n", table(ranking));
	}

	@Test
	public void refreshDownloadsTheWholeRankingAndAnUnreachableServerKeepsTheTable() throws Exception {
		Activity ranking = start(new Intent(app, RankingActivity.class));
		await(() -> "Ranking updated".equals(ShadowToast.getTextOfLatestToast()));
		// With an empty server, the table is one "No scores yet" line.
		assertEquals("No scores yet\n", table(ranking));

		score("other", "Zoe", 3, 50, NOW);
		shadowOf(ranking).clickMenuItem(R.id.refresh);
		// The refresh toast appears at once, and the download follows in the background.
		assertEquals("Updating the ranking…", ShadowToast.getTextOfLatestToast());
		await(() -> table(ranking).contains("1. Zoe"));

		server.stop();
		shadowOf(ranking).clickMenuItem(R.id.refresh);
		await(() -> "The ranking server cannot be reached".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(table(ranking).contains("1. Zoe"));
		// The score downloaded earlier is still stored locally after the failed refresh.
		assertEquals(1, DBManager.getInstance().getRanking(3, 1, 0, null).size());
	}

	@Test
	public void theFilterScreenSetsWhatTheTableShowsAndTheSettingsOpen() throws Exception {
		Activity ranking = start(new Intent(app, RankingActivity.class));
		shadowOf(ranking).clickMenuItem(R.id.filter);
		Activity filter = next(ranking);
		ListView list = (ListView) filter.findViewById(android.R.id.list);
		// The choices are level 5x5 (item 2), period All (item 0) and source Local (item 1), as
		// the checks after back confirm.
		int[] chosen = { 2, 0, 1 };
		for (int i = 0; i < chosen.length; i++) {
			tap(list, i);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(chosen[i]);
			// ListPreference posts the dismiss that stores the choice to the dialog's window, which
			// Robolectric leaves unattached: dismiss as Android then does.
			dialog.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returning to the ranking screen applies the stored choices.
		ranking = back();
		assertEquals("5x5", text(ranking, R.id.level));
		assertEquals("All", text(ranking, R.id.period));
		assertEquals("Local", text(ranking, R.id.source));

		shadowOf(ranking).clickMenuItem(R.id.settings);
		assertTrue(next(ranking) instanceof SettingsActivity);
	}

	@Test
	public void theServerAnswersTheTest() {
		// The server's fixed answer to the test action.
		assertEquals("{\"name\":\"Jordan\"}", NetManager.getInstance().test());
	}

	@Test
	public void aServerDownOrNotAnsweringAListGivesNothingAndKeepsTheScores() throws Exception {
		PlayGame game = finishedGame("Ann", 33);
		// Answers every request with an empty JSON object where a list is expected.
		HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		wrong.createContext("/", exchange -> {
			// The length is 2, the byte count of "{}".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		wrong.start();
		server.stop();
		// Tries each address in turn: the stopped server, which refuses connections, and then the
		// wrong-shape server.
		for (String address : new String[] { server.getAddress(), "http://127.0.0.1:" + wrong.getAddress().getPort() + "/" }) {
			Configuration.getInstance().getConfig().server = address;
			// Each call signals failure: sendGame returns -1, and the other two return null.
			assertEquals(-1, NetManager.getInstance().sendGame(game));
			assertNull(NetManager.getInstance().sendGames(List.of(game)));
			assertNull(NetManager.getInstance().getRanking(-1, false));
			((Application) app).onCreate();
			// Lets the start-up send finish before the stored games are counted.
			joinAppThreads();
			// The game stays stored and unsent.
			assertEquals(1, DBManager.getInstance().getLocalGames().size());
		}
		// stop(0) shuts the server down without waiting for open exchanges.
		wrong.stop(0);
	}
}
