/*
 * Checks two things about the database on a fresh app. First, a file written in the version-2
 * layout is upgraded on launch: its saved game comes back through Continue, its ranking rows
 * become unsent local games, and the old tables are gone. Second, a ranking entry keyed by a
 * remote id is stored only once. Each test starts after AppTestCase has closed and cleared the
 * DBManager singleton, so the file built here is the first one the app opens.
 */
package nutzen.photopuzzle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.RankingEntry;
import nutzen.photopuzzle.core.manager.DBManager;

import org.junit.Test;

public class DatabaseTest extends AppTestCase {

	@Test
	public void aVersionTwoDatabaseMovesItsGameToContinueAndItsRankingsToSend() throws Exception {
		// Removing any earlier file and building the old layout directly means the app's first
		// open finds a version-2 database to upgrade.
		app.deleteDatabase("byp.db");
		File file = app.getDatabasePath("byp.db");
		// openOrCreateDatabase fails unless the databases directory already exists.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE game (_id INTEGER PRIMARY KEY, level INTEGER, movs INTEGER, grid TEXT, defaultGrid TEXT)");
		old.execSQL("CREATE TABLE ranking (_id INTEGER PRIMARY KEY, name TEXT, date INTEGER, level INTEGER, movs INTEGER)");
		old.execSQL("INSERT INTO game (level, movs, grid, defaultGrid) VALUES (4, 12, ?, ?)",
				new Object[] { "1:0:2:3:4:5:6:7:8:9:10:11:12:13:-1:14", "0:1:2:3:4:5:6:7:8:9:10:11:12:13:-1:14" });
		old.execSQL("INSERT INTO ranking (name, date, level, movs) VALUES ('Ann', 1300000000000, 3, 40), ('Bob', 1300000500000, 5, 90)");
		// Version 2 is the schema version the upgrade starts from when the app first opens this
		// file.
		old.setVersion(2);
		old.close();

		Activity home = launch();
		home.findViewById(R.id.cont).performClick();
		Activity puzzle = next(home);
		assertEquals("4x4", text(puzzle, R.id.stage_level));
		assertEquals("Moves: 12", text(puzzle, R.id.movements));
		assertEquals("1:0:2:3:4:5:6:7:8:9:10:11:12:13:-1:14", PlayGame.loadPlayGame().encodePosition(false));

		List<PlayGame> pending = DBManager.getInstance().getLocalGames();
		assertEquals(2, pending.size());
		assertEquals("Ann", pending.get(0).getName());
		assertEquals(40, pending.get(0).getMovements());
		// Old ranking dates are milliseconds, and the migrated game reports seconds: 1300000000000
		// ms becomes 1300000000.
		assertEquals(1300000000L, pending.get(0).getFinishDate());
		assertEquals(5, pending.get(1).getLevel());
		SQLiteDatabase db = DBManager.getInstance().getReadableDatabase();
		// Counting sqlite_master rows named game or ranking proves that the upgrade dropped both
		// old tables.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name IN ('game', 'ranking')"));
	}

	@Test
	public void aRankingEntryIsStoredOncePerRemoteId() {
		RankingEntry entry = new RankingEntry();
		entry.setRemoteId(7);
		entry.setName("Ann");
		entry.setLevel(3);
		assertTrue(entry.save());
		entry.setName("Bob");
		// A second save under the same remote id returns false and keeps the first name stored.
		assertFalse(entry.save());
		assertEquals("Ann", DBManager.getInstance().getRankingEntry(7).getName());
		assertEquals(7, DBManager.getInstance().getLastRemoteId());
	}
}
