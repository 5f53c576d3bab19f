/*
 * Models one sliding-tile puzzle session on a square grid whose side is the level, with one BLANK
 * cell that tiles slide into. A new game builds the solved grid row by row, shuffles it with
 * random legal moves, keeps that shuffled grid as the default for reset, saves itself and records
 * its id in shared preferences as the last game. Moves go through swapCells and the empty-cell
 * tracking, and isCompleted checks for the solved order. Saving goes to the database first and
 * falls back to a shared-preferences snapshot, and loading tries the same two stores in the same
 * order.
 */
package nutzen.photopuzzle.core.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.List;

import nutzen.photopuzzle.core.manager.DBManager;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayGame implements Constants
{
	//constantes
	public static long NO_GAME = -1;
	/**
	 * Shared by every instance and recomputed by initGrid from the level being initialised.
	 */
	private static int GEN_MOVS = 35;
	private static final int GEN_MOVS_PER_CELL = 35;

	//atributos
	private long mId = NO_GAME;
	private long mGameId = NO_GAME;
	private int mLevel = LEVEL_DEFAULT;
	private int mState = STATE_DEFAULT;
	private int mMovements = 0;
	private int[][] mGrid;
	private int[][] mDefaultGrid;
	private long mStart = 0;
	private long mFinish = 0;
	private long mRemoteId = NO_GAME;
	private String mName = null;
	/**
	 * Field initialisers run in order, so these use the mLevel value set above: the empty cell
	 * starts bottom-right.
	 */
	private int mLastEmptyX = mLevel -1;
	private int mLastEmptyY = mLevel -1;
	private int mEmptyX = mLevel -1;
	private int mEmptyY = mLevel -1;

	//gestion
	public static PlayGame loadPlayGame()
	{
		// The database lookup uses the id stored under SP_LAST_GAME, and the preferences snapshot
		// is read only when that lookup returns null.
		PlayGame game = loadFromDB();
		if (game == null)
			game = loadFromSP();
		return game;
	}

	public static PlayGame getPlayGame(long id)
	{
		return DBManager.getInstance().getGame(id);
	}

	public static PlayGame newPlayGame(int lvl, long gameid)
	{
		return new PlayGame(lvl, gameid);
	}
	
	public static long continuePlayGame()
	{
		// The id stored in preferences wins, and the database's continue id is used only when
		// preferences hold NO_GAME.
		long id = DBManager.getInstance().continueGame();
		Context c = Utils.getContext();
		SharedPreferences sp = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		long spId = sp.getLong(SP_LAST_GAME, PlayGame.NO_GAME);
		if (spId == PlayGame.NO_GAME)
			spId = id;
		return spId;
	}

	public PlayGame()
	{
	}

	private PlayGame(int level, long gameId)
	{
		mLevel = level;
		mGameId = gameId;
		initGrid(true);
		mMovements = 0;
		mStart = System.currentTimeMillis() / 1000;
		mState = STATE_PLAYING;
		// save must run first because it assigns mId, which is then stored as the last game so
		// loadPlayGame can find it.
		save();
		//guardar el ide de juego
		Context context = Utils.getContext();
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putLong(SP_LAST_GAME, mId).commit();
	}

	//getters y setters
	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		mId = id;
	}

	public int getLevel()
	{
		return mLevel;
	}

	public void setLevel(int level)
	{
		mLevel = level;
	}

	public int getMovements()
	{
		return mMovements;
	}

	public void setMovements(int movements)
	{
		mMovements = movements;
	}

	public void incrementMovements()
	{
		mMovements += 1;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public int getState()
	{
		return mState;
	}

	public void setState(int state)
	{
		mState = state;
	}

	public long getGameId()
	{
		return mGameId;
	}

	public void setGameId(long gameId)
	{
		mGameId = gameId;
	}

	public long getRemoteId()
	{
		return mRemoteId;
	}

	public void setRemoteId(long remoteId)
	{
		mRemoteId = remoteId;
	}

	public long getStartDate()
	{
		return mStart;
	}

	public void setStartDate(long start)
	{
		mStart = start;
	}

	public long getFinishDate()
	{
		return mFinish;
	}

	public void setFinishDate(long finish)
	{
		mFinish = finish;
	}

	public void initGrid(boolean init)
	{
		// Shuffle length grows with the square of the side, so level 3 gives 3 * 35 * 3 = 315
		// random moves.
		GEN_MOVS = mLevel * GEN_MOVS_PER_CELL * mLevel;
		mEmptyX = mEmptyY = mLastEmptyX = mLastEmptyY = mLevel -1;
		int count = 0;
		// mGrid gets the solved order 0..n²-1 row by row, while mDefaultGrid stays zero-filled
		// until generate or decodePosition sets it.
		mGrid = new int[mLevel][];
		mDefaultGrid = new int[mLevel][];
		for(int y = 0; y < mLevel; ++y)
		{
			mGrid[y] = new int[mLevel];
			mDefaultGrid[y] = new int[mLevel];
			for(int x = 0; x < mLevel; ++x)
				mGrid[y][x] = count++;
		}
		mGrid[mLevel -1][mLevel - 1] = BLANK;

		if (init)
			generate();
	}

	public boolean isCompleted()
	{
		// Cell i sits at row i/level and column i%level, so at level 3 value 5 must be at row 1,
		// column 2, and the last cell must be BLANK.
		for(int i = 0; i < mLevel * mLevel -1; ++i)
			if (mGrid[i/mLevel][i%mLevel] != i)
				return false;
		return (mGrid[mLevel-1][mLevel-1] == BLANK);
	}

	public boolean isMovable(int x, int y)
	{		
		// A Manhattan distance of 1 means the cell is directly beside the empty cell, never
		// diagonal.
		return (distance(x, y) == 1);
	}

	public int distance(int x, int y)
	{
		return (Math.abs(mEmptyX - x) + Math.abs(mEmptyY - y));
	}

	public int getMovementDirection(int x, int y)
	{
		// Gives the way a tile would travel toward the empty cell along a shared row or column at
		// any distance, so a tile left of the blank (difX >= 1) moves right, and a tile not in
		// line with it gives DIRECTION_NONE.
		int dir = DIRECTION_NONE;
		int difX = mEmptyX - x;
		int difY = mEmptyY - y;
		if( difX >= 1 && difY == 0)	
			dir = DIRECTION_RIGHT;	
		else if( difX <= -1 && difY == 0)
			dir = DIRECTION_LEFT;	
		else if(difY >= 1 && difX == 0)
			dir = DIRECTION_DOWN;
		else if(difY <= -1 && difX == 0)
			dir = DIRECTION_UP;
		return dir;
	}

	public boolean isHorizontalMovement(int dir)
	{
		return (dir == DIRECTION_RIGHT || dir == DIRECTION_LEFT);		
	}

	public boolean isEmpty(int x, int y)
	{
		return (x == mEmptyX && y == mEmptyY);
	}

	public void swapCells(int x, int y, int emptyX, int emptyY)
	{
		int aux = mGrid[y][x];
		mGrid[y][x] = mGrid[emptyY][emptyX];
		mGrid[emptyY][emptyX] = aux;
		
		// After the swap, whichever of the two cells now holds BLANK becomes the tracked empty
		// cell.
		if (mGrid[y][x] == BLANK)
		{
			updateEmptyCell(x, y);
		}
		else if (mGrid[emptyY][emptyX] == BLANK)
		{
			updateEmptyCell(emptyX, emptyY);
		}
	}
	    
	public void generate()
	{
		// Each step slides a random neighbour of the blank into it, so the result is reachable
		// from the solved grid by legal moves.
		for( int i = 0; i < GEN_MOVS; ++i)
		{
			// generar movimiento
			List<Integer> movables = getAdjacent();
			int rand = (int)(Math.random() * movables.size());
			int start = movables.get(rand);
			int oX = start % mLevel;
			int oY = start / mLevel;
			move(oX, oY);
		}
		updateEmptyCell();
		// The shuffled grid becomes the default that reset restores and that encodePosition(true)
		// saves.
		copyPosition(mGrid, mDefaultGrid);
	}

	private void move(int oX, int oY)
	{
        swapCells(oX, oY, mEmptyX, mEmptyY);
        updateEmptyCell(oX, oY);
	}

	private List<Integer> getAdjacent()
	{
		// Candidates are encoded as y*level+x, so at level 4 the cell (1,2) is 9 and is decoded by
		// generate as 9%4 = 1, 9/4 = 2.
		List<Integer> movables = new ArrayList<Integer>();

		for(int y = 0; y < mLevel; ++y)
			for(int x = 0; x < mLevel; ++x)
				if (isMovable(x, y))
					movables.add((y*mLevel) +x);
		return movables;
	}

	public void updateEmptyCell()
	{
		//recorrer para buscar vacio
		for(int y = 0; y < mLevel; ++y)
		{
			for(int x = 0; x < mLevel; ++x)
			{
				if (mGrid[y][x] == BLANK)
				{
					updateEmptyCell(x,y);
					return;
				}
			}
		}
		// With no BLANK in the grid, the empty cell falls back to the bottom-right corner.
		updateEmptyCell(mLevel -1, mLevel -1);		
	}

	public void updateEmptyCell(int x, int y)
	{
		// The previous empty position is kept so callers can read where the blank came from.
		mLastEmptyX = mEmptyX;
		mLastEmptyY = mEmptyY;
		mEmptyX = x;
		mEmptyY = y;
	}

	public int getEmptyX()
	{
		return mEmptyX;
	}

	public int getEmptyY()
	{
		return mEmptyY;
	}

	public int getLastEmptyX()
	{
		return mLastEmptyX;
	}

	public int getLastEmptyY()
	{
		return mLastEmptyY;
	}

	private void copyPosition(int[][]src, int dst[][])
	{
		if (src != null)
		{
			if (dst == null) dst = new int[mLevel][];
			for(int y = 0; y < mLevel; ++y)
			{
				// Values are written into dst's existing rows, so code holding dst sees the
				// restored grid.
				if (dst[y] == null) dst[y] = new int[mLevel];
				for(int x = 0; x < mLevel; ++x)
					dst[y][x] = src[y][x];
			}
		}
	}

	public void reset()
	{
		mMovements = 0;
		copyPosition(mDefaultGrid, mGrid);
		updateEmptyCell();
		// Clears the previous empty position so no earlier move appears recorded after a reset.
		mLastEmptyX = mEmptyX;
		mLastEmptyY = mEmptyY;
	}
	
	public String encodePosition(boolean def)
	{
		int[][] pos = (def) ? mDefaultGrid : mGrid;
		
		StringBuilder output = new StringBuilder();
		for(int y = 0; y < mLevel; ++y)
		{
			for(int x = 0; x < mLevel; ++x)
				output.append(pos[y][x]).append(":");
		}
		// Row-major values joined by ":", with the trailing separator dropped, so a 2x2 grid
		// yields four numbers such as "a:b:c:d".
		return output.substring(0, output.length()-1);
	}
	
	//stateful method
	public boolean decodePosition(String str, boolean def)
	{
		if (str != null)
		{
			// mLevel must already be set, because the token count and grid size come from it.
			int[][] tgr = new int[mLevel][mLevel];

			int count = 0;
			String arr[] = str.split(":");
			
			// A token count other than level² leaves both grids unchanged and returns false. An
			// empty string splits into one token, so it fails for any level above 1.
			if (mLevel * mLevel == arr.length)
			{
				for(int y = 0; y < mLevel; ++y)
				{
					for(int x = 0; x < mLevel; ++x)
					{
						int t = Integer.parseInt(arr[count++]);
						tgr[y][x] = t;
						// The empty cell is updated while parsing, before mGrid itself is
						// replaced.
						if (t == BLANK && !def)
							updateEmptyCell(x, y);
					}
				}
				if (def) mDefaultGrid = tgr;
				else mGrid = tgr;
				return true;
			}
		}
		
		return false;
	}

	public int getPosition(int x, int y)
	{
		return mGrid[y][x];
	}

	public static boolean areOpposites(int dir1, int dir2)
	{
		int joint = dir1 | dir2;
		return (joint == 3 || joint == 12);
	}

	/**************************************************/
	/*                PERSISTENCIA                    */
	/*************************************************/
	public boolean save()
	{
		long id = saveIntoDB();
		//si se salva en la base de datos no se usan shared preferences
		if (id < 0) saveIntoSP();
		// mId is replaced only when the database returns a non-negative id, and the method returns
		// true either way.
		mId = (id >= 0) ? id : mId;
		return true;
	}
	
	private long saveIntoDB()
	{
		return DBManager.getInstance().saveGame(this);
	}
	
	private void saveIntoSP()
	{
		Context context = Utils.getContext();
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Each value is committed separately, and the stored grids are the current and default
		// positions.
		sp.edit().putLong(SP_GAME_ID, mGameId).commit();
		sp.edit().putInt(SP_LEVEL, mLevel).commit();
		sp.edit().putInt(SP_MOVS, mMovements).commit();
		sp.edit().putString(SP_POSITION, encodePosition(false)).commit();
		sp.edit().putString(SP_DEFAULT_POSITION, encodePosition(true)).commit();
	}
	
	private static PlayGame loadFromDB()
	{
		Context context = Utils.getContext();
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// When there are no preferences the lookup falls back to NO_GAME.
		long spId = (sp == null) ? NO_GAME : sp.getLong(SP_LAST_GAME, NO_GAME);
		return DBManager.getInstance().getGame(spId);
	}
	
	private static PlayGame loadFromSP()
	{
		PlayGame game = null;
		Context context = Utils.getContext();
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null)
		{
			long spId = sp.getLong(SP_LAST_GAME, NO_GAME);
			// A snapshot is rebuilt only when a non-negative last-game id is stored.
			if (spId >= 0)
			{
				game = new PlayGame();
				game.mId = spId;
				game.mGameId = sp.getLong(SP_GAME_ID, NO_GAME);
				// The level is restored before decodePosition, which sizes its grid from mLevel.
				game.mLevel = sp.getInt(SP_LEVEL, LEVEL_DEFAULT);
				game.mMovements = sp.getInt(SP_MOVS, 0);
				game.decodePosition(sp.getString(SP_POSITION, ""), false);
				game.decodePosition(sp.getString(SP_DEFAULT_POSITION, ""), true);
			}
		}
		return game;
	}

	public void finish()
	{
		mState = STATE_FINISHED;
		// Only updates memory and does not save, while finish(String) saves but does not set the
		// finish time.
		mFinish = System.currentTimeMillis() / 1000;
	}
	
	public boolean finish(String name)
	{
		mName = name;
		mState = STATE_FINISHED;
		save();
		//guardar el ide de juego
		Context context = Utils.getContext();
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		// Clearing the last-game id keeps loadPlayGame from resuming a finished game.
		edit.putLong(SP_LAST_GAME, NO_GAME).commit();
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[id ").append(getId()).append("]");
		sb.append("[rid ").append(getRemoteId()).append("]");
		sb.append("[gid ").append(getGameId()).append("]");	
		sb.append("[").append(getName()).append("]");	//nombre
		sb.append("[lvl ").append(getLevel()).append("]");	//level
		sb.append("[mov ").append(getMovements()).append("]");
		sb.append("[st ").append(getState()).append("]");	//state
		sb.append("[").append(Utils.getDate(getStartDate()));
		sb.append("-").append(Utils.getDate(getFinishDate())).append("]");//fechas	
		if(mGrid != null && mDefaultGrid != null)
		{			
			sb.append("[dgr").append(encodePosition(true)).append("]");
			sb.append("-[fgr").append(encodePosition(false)).append("]");
		}
		return sb.toString();
	}

	/*JSON Codification*/
	public JSONObject toJSON()
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("name", mName);
			jo.put("level", mLevel);
			jo.put("movements", mMovements);
			// The finish time in epoch seconds is sent as "date". A JSONException is swallowed, so
			// the object may be partial.
			jo.put("date", mFinish);
			jo.put("game_id", mGameId);
			jo.put("local_id", mId);
		}
		catch(JSONException e)
		{
		}
		return jo;
	}
}
