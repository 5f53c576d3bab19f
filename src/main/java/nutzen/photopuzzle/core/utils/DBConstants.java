/*
 * Names the database file, its schema version, and the table and column names used to address the
 * game, games, highscore and ranking tables.
 */
package nutzen.photopuzzle.core.utils;

public interface DBConstants {
	public static final String DB_FILENAME = "byp.db";
	public static final int DB_VERSION = 4;
	
	// Generic
	public static final String COL_NAME = "name";
	/**
	 * Several names repeat across groups: COL_LEVEL, COL_GAME_LEVEL and COL_RANKING_LEVEL are all
	 * "level", and COL_GAME_ID and COL_RANKING_ID are both "_id". The groups therefore differ by
	 * table, not by string.
	 */
	public static final String COL_ID = "id";
	public static final String COL_LEVEL = "level";
	public static final String COL_GRID = "grid";
	
	// Default
	public static final String COL_GRID_DEF = "grid_default";
	public static final String COL_START = "started";
	public static final String COL_MOVEMENTS = "movements";
	public static final String COL_DEVICE = "device";
	public static final String COL_FINISH = "finished";
	public static final String COL_STATE = "state";

	// Tables
	public static final String TABLE_HIGHSCORE = "highscore";
	public static final String TABLE_RANKING = "ranking";
	public static final String TABLE_GAME = "game";
	public static final String TABLE_GAMES = "games";
	
	// Highscore
	public static final String COL_GID = "game_id";
	public static final String COL_RID = "remote_id";

	// Game
	public static final String COL_GAME_ID = "_id";
	public static final String COL_GAME_LEVEL = "level";
	public static final String COL_GAME_GRID = "grid";
	/**
	 * The game table's default grid column is "defaultGrid", while COL_GRID_DEF is "grid_default";
	 * these are different column names.
	 */
	public static final String COL_GAME_DEFAULT_GRID = "defaultGrid";
	public static final String COL_GAME_MOVS = "movs";
	
	// Ranking
	public static final String COL_RANKING_ID = "_id";
	public static final String COL_RANKING_NAME = "name";	
	public static final String COL_RANKING_DATE = "date";
	public static final String COL_RANKING_LEVEL = "level";
	public static final String COL_RANKING_MOVS = "movs";
}
