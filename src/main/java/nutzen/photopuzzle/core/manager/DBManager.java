package nutzen.photopuzzle.core.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.RankingEntry;
import nutzen.photopuzzle.core.utils.DBConstants;
import nutzen.photopuzzle.core.utils.Utils;

/**
 * Single helper over the "byp.db" database with two tables: games for local play and highscore for
 * ranking entries received from the server.
 */
public class DBManager extends SQLiteOpenHelper implements DBConstants {

	private static DBManager dbmanager = null;
	private SQLiteDatabase mDb;

	private DBManager() 
	{
		// Raising the version number makes Android call onUpgrade on existing installs.
		super(Utils.getContext(), "byp.db",null, 4);
	}

	/**
	 * Every caller shares this one helper, and so also the mDb handle it caches.
	 */
	public static DBManager getInstance() 
	{
		if (dbmanager == null) 
			dbmanager = new DBManager();

		return dbmanager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Keeps the handle for methods such as finishGame that use mDb without opening it first.
		mDb = db;
		// In this class, state 0 means discarded, 1 in progress and 2 finished. remote_id -1 means
		// not yet sent to the server. Times are stored in seconds.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+ "games" +" ( "+
			"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"game_id INTEGER DEFAULT -1, "+
			"remote_id INTEGER DEFAULT -1, "+
			"level INTEGER DEFAULT 3, "+
			"movements INTEGER DEFAULT 0, "+
			"state INTEGER DEFAULT 0, "+
			"grid_default TEXT, "+
			"grid TEXT, "+
			"started INTEGER DEFAULT CURRENT_TIMESTAMP, "+
			"finished INTEGER DEFAULT 0, "+
			"name TEXT"+
			")");
		// remote_id is UNIQUE, so inserting an entry already held throws, and saveEntry then
		// returns -1.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+"highscore"+" ( "+
			"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"game_id INTEGER DEFAULT -1, "+
			"remote_id INTEGER DEFAULT -1 UNIQUE, "+
			"level INTEGER DEFAULT 3, "+
			"movements INTEGER DEFAULT 0, "+
			"finished INTEGER DEFAULT 0, "+
			"name TEXT, "+
			"device TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		mDb = db;
		// Creating the current tables first gives the migration below a games table to insert
		// into. IF NOT EXISTS makes this a no-op when they already exist.
		onCreate(db);
		if (newVersion > oldVersion) 
		{
			switch(oldVersion)
			{
			// Rows from the old "game" and "ranking" tables are copied only when upgrading from
			// version 2. Every path then drops both tables.
			case 2:
				// Copy stored game and old games
				Cursor cu = getTable(db, "game");
				if (cu != null)
				{
					try 
					{
						// getTable leaves the cursor on the first row, so only one saved game is
						// migrated.
						int level = cu.getInt(cu.getColumnIndexOrThrow("level"));
						int movs = cu.getInt(cu.getColumnIndexOrThrow("movs"));
						String grid = cu.getString(cu.getColumnIndexOrThrow("grid"));
						String gridDefault = cu.getString(cu.getColumnIndexOrThrow("defaultGrid"));

						ContentValues values = new ContentValues();
						values.put("level", level);
						values.put("movements", movs);
						values.put("state", 1);
						values.put("grid", grid);
						values.put("grid_default", gridDefault);
						values.put("started", System.currentTimeMillis() / 1000);
						long id = db.insertOrThrow("games", null, values);
						// The new row id is stored under "lastGame" in the "prefs" preferences.
						if (id > PlayGame.NO_GAME)
						{
							SharedPreferences preferences = Utils.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putLong("lastGame", id);
							editor.commit();
						}
						LogManager.log("Migrated saved game " + id);
					}
					catch(IllegalArgumentException e) 
					{
						// The above columns names has not been found, do nothing in that
						// case by now
						LogManager.log("Problem insert game " + e.getMessage());
					}
					finally 
					{
						cu.close();
					}
				}
				cu = getTable(db, "ranking");
				if(cu != null) 
				{
					// No moveToFirst here, because getTable already positioned the cursor.
					while(!cu.isAfterLast()) 
					{
						try 
						{
							int level = cu.getInt(cu.getColumnIndexOrThrow("level"));
							int movs = cu.getInt(cu.getColumnIndexOrThrow("movs"));
							String name = cu.getString(cu.getColumnIndexOrThrow("name"));
							long finish = cu.getLong(cu.getColumnIndexOrThrow("date"));
							ContentValues values = new ContentValues();
							values.put("level", level);
							values.put("movements", movs);
							values.put("name", name);
							// The old date is in milliseconds. For example, 1300000000000 becomes
							// 1300000000 seconds. Start and finish both get this value.
							values.put("started", finish / 1000);
							values.put("state", 2);
							values.put("finished", finish / 1000);
							// Old rankings kept no grid, so both grid columns get this fixed
							// string. As finished games with remote_id left at -1, they are later
							// picked up by getLocalGames.
							values.put("grid", "0:1:2:3:4:5:6:7");
							values.put("grid_default", "0:1:2:3:4:5:6:7");
							long id = db.insertOrThrow("games", null, values);
							LogManager.log("Migrated ranking game " + id);
						}
						catch(Exception e) 
						{
							// Exception migrating games
							LogManager.log("Problem insert ranking " + e.getMessage());
						}
						catch(Throwable e) 
						{
							cu.close();
						}
						cu.moveToNext();
					}
					cu.close();
				}
				db.execSQL("DROP TABLE IF EXISTS "+"game");
				db.execSQL("DROP TABLE IF EXISTS "+"ranking");
				break;
				
			default:
				db.execSQL("DROP TABLE IF EXISTS "+"game");
				db.execSQL("DROP TABLE IF EXISTS "+"ranking");
			}
		}
		else
		{
			db.execSQL("DROP TABLE IF EXISTS "+"game");
			db.execSQL("DROP TABLE IF EXISTS "+"ranking");
		}
	}

	/**
	 * Returns a cursor on the first row, which the caller must close. Returns null when the table
	 * is empty or the query fails, for example on a missing table.
	 */
	private Cursor getTable(SQLiteDatabase db, String table)
	{
		boolean result = false;
		Cursor cu = null;
		try 
		{
			cu = db.query(table, null, null, null, null, null, null);
			result = cu.moveToFirst();
			if (!result) 
				cu.close();
		} 
		catch (Exception e) 
		{
			LogManager.log(e.getMessage());
		}

		return (result ? cu : null);
	}

	/**
	 * Returns the fewest movements among finished games with the given game id
	 */
	public long getBestResult(long gameId)
	{
		// With no finished game for this id, MIN still returns one row, holding NULL, and the
		// result stays NO_GAME.
		String query = "SELECT MIN("+"movements"+") FROM "+"games"+" WHERE "+
			"state"+"="+2 + " AND "+
			"game_id"+"="+gameId+";";

		Cursor cu = null;
		int result = (int)PlayGame.NO_GAME;
		mDb = getWritableDatabase();
		cu = mDb.rawQuery(query, null);
		if (cu != null && cu.moveToFirst() && !cu.isNull(0))
			result = cu.getInt(0);

		if (cu != null)
			cu.close();

		return result;
	}

	/**
	 * Retrieves the stored game with the given id.
	 */
	public PlayGame getGame(long gid)
	{
		Cursor cu = null;
		PlayGame mGame = null;
		mDb = getWritableDatabase();
		cu = mDb.query("games", null, "id"+"="+gid, null, null, null, null, "1");
		if ((cu != null) && (!cu .moveToFirst()))
			cu.close();

		cu = (cu.moveToFirst()) ? cu : null;
		if (cu != null)
		{
			mGame = buildGame(cu);
			cu.close();
		}
		
		return mGame;
	}
	
	/**
	 * Retrieves the ID of the unfinished game to continue playing.
	 */
	public long continueGame()
	{
		Cursor cu = null;
		long result = PlayGame.NO_GAME;
		mDb = getWritableDatabase();
		// saveGame discards older in-progress games before inserting a new one, so at most one row
		// should match.
		cu = mDb.rawQuery("SELECT "+"id"+" FROM "+"games"+" WHERE "+"state"+"="+1+" LIMIT 1;", null);
		if (cu != null && cu.moveToFirst())
			result = cu.getLong(0);

		if (cu != null)
			cu.close();

		return result;
	}

	/**
	 * Sets only the finish time and name, not the state. Returns the number of rows changed, 0 for
	 * an unknown id. mDb must have been set by an earlier call.
	 */
	public int finishGame(long id, String name)
	{
		ContentValues values = new ContentValues();
		values.put("finished", System.currentTimeMillis() / 1000);
		values.put("name", name);
		return mDb.update("games", values, "id"+"="+id, null);
	}

	/**
	 * A negative id means the game is not stored yet, so it is inserted and the new row id, or -1
	 * on failure, is returned. Otherwise the row is updated and the given id is returned whatever
	 * the update did.
	 */
	public long saveGame(PlayGame game)
	{
		long id = (int) game.getId();
		if (id < 0)
		{
			// Discard old stored games
			discardGames();
			// name, remote_id and finished are left at their column defaults on insert.
			ContentValues values = new ContentValues();
			values.put("game_id", game.getGameId());
			values.put("level", game.getLevel());
			values.put("movements", game.getMovements());
			values.put("grid", game.encodePosition(false));
			values.put("grid_default", game.encodePosition(true));
			values.put("state", game.getState());
			values.put("started", game.getStartDate());
			id = -1;
			try 
			{
				mDb = getWritableDatabase();
				id = mDb.insertOrThrow("games", null, values);
			} 
			catch (SQLException e) 
			{
			}
		}
		else
		{
			// Update
			ContentValues values = new ContentValues();
			values.put("game_id", game.getGameId());
			values.put("movements", game.getMovements());
			values.put("grid", game.encodePosition(false));
			values.put("grid_default", game.encodePosition(true));
			values.put("name", game.getName());
			values.put("state", game.getState());
			values.put("remote_id", game.getRemoteId());
			values.put("started", game.getStartDate());
			values.put("finished", game.getFinishDate());
			mDb.update("games", values, "id"+"="+id, null);
		}

		return id;
	}

	/**
	 * Marks locally saved games as discarded
	 */
	private int discardGames()
	{
		// Turns every in-progress row (state 1) into discarded (state 0). Returns the count of
		// rows changed.
		ContentValues values = new ContentValues();
		values.put("state", 0);
		mDb = getWritableDatabase();
		return (mDb != null ? mDb.update("games", values, "state"+"="+1, null) : -1);
	}

	/**
	 * Retrieves locally stored finished games not yet sent to the server
	 */
	public List<PlayGame> getLocalGames()
	{
		Cursor cu = null;
		mDb = getWritableDatabase();
		// Finished games never given a remote id. The list is empty when there are none.
		cu = mDb.query("games", null, "remote_id"+"="+(-1)+" AND "+"state"+"="+2, null, null, null, null);
		List<PlayGame> result = new ArrayList<PlayGame>();
		if (cu != null) 
		{
			try 
			{
				if (cu.moveToFirst()) 
				{
					while (!cu.isAfterLast()) 
					{
						result.add(buildGame(cu));
						cu.moveToNext();
					}
				}
			} 
			catch (Throwable e) 
			{
				if (cu != null) 
					cu.close();
			}
		}
		if (cu != null)
			cu.close();
		
		return result;
	}
	
	/**
	 * Each element is a pair [id, remote_id], as returned by NetManager.sendGames. A result below
	 * sent.length means some local ids matched no row.
	 */
	public int markSent(long[][] sent)
	{
		int affected = 0;
		mDb = getWritableDatabase();
		for(int i=0; i<sent.length; i++)
		{
			long id = sent[i][0];
			long rid = sent[i][1];
			ContentValues values = new ContentValues();
			values.put("remote_id", rid);
			if (mDb.update("games", values, "id" + "=" + id, null)==1)
				affected++;
		}
		return affected;
	}
	
	public RankingEntry getRankingEntry(long rid)
	{
		Cursor cu = null;
		RankingEntry result = null;
		mDb = getWritableDatabase();
		// Returns null when no entry has this remote id.
		cu = mDb.query("highscore", null, "remote_id"+"="+rid, null, null, null, null, "1");
		if ((cu != null) && (!cu .moveToFirst()))
			cu.close();
		cu = (cu.moveToFirst()) ? cu : null;
		if (cu != null) 
		{
			result = buildRankingEntry(cu);
			cu.close();
		}
		return result;
	}
	
	public List<RankingEntry> getRanking(int level, long dateFrom, int scope, String limit) 
	{
		Cursor cu = null;
		mDb = getWritableDatabase();
		String scopeSelect;
		String sqlDateFrom = " AND "+"finished"+">="+dateFrom;
		
		String[] args = new String[]{String.valueOf(level)};
		// Scope 1 limits the list to this device's entries, scope 2 to other devices'. Any other
		// value returns all devices.
		if (scope == 1)
			scopeSelect = " AND "+"device"+"=\""+Utils.getUniqueId()+"\"";
		else if (scope == 2)
		{
			scopeSelect = " AND "+"device"+"<>?";
			args = new String[]{String.valueOf(level), Utils.getUniqueId()};
		}
		else
			scopeSelect = "";
		
		// Fewest moves first, ties showing the latest finish first. limit is passed as the SQL
		// LIMIT text.
		cu = mDb.query("highscore", null, 
				"level"+"=?"+scopeSelect+sqlDateFrom,
				args, null, null, 
				"movements"+" ASC, "+"finished"+" DESC", limit);
		
		List<RankingEntry> ret = new ArrayList<RankingEntry>();
		if (cu != null) 
		{
			try 
			{
				if (cu.moveToFirst()) 
				{
					while (!cu.isAfterLast()) 
					{
						ret.add(buildRankingEntry(cu));
						cu.moveToNext();
					}
				}
			} 
			catch (Throwable e) 
			{
				if (cu != null) 
					cu.close();
			}
		}
		
		if (cu != null) 
			cu.close();
		
		return ret;
	}
	
	public long getLastRemoteId()
	{
		// On an empty table, MAX returns NULL rather than no row.
		String query = "SELECT MAX("+"remote_id"+") FROM "+"highscore";

		Cursor cu = null;
		long result = -1;
		mDb = getWritableDatabase();
		cu = mDb.rawQuery(query, null);
		if (cu != null && cu.moveToFirst())
			result = cu.getLong(0);

		if (cu != null)
			cu.close();

		return result;
	}
	
	public void deleteRanking()
	{
		mDb = getWritableDatabase();
		mDb.delete("highscore", null, null);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long saveEntry(RankingEntry entry)
	{
		long id = -1;
		ContentValues values = new ContentValues();
		values.put("remote_id", entry.getRemoteId());
		values.put("game_id", entry.getGameId());
		values.put("name", entry.getName());
		values.put("device", entry.getDevice());
		values.put("level", entry.getLevel());
		values.put("movements", entry.getMovements());
		values.put("finished", entry.getFinish());

		try 
		{
			mDb = getWritableDatabase();
			id = (int) mDb.insertOrThrow("highscore", null, values);
		} 
		catch (SQLException e) 
		{
		}
		return id;
	}

	/**
	 * Output goes through LogManager.log.
	 */
	public void dumpGameTable()
	{
		mDb = getWritableDatabase();
		Cursor cu = getTable(mDb, "games");

		if (cu != null)
		{
			while (!cu.isAfterLast())
			{
				PlayGame dbg = buildGame(cu);
				LogManager.log("PlayGame " + dbg.getId() + ": " + dbg.toString());
				cu.moveToNext();
			}
			cu.close();
		}

		LogManager.log("\n");
	}

	public void dumpHighscoreTable()
	{
		mDb = getWritableDatabase();
		Cursor cu = getTable(mDb, "highscore");

		if (cu != null)
		{
			while (!cu.isAfterLast())
			{
				RankingEntry dbg = buildRankingEntry(cu);
				LogManager.log("RankingEntry: " + dbg.toString());
				cu.moveToNext();
			}
			cu.close();
		}

		LogManager.log("\n");
	}

	/**********************************************
	 ***************** HELPERS ********************
	 **********************************************/

	private PlayGame buildGame(Cursor cu)
	{
		PlayGame game = new PlayGame();

		game.setId(cu.getLong(cu.getColumnIndex("id")));
		game.setGameId(cu.getLong(cu.getColumnIndex("game_id")));
		game.setRemoteId(cu.getLong(cu.getColumnIndex("remote_id")));
		game.setLevel(cu.getInt(cu.getColumnIndex("level")));
		game.setState(cu.getInt(cu.getColumnIndex("state")));
		game.setMovements(cu.getInt(cu.getColumnIndex("movements")));
		game.setStartDate(cu.getLong(cu.getColumnIndex("started")));
		game.setFinishDate(cu.getLong(cu.getColumnIndex("finished")));
		game.setName(cu.getString(cu.getColumnIndex("name")));
		String grid = cu.getString(cu.getColumnIndexOrThrow("grid"));
		game.decodePosition(grid, false);
		grid = cu.getString(cu.getColumnIndexOrThrow("grid_default"));
		game.decodePosition(grid, true);

		return game;
	}
	
	/**
	 * Reads the current row. The local id column is not copied.
	 */
	private RankingEntry buildRankingEntry(Cursor cu)
	{
		RankingEntry entry = new RankingEntry();
		entry.setGameId(cu.getLong(cu.getColumnIndex("game_id")));
		entry.setRemoteId(cu.getLong(cu.getColumnIndex("remote_id")));
		entry.setLevel(cu.getInt(cu.getColumnIndex("level")));
		entry.setMovements(cu.getInt(cu.getColumnIndex("movements")));
		entry.setFinish(cu.getLong(cu.getColumnIndex("finished")));
		entry.setName(cu.getString(cu.getColumnIndex("name")));
		entry.setDevice(cu.getString(cu.getColumnIndex("device")));
		
		return entry;
	}
}
