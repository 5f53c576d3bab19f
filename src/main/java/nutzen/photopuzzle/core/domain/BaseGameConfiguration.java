/*
 * Holds the game's setup values; drawables gives one number per entry of names, at the same index.
 */
package nutzen.photopuzzle.core.domain;

public class BaseGameConfiguration {
	
	/* Server */ 
	public String server = "http://puzzle-server.example";
	/* Levels */
	public int[] levels = new int[]{ 3, 4, 5, 6 };
	/* Stages - Games */
	public String[] names = new String[]{ "animals", "cities", "food", "places", "sports", "transports" };
	public int[] drawables = new int[]{ 6, 6, 6, 6, 3, 6 };

}
