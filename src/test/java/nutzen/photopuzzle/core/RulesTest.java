/*
 * Checks puzzle rules on PlayGame and the stages from StageController: the shuffle, the encode and
 * decode round trip, when the next stage opens and how movements become stars. finish saves a
 * finished result for a stage game, and the stage and star checks then read those saved results
 * back.
 */
package nutzen.photopuzzle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nutzen.photopuzzle.core.domain.Game;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.Stage;
import nutzen.photopuzzle.core.domain.StageController;

import org.junit.Test;

public class RulesTest extends AppTestCase {

	/** Stores a finished result for the stage game. */
	private static void finish(Game game, int movements) {
		// Uses the game's own level and id so the result counts for that stage game.
		PlayGame result = PlayGame.newPlayGame(game.getLevel(), game.getId());
		result.setMovements(movements);
		result.finish();
		result.save();
	}

	@Test
	public void theShuffleKeepsEveryTileAndTheSolvableParity() {
		for (int level = 3; level <= 6; level++) {
			PlayGame game = PlayGame.newPlayGame(level, PlayGame.NO_GAME);
			List<Integer> tiles = new ArrayList<Integer>();
			for (String tile : game.encodePosition(false).split(":"))
				tiles.add(Integer.valueOf(tile));
			assertEquals(game.encodePosition(true), game.encodePosition(false));
			// The encoding runs row by row, so at level 4 an empty cell (-1) at x 1, y 2 sits at
			// index 9.
			assertEquals(-1, tiles.get(game.getEmptyY() * level + game.getEmptyX()).intValue());
			// Inversions leave out the empty cell; at width 4 with no inversions and the empty on
			// row 3 the sum is 3, odd, as (4 - 1) % 2 asks.
			int inversions = 0;
			for (int i = 0; i < tiles.size(); i++)
				for (int j = i + 1; j < tiles.size(); j++)
					if (tiles.get(i) > tiles.get(j) && tiles.get(j) >= 0)
						inversions++;
			// A legal move keeps this parity; the solved grid has it.
			assertEquals((level - 1) % 2, (inversions + (level % 2 == 0 ? game.getEmptyY() : 0)) % 2);
			// Sorted, the tiles must run from -1 to level² - 2 with each value once, so no tile is
			// lost or doubled.
			tiles.sort(null);
			for (int i = 0; i < tiles.size(); i++)
				assertEquals(i - 1, tiles.get(i).intValue());
		}
	}

	@Test
	public void aGridDecodesToWhatWasEncodedAndAWrongSizeIsRefused() {
		PlayGame game = PlayGame.newPlayGame(4, PlayGame.NO_GAME);
		PlayGame copy = new PlayGame();
		copy.setLevel(4);
		assertTrue(copy.decodePosition(game.encodePosition(false), false));
		assertTrue(copy.decodePosition(game.encodePosition(true), true));
		assertEquals(game.encodePosition(false), copy.encodePosition(false));
		assertEquals(game.getEmptyX(), copy.getEmptyX());
		assertEquals(game.getEmptyY(), copy.getEmptyY());
		// Four tiles fit a 2x2 grid, not 4x4, so decoding fails and the grid decoded before stays
		// in place.
		assertFalse(copy.decodePosition("0:1:2:-1", false));
		assertEquals(game.encodePosition(false), copy.encodePosition(false));
	}

	@Test
	public void theNextStageOpensAtSixtyPercentSolvedAndSaysSoOnce() {
		List<Stage> stages = StageController.getInstance().getStages();
		Stage first = stages.get(0), next = stages.get(1);
		// Stage 0 has six games: three solved is 50% and keeps stage 1 locked, while four is about
		// 67%.
		for (int i = 0; i < 3; i++)
			finish(first.getGames().get(i), 40);
		assertFalse(next.available());
		assertFalse(first.hasToUnlockNextStage());
		finish(first.getGames().get(3), 40);
		assertTrue(next.available());
		assertTrue(first.hasToUnlockNextStage());
		assertFalse(first.hasToUnlockNextStage());
		assertFalse(stages.get(2).available());
		assertEquals(PlayGame.NO_GAME, first.getGames().get(5).getBestResult());
	}

	@Test
	public void starsFollowTheLevelsThresholds() {
		List<Game> three = StageController.getInstance().getStages().get(0).getGames();
		List<Game> six = StageController.getInstance().getStages().get(18).getGames();
		int[][] results = { { 30, 3 }, { 31, 2 }, { 45, 2 }, { 46, 1 } };
		for (int i = 0; i < results.length; i++) {
			finish(three.get(i), results[i][0]);
			// The same counts times 20 at 6x6 give 3, 2, 1, 1 stars: 900 movements earns one star
			// where 45 earned two at 3x3.
			finish(six.get(i), results[i][0] * 20);
		}
		for (int i = 0; i < results.length; i++)
			assertEquals(results[i][1], three.get(i).getStars());
		assertEquals(Arrays.asList(3, 2, 1, 1), Arrays.asList(six.get(0).getStars(), six.get(1).getStars(), six.get(2).getStars(), six.get(3).getStars()));
		// A later result of 20 movements lifts this game from one star to three.
		finish(three.get(3), 20);
		assertEquals(3, three.get(3).getStars());
	}
}
