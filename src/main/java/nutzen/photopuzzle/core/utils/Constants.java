/*
 * Holds the shared integer codes and string keys the puzzle code uses for the blank cell, move
 * directions, image size limits, dialogs, broadcasts, game states, intent extras and shared
 * preferences. Code reaches them by implementing the interface or naming them through it. None of
 * the constants carry behaviour.
 */
package nutzen.photopuzzle.core.utils;

public interface Constants {


	/* IDs Puzzle */
	
	/** Casilla Vacia */
	public static final int BLANK = -1;

	/** Direccion **/
	public static final int DIRECTION_NONE = 0;
	/**
	 * Direction codes are distinct powers of two, so several can be OR-ed into one int and tested
	 * with AND; for example UP|LEFT = 5, and NONE (0) is the empty set.
	 */
	public static final int DIRECTION_UP = 1;
	public static final int DIRECTION_DOWN = 2;
	public static final int DIRECTION_LEFT = 4;
	public static final int DIRECTION_RIGHT = 8;
	
	/** Camara **/
	public static final long MAX_FILE_SIZE = 10240000L;

	public static final int PICK_FILE = 1;
	public static final int PICK_CAMERA = 2;

	public static final String SHOW_PROGRESS_DIALOG = "nutzen.photopuzzle.core.SHOW_PROGRESS_DIALOG";

	public static final String SHOW_LEVEL_DIALOG = "nutzen.photopuzzle.core.SHOW_LEVEL_DIALOG";

	/** Estados / Acciones Dialogs **/
	
	public static final int DIALOG_CHOOSE_LEVEL = 0;
	/* Continuar partida - Completar partida */
	public static final int DIALOG_COMPLETE_GAME = 1;
	/**
	 * Has the same value 1 as DIALOG_COMPLETE_GAME, so both names select the same dialog id.
	 */
	public static final int DIALOG_CONTINUE_GAME = DIALOG_COMPLETE_GAME;
	public static final int DIALOG_CHOOSE_PERIOD = 2;
	/* Eligir fuente de imagen */
	public static final int DIALOG_CHOOSE_SOURCE = 3;

	public static final String GAME_ID = "gameid";
	public static final String STAGE_NAME = "stagename";
	public static final String RANKING_UPDATED = "nutzen.photopuzzle.core.RANKING_UPDATED";
	public static final String RANKING_ERROR = "nutzen.photopuzzle.core.RANKING_ERROR";
	public static final String HIDE_PROGRESS_DIALOG = "nutzen.photopuzzle.core.HIDE_PROGRESS_DIALOG";
	public static final String SEND_GAME_UPDATED = "nutzen.photopuzzle.core.SEND_GAME_UPDATED";
	public static final String SEND_GAME_ERROR = "nutzen.photopuzzle.core.SEND_GAME_ERROR";

	public static final String DATE_FORMAT = "dd-MM-yy";
	
	/** Default level */
	public static final int LEVEL_DEFAULT = 3;
	
	/** Puzzle states */
	public static final int STATE_DISCARD = 0;
	public static final int STATE_DEFAULT = 1;
	/**
	 * STATE_DEFAULT and STATE_PLAYING are both 1, so a game in the default state compares equal to
	 * one being played.
	 */
	public static final int STATE_PLAYING = 1;
	public static final int STATE_FINISHED = 2;

	/** Intent Constants */
	public static final String LEVEL = "LEVEL";	
	public static final String NEW_GAME_FLAG = "newgame";
	
	/** Shared Preferences Functions */
	public static final String PREFERENCES = "prefs";
	
	public static final String SP_DEFAULT_POSITION = "defaultPosition";
	/**
	 * Same string as GAME_ID, so the intent extra and the preference key share one name.
	 */
	public static final String SP_GAME_ID = "gameid";
	public static final String SP_MOVS = "movs";
	public static final String SP_LEVEL = "level";
	public static final String SP_POSITION = "position";
	public static final String SP_ID = "id";
	public static final String SP_LAST_GAME = "lastGame";
	
}
