/*
 * Checks the launcher screen: SelectStageActivity lists the stages with only the first available,
 * and tapping a row opens SelectGameActivity for an available stage and nothing for a locked one.
 */
package nutzen.photopuzzle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.Stage;

import org.junit.Test;

public class StageListTest extends AppTestCase {

	@Test
	public void launcherShowsTheStagesWithOnlyTheFirstOpen() throws Exception {
		Activity home = launch();
		assertTrue(home instanceof SelectStageActivity);
		ListView list = (ListView) home.findViewById(R.id.stages);
		assertEquals(24, list.getCount());
		String[] names = { "Animals", "Cities", "Food", "Places", "Sports", "Transports" };
		// The 24 rows are six themes at sizes 3 to 6: row i has theme i % 6 and size 3 + i / 6, so
		// row 19 is Cities at 6x6.
		for (int i = 0; i < 24; i++) {
			Stage stage = (Stage) list.getItemAtPosition(i);
			int size = 3 + i / 6;
			assertEquals(names[i % 6], stage.getTranslatedName());
			assertEquals(size, stage.getLevel());
			// Theme 4, Sports, has three games; the others have six.
			assertEquals("0/" + (i % 6 == 4 ? 3 : 6), stage.getProgress());
			assertEquals(i == 0, stage.available());
		}
		// These read the drawn first row, so they check the row view and not only the adapter's
		// item.
		assertEquals("Animals", text(list.getChildAt(0), R.id.stage_name));
		assertEquals("3x3", text(list.getChildAt(0), R.id.stage_level));
		assertEquals("0/6", text(list.getChildAt(0), R.id.stage_progress));
	}

	@Test
	public void tappingAnOpenStageShowsItsPicturesAndALockedOneNothing() throws Exception {
		Activity home = launch();
		ListView list = (ListView) home.findViewById(R.id.stages);
		// Row 1 is locked, so tapping it starts no activity.
		tap(list, 1);
		assertNull(shadowOf(home).peekNextStartedActivity());
		tap(list, 0);
		Activity games = next(home);
		assertTrue(games instanceof SelectGameActivity);
		assertEquals("Animals", text(games, R.id.stage_name));
		assertEquals("3x3", text(games, R.id.stage_level));
		GridView grid = (GridView) games.findViewById(R.id.imggrid);
		assertEquals(6, grid.getChildCount());
		// A game not yet played shows its image with a colour filter and hides its stars.
		assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.game_image)).getColorFilter());
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.game_stars).getVisibility());
	}
}
