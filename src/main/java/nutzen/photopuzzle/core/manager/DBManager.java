/*
 * Keeps the puzzle's local SQLite store behind one lazily created instance: a games table holding
 * playing, finished and discarded games with their grid encodings, and a highscore table of
 * ranking entries looked up by remote id. A new game saved through saveGame first marks any
 * still-playing row discarded, can be read back through getGame or continueGame, and once uploaded
 * gets its server id through markSent. Ranking entries are stored with saveEntry and queried per
 * level, device scope and finish date. Rows become domain objects in buildGame or
 * buildRankingEntry. Most public methods refresh mDb from getWritableDatabase, but finishGame and
 * saveGame's update branch rely on an earlier call having set it.
 */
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
import nutzen.photopuzzle.core.domain.Ranking;
import nutzen.photopuzzle.core.domain.RankingEntry;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.DBConstants;
import nutzen.photopuzzle.core.utils.Utils;

public class DBManager extends SQLiteOpenHelper implements DBConstants {

	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static DBManager dbmanager = null;
	/**
	 * Last database handle obtained; set by onCreate, onUpgrade and every method that calls
	 * getWritableDatabase, and read without reopening by finishGame and the update branch of
	 * saveGame.
	 */
	private SQLiteDatabase mDb;

	private DBManager() 
	{
		// The context comes from Utils, not from a parameter, so Utils must be able to supply one
		// before the first getInstance call; SQLiteOpenHelper opens the file only when a database
		// is first requested.
		super(Utils.getContext(), DB_FILENAME,null, DB_VERSION);
	}

	public static DBManager getInstance() 
	{
		if (dbmanager == null) 
			dbmanager = new DBManager();

		return dbmanager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		mDb = db;
		// IF NOT EXISTS lets onUpgrade run this again on an existing file without failing. The -1
		// defaults mark an unset id; getLocalGames finds unsent games by the remote id still being
		// -1.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_GAMES +" ( "+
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
		// The remote id is UNIQUE here, so a second entry with the same remote id, including two
		// rows left at the -1 default, fails to insert and saveEntry returns -1.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_HIGHSCORE+" ( "+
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
		// Calling onCreate first makes sure both current tables exist before rows are copied into
		// the games table.
		onCreate(db);
		if (newVersion > oldVersion) 
		{
			// Only a store at version 2 has its old saved game and ranking rows migrated; from any
			// other older version the old tables are just dropped.
			switch(oldVersion)
			{
			case 2:
				// Copy stored game and old games
				Cursor cu = getTable(db, TABLE_GAME);
				if (cu != null)
				{
					try 
					{
						// getTable has already moved to the first row and nothing advances it, so
						// only that row of the old game table is migrated; a missing column throws
						// IllegalArgumentException and the copy is skipped.
						int level = cu.getInt(cu.getColumnIndexOrThrow(COL_GAME_LEVEL));
						int movs = cu.getInt(cu.getColumnIndexOrThrow(COL_GAME_MOVS));
						String grid = cu.getString(cu.getColumnIndexOrThrow(COL_GAME_GRID));
						String gridDefault = cu.getString(cu.getColumnIndexOrThrow(COL_GAME_DEFAULT_GRID));

						ContentValues values = new ContentValues();
						values.put(COL_LEVEL, level);
						values.put(COL_MOVEMENTS, movs);
						values.put(COL_STATE, Constants.STATE_PLAYING);
						values.put(COL_GRID, grid);
						values.put(COL_GRID_DEF, gridDefault);
						// Start times are stored in seconds, the same unit finishGame uses for the
						// finish time.
						values.put(COL_START, System.currentTimeMillis() / 1000);
						long id = db.insertOrThrow(TABLE_GAMES, null, values);
						// insertOrThrow returns the new row id or throws, and only an id above
						// NO_GAME is recorded in preferences under SP_LAST_GAME.
						if (id > PlayGame.NO_GAME)
						{
							SharedPreferences preferences = Utils.getContext().getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putLong(Constants.SP_LAST_GAME, id);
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
				cu = getTable(db, TABLE_RANKING);
				if(cu != null) 
				{
					// Each row of the old ranking table becomes a finished game; a row that fails
					// to copy is logged and the loop goes on to the next.
					while(!cu.isAfterLast()) 
					{
						try 
						{
							int level = cu.getInt(cu.getColumnIndexOrThrow(COL_RANKING_LEVEL));
							int movs = cu.getInt(cu.getColumnIndexOrThrow(COL_RANKING_MOVS));
							String name = cu.getString(cu.getColumnIndexOrThrow(COL_RANKING_NAME));
							// The old date is taken as milliseconds and stored as seconds in both
							// start and finish, e.g. 1500000000000 becomes 1500000000.
							long finish = cu.getLong(cu.getColumnIndexOrThrow(COL_RANKING_DATE));
							ContentValues values = new ContentValues();
							values.put(COL_LEVEL, level);
							values.put(COL_MOVEMENTS, movs);
							values.put(COL_NAME, name);
							values.put(COL_START, finish / 1000);
							values.put(COL_STATE, Constants.STATE_FINISHED);
							values.put(COL_FINISH, finish / 1000);
							// Ranking rows carry no board, so both grids get the same fixed
							// eight-entry sequence.
							values.put(COL_GRID, "0:1:2:3:4:5:6:7");
							values.put(COL_GRID_DEF, "0:1:2:3:4:5:6:7");
							long id = db.insertOrThrow(TABLE_GAMES, null, values);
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
				// The old tables are dropped after copying, so a later upgrade finds nothing left
				// to migrate.
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_GAME);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_RANKING);
				break;
				
			default:
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_GAME);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_RANKING);
			}
		}
		else
		{
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_GAME);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_RANKING);
		}
	}

	/**
	 * Returns a cursor over every row of the table, already on the first row, or null when the
	 * table is empty or the query throws (for example on a missing table), so callers loop with
	 * isAfterLast without calling moveToFirst.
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
		String query = "SELECT MIN("+COL_MOVEMENTS+") FROM "+TABLE_GAMES+" WHERE "+
			COL_STATE+"="+Constants.STATE_FINISHED + " AND "+
			COL_GID+"="+gameId+";";

		Cursor cu = null;
		// NO_GAME is cast to int to fit the int holding the minimum, and widened back to long on
		// return.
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
		PlayGame game = null;
		mDb = getWritableDatabase();
		// The id is concatenated into the selection and at most one row is read; a matching row
		// becomes a PlayGame through buildGame.
		cu = mDb.query(TABLE_GAMES, null, COL_ID+"="+gid, null, null, null, null, "1");
		if ((cu != null) && (!cu .moveToFirst()))
			cu.close();

		cu = (cu.moveToFirst()) ? cu : null;
		if (cu != null)
		{
			game = buildGame(cu);
			cu.close();
		}
		
		return game;
	}
	
	/**
	 * Retrieves the ID of the unfinished game to continue playing.
	 */
	public long continueGame()
	{
		Cursor cu = null;
		long result = PlayGame.NO_GAME;
		mDb = getWritableDatabase();
		// Returns the id of one row still in STATE_PLAYING, or NO_GAME if none; each insert
		// through saveGame first discards the playing rows, so it leaves at most the new row in
		// that state.
		cu = mDb.rawQuery("SELECT "+COL_ID+" FROM "+TABLE_GAMES+" WHERE "+COL_STATE+"="+Constants.STATE_PLAYING+" LIMIT 1;", null);
		if (cu != null && cu.moveToFirst())
			result = cu.getLong(0);

		if (cu != null)
			cu.close();

		return result;
	}

	/**
	 * Stamps the finish time in seconds and the player name on the row and returns the number of
	 * rows updated; the state column is not touched, and mDb must already have been set by an
	 * earlier call.
	 */
	public int finishGame(long id, String name)
	{
		ContentValues values = new ContentValues();
		values.put(COL_FINISH, System.currentTimeMillis() / 1000);
		values.put(COL_NAME, name);
		return mDb.update(TABLE_GAMES, values, COL_ID+"="+id, null);
	}

	public long saveGame(PlayGame game)
	{
		long id = game.getId();
		// A negative id means the game has no row yet: playing rows are discarded and a new row
		// inserted, returning its id. Otherwise the existing row is updated in place and the same
		// id is returned whatever the update affected.
		if (id < 0)
		{
			// Discard old stored games
			discardGames();
			ContentValues values = new ContentValues();
			values.put(COL_GID, game.getGameId());
			values.put(COL_LEVEL, game.getLevel());
			values.put(COL_MOVEMENTS, game.getMovements());
			// Both the current and the default grid are stored as strings from encodePosition and
			// read back by buildGame through decodePosition with the same flag.
			values.put(COL_GRID, game.encodePosition(false));
			values.put(COL_GRID_DEF, game.encodePosition(true));
			// The insert sets no name, remote id or finish time, so those columns take the table
			// defaults.
			values.put(COL_STATE, game.getState());
			values.put(COL_START, game.getStartDate());
			// Reset so that an insert that throws returns -1 rather than the negative id the game
			// came with.
			id = -1;
			try 
			{
				mDb = getWritableDatabase();
				id = mDb.insertOrThrow(TABLE_GAMES, null, values);
			} 
			catch (SQLException e) 
			{
			}
		}
		else
		{
			// Update
			ContentValues values = new ContentValues();
			values.put(COL_GID, game.getGameId());
			values.put(COL_MOVEMENTS, game.getMovements());
			values.put(COL_GRID, game.encodePosition(false));
			values.put(COL_GRID_DEF, game.encodePosition(true));
			values.put(COL_NAME, game.getName());
			values.put(COL_STATE, game.getState());
			values.put(COL_RID, game.getRemoteId());
			values.put(COL_START, game.getStartDate());
			values.put(COL_FINISH, game.getFinishDate());
			// Level is not written here, so a stored game keeps the level it was inserted with.
			mDb.update(TABLE_GAMES, values, COL_ID+"="+id, null);
		}

		return id;
	}

	/**
	 * Marks locally saved games as discarded
	 */
	private int discardGames()
	{
		ContentValues values = new ContentValues();
		values.put(COL_STATE, Constants.STATE_DISCARD);
		mDb = getWritableDatabase();
		// Turns every STATE_PLAYING row into STATE_DISCARD and returns how many changed, or -1
		// when no database is available.
		return (mDb != null ? mDb.update(TABLE_GAMES, values, COL_STATE+"="+Constants.STATE_PLAYING, null) : -1);
	}

	/**
	 * Retrieves locally stored finished games not yet sent to the server
	 */
	public List<PlayGame> getLocalGames()
	{
		Cursor cu = null;
		mDb = getWritableDatabase();
		// Unsent finished games are those whose remote id is still -1; markSent replaces it with
		// the server's id, so they are not selected again.
		cu = mDb.query(TABLE_GAMES, null, COL_RID+"="+(-1)+" AND "+COL_STATE+"="+Constants.STATE_FINISHED, null, null, null, null);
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
	
	public int markSent(long[][] sent)
	{
		int affected = 0;
		mDb = getWritableDatabase();
		// Each pair is [local id, remote id], the shape NetManager.sendGames returns; sent must
		// not be null, and the count includes only pairs whose local id matched exactly one row.
		for(int i=0; i<sent.length; i++)
		{
			long id = sent[i][0];
			long rid = sent[i][1];
			ContentValues values = new ContentValues();
			values.put(COL_RID, rid);
			if (mDb.update(TABLE_GAMES, values, COL_ID + "=" + id, null)==1)
				affected++;
		}
		return affected;
	}
	
	public RankingEntry getRankingEntry(long rid)
	{
		Cursor cu = null;
		RankingEntry result = null;
		mDb = getWritableDatabase();
		// Looks up a highscore row by remote id and reads at most one row.
		cu = mDb.query(TABLE_HIGHSCORE, null, COL_RID+"="+rid, null, null, null, null, "1");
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
		// dateFrom is compared directly with the stored finish values, so it must use the same
		// unit.
		String sqlDateFrom = " AND "+COL_FINISH+">="+dateFrom;
		
		String[] args = new String[]{String.valueOf(level)};
		// Scope 1 limits the list to this device's entries, scope 2 to other devices'. Any other
		// value returns all devices.
		if (scope == Ranking.SOURCE_LOCAL)
			scopeSelect = " AND "+COL_DEVICE+"=\""+Utils.getUniqueId()+"\"";
		else if (scope == Ranking.SOURCE_REMOTE)
		{
			// Remote scope passes the device id as a bound argument while local scope quotes it
			// into the SQL; args must follow the placeholders in order, level first and then
			// device.
			scopeSelect = " AND "+COL_DEVICE+"<>?";
			args = new String[]{String.valueOf(level), Utils.getUniqueId()};
		}
		else
			scopeSelect = "";
		
		// Best entries come first: fewest movements, ties broken by the latest finish. limit is
		// passed as the SQL LIMIT string, and null means no limit.
		cu = mDb.query(TABLE_HIGHSCORE, null, 
				COL_LEVEL+"=?"+scopeSelect+sqlDateFrom,
				args, null, null, 
				COL_MOVEMENTS+" ASC, "+COL_FINISH+" DESC", limit);
		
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
		// MAX over the remote ids gives the highest one stored; the -1 default stays only if the
		// cursor has no first row.
		String query = "SELECT MAX("+COL_RID+") FROM "+TABLE_HIGHSCORE;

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
		// A null where clause deletes every highscore row.
		mDb.delete(TABLE_HIGHSCORE, null, null);
	}

	public long saveEntry(RankingEntry entry)
	{
		long id = -1;
		ContentValues values = new ContentValues();
		values.put(COL_RID, entry.getRemoteId());
		values.put(COL_GID, entry.getGameId());
		values.put(COL_NAME, entry.getName());
		values.put(COL_DEVICE, entry.getDevice());
		values.put(COL_LEVEL, entry.getLevel());
		values.put(COL_MOVEMENTS, entry.getMovements());
		values.put(COL_FINISH, entry.getFinish());

		try 
		{
			mDb = getWritableDatabase();
			// A constraint failure, such as a duplicate remote id, is caught and -1 is returned.
			id = mDb.insertOrThrow(TABLE_HIGHSCORE, null, values);
		} 
		catch (SQLException e) 
		{
		}
		return id;
	}

	public void dumpGameTable()
	{
		mDb = getWritableDatabase();
		// getTable returns null for an empty table, so then only the trailing newline is logged.
		Cursor cu = getTable(mDb, TABLE_GAMES);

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
		Cursor cu = getTable(mDb, TABLE_HIGHSCORE);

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

		// Reads the cursor at its current position; the caller moves it. getColumnIndex gives -1
		// for a missing column, while the grid columns use the throwing variant.
		game.setId(cu.getLong(cu.getColumnIndex(COL_ID)));
		game.setGameId(cu.getLong(cu.getColumnIndex(COL_GID)));
		game.setRemoteId(cu.getLong(cu.getColumnIndex(COL_RID)));
		game.setLevel(cu.getInt(cu.getColumnIndex(COL_LEVEL)));
		game.setState(cu.getInt(cu.getColumnIndex(COL_STATE)));
		game.setMovements(cu.getInt(cu.getColumnIndex(COL_MOVEMENTS)));
		game.setStartDate(cu.getLong(cu.getColumnIndex(COL_START)));
		game.setFinishDate(cu.getLong(cu.getColumnIndex(COL_FINISH)));
		game.setName(cu.getString(cu.getColumnIndex(COL_NAME)));
		String grid = cu.getString(cu.getColumnIndexOrThrow(COL_GRID));
		game.decodePosition(grid, false);
		grid = cu.getString(cu.getColumnIndexOrThrow(COL_GRID_DEF));
		game.decodePosition(grid, true);

		return game;
	}
	
	private RankingEntry buildRankingEntry(Cursor cu)
	{
		RankingEntry entry = new RankingEntry();
		// The local row id is not copied; entries are found by remote id.
		entry.setGameId(cu.getLong(cu.getColumnIndex(COL_GID)));
		entry.setRemoteId(cu.getLong(cu.getColumnIndex(COL_RID)));
		entry.setLevel(cu.getInt(cu.getColumnIndex(COL_LEVEL)));
		entry.setMovements(cu.getInt(cu.getColumnIndex(COL_MOVEMENTS)));
		entry.setFinish(cu.getLong(cu.getColumnIndex(COL_FINISH)));
		entry.setName(cu.getString(cu.getColumnIndex(COL_NAME)));
		entry.setDevice(cu.getString(cu.getColumnIndex(COL_DEVICE)));
		
		return entry;
	}
}
