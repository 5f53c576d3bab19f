/*
 * Tests play from the stage screens. Opening a picture starts a new puzzle after a progress
 * dialog, and two quick taps start only one puzzle. The draw thread copes with a surface that has
 * no size yet. Only a tile dragged into the empty cell counts as a move, and Reset restores the
 * start. Solving four pictures of the first stage unlocks the next stage and shows stars and the
 * best score. Screens are driven through AppTestCase's task stack (stage, play, solve, back), and
 * PlayGame.loadPlayGame reads the stored game to check what each screen showed.
 */
package nutzen.photopuzzle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.StageController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends AppTestCase {

	@Test
	public void aPictureOpensANewPuzzleAfterTheProgressDialog() throws Exception {
		Activity puzzle = play(stage(0), 1);
		// The last dialog shown was the progress dialog, and it is hidden by the time the puzzle
		// screen is up.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Animals", text(puzzle, R.id.stage_name));
		assertEquals("3x3", text(puzzle, R.id.stage_level));
		assertEquals("Best: -", text(puzzle, R.id.best_result));
		assertEquals("Moves: 0", text(puzzle, R.id.movements));
		PlayGame game = PlayGame.loadPlayGame();
		assertEquals(1, game.getGameId());
		assertEquals(3, game.getLevel());
		assertFalse(game.isCompleted());
	}

	@Test
	public void twoQuickTapsOpenOnePuzzleAndAHideWithoutAShowDoesNothing() throws Exception {
		Activity stage = stage(0);
		// A hide broadcast with no dialog shown must neither fail nor start an activity.
		app.sendBroadcast(new Intent("nutzen.photopuzzle.core.HIDE_PROGRESS_DIALOG"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(stage).peekNextStartedActivity());
		// Both taps come before the app's threads have run, so the second one arrives while the
		// first is still opening.
		tap((GridView) stage.findViewById(R.id.imggrid), 0);
		tap((GridView) stage.findViewById(R.id.imggrid), 1);
		// Joining the app threads and then idling delivers to the main thread everything they
		// posted.
		joinAppThreads();
		shadowOf(Looper.getMainLooper()).idle();
		// There is exactly one start, for game 1, and no second start queued behind it.
		assertEquals(1, shadowOf(stage).getNextStartedActivity().getIntExtra("gameid", -1));
		assertNull(shadowOf(stage).peekNextStartedActivity());
		// No dialog is left on screen.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void theDrawThreadStartsBeforeTheSurfaceHasASizeAndShadowsEachGridLine() throws Exception {
		// As in a new process, no surface has had a size yet.
		set(PuzzleSurface.DrawThread.class, "mWidth", 0);
		set(PuzzleSurface.DrawThread.class, "mHeight", 0);
		set(PuzzleSurface.DrawThread.class, "mCellWidth", 0f);
		set(PuzzleSurface.DrawThread.class, "mCellHeight", 0f);
		Activity puzzle = play(stage(0), 0);
		PuzzleSurface surface = (PuzzleSurface) ((ViewGroup) puzzle.findViewById(R.id.game_layout)).getChildAt(0);
		// The screen, which Robolectric's holder lacks: it shows a copy of each posted frame.
		Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// Starts as a blank copy, so shown is never null before the first frame is posted.
		AtomicReference<Bitmap> shown = new AtomicReference<Bitmap>(frame.copy(Bitmap.Config.ARGB_8888, false));
		// Reports the surface as valid so the draw thread treats the screen as ready.
		Surface screen = new Surface() {
			public boolean isValid() {
				return true;
			}
		};
		set(PuzzleSurface.class, "mSurfaceHolder", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SurfaceHolder.class }, (holder, method, args) -> {
			// Copies the frame at post time, so later drawing into frame cannot change what was
			// shown.
			if (method.getName().equals("unlockCanvasAndPost"))
				shown.set(frame.copy(Bitmap.Config.ARGB_8888, false));
			// The proxy answers getSurface with the valid surface and lockCanvas with a canvas
			// over frame; every other holder method returns null.
			return method.getName().equals("getSurface") ? screen : method.getName().equals("lockCanvas") ? new Canvas(frame) : null;
		}));
		// Starts the draw thread while the cell sizes are still zero.
		surface.surfaceCreated(surface.getHolder());
		Field field = PuzzleSurface.class.getDeclaredField("mDrawThread");
		field.setAccessible(true);
		// mDrawThread is a static field, so it is read with get(null).
		Thread thread = (Thread) field.get(null);
		// Lets the thread run for a while with zero sizes before any size arrives.
		Thread.sleep(100);
		// Now reports the 300 px square, which makes each of the three cells 100 px wide.
		surface(puzzle);
		PlayGame game = PlayGame.loadPlayGame();
		// A cell's top-left corner is its column and row times 100; for example, an empty cell at
		// column 2, row 1 starts at (200, 100).
		int x = game.getEmptyX() * 100, y = game.getEmptyY() * 100, background = SettingsActivity.getColorBackground(app);
		// The centre of the empty cell shows the background once a sized frame has been posted.
		await(() -> shown.get().getPixel(x + 50, y + 50) == background);
		// The empty cell shows the shadows of its left and top lines.
		assertNotEquals(background, shown.get().getPixel(x + 1, y + 50));
		assertNotEquals(background, shown.get().getPixel(x + 50, y + 1));
		surface.surfaceDestroyed(surface.getHolder());
		// surfaceDestroyed must end the draw thread before it returns.
		assertFalse(thread.isAlive());
	}

	@Test
	public void onlyATileDraggedIntoTheEmptyCellMovesAndResetPutsTheStartBack() throws Exception {
		Activity puzzle = play(stage(0), 0);
		View surface = surface(puzzle);
		PlayGame start = PlayGame.loadPlayGame();
		int empty = start.getEmptyY() * 3 + start.getEmptyX();
		// This is a neighbour of the empty cell: the one on its left, or the one on its right when
		// the empty cell is in column 0.
		int near = empty % 3 > 0 ? empty - 1 : empty + 1;
		// The cell mirrored through the centre is never next to the empty cell. When the empty
		// cell is the centre, 8 - 4 = 4, so corner 0 is used instead.
		int far = 8 - empty == empty ? 0 : 8 - empty;

		// A drag that ends where it began is not a move.
		drag(surface, 3, near, near);
		// A tile that is not next to the empty cell cannot enter it.
		drag(surface, 3, far, empty);
		assertEquals("Moves: 0", text(puzzle, R.id.movements));
		drag(surface, 3, near, empty);
		assertEquals("Moves: 1", text(puzzle, R.id.movements));
		// Pausing and resuming lets the stored game be read back with the move in it.
		pauseAndResume();
		PlayGame moved = PlayGame.loadPlayGame();
		assertEquals(1, moved.getMovements());
		// The neighbour's tile now sits in the old empty cell, and the neighbour's cell is empty.
		assertEquals(start.getPosition(near % 3, near / 3), moved.getPosition(empty % 3, empty / 3));
		assertTrue(moved.isEmpty(near % 3, near / 3));

		// Reset zeroes the count, and after another pause the stored grid equals the start.
		shadowOf(puzzle).clickMenuItem(R.id.reset);
		assertEquals("Moves: 0", text(puzzle, R.id.movements));
		pauseAndResume();
		assertEquals(start.encodePosition(false), PlayGame.loadPlayGame().encodePosition(false));
	}

	@Test
	public void solvingMostOfAStageOpensTheNextAndShowsStarsAndTheBest() throws Exception {
		Activity stage = stage(0);
		// Holds picture 0's move count, which the best score and the star count are later checked
		// against.
		int firstMoves = 0;
		Activity complete = null;
		for (int picture = 0; picture < 4; picture++) {
			complete = solve(play(stage, picture));
			assertTrue(complete instanceof CompleteActivity);
			int moves = PlayGame.getPlayGame(complete.getIntent().getLongExtra("gameid", -1)).getMovements();
			firstMoves = picture == 0 ? moves : firstMoves;
			assertEquals("Solved in " + moves + " moves", text(complete, R.id.movements));
			assertEquals("YourName", text(complete, R.id.name));
			// The toast comes only after the fourth solve, so four solved pictures open the next
			// stage.
			assertEquals(picture < 3 ? null : "A new stage is open", ShadowToast.getTextOfLatestToast());
			complete.findViewById(R.id.cont).performClick();
			// For the first three solves, Continue finishes the complete screen and back returns
			// to the stage.
			if (picture < 3) {
				assertTrue(complete.isFinishing());
				stage = back();
			}
		}
		// After the fourth solve a rating dialog is up; its positive button opens the store page.
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=nutzen.photopuzzle", shadowOf(complete).getNextStartedActivity().getDataString());
		complete.findViewById(R.id.cont).performClick();
		assertTrue(complete.isFinishing());

		stage = back();
		GridView grid = (GridView) stage.findViewById(R.id.imggrid);
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.game_stars).getVisibility());
		assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.game_image)).getColorFilter());
		int stars = StageController.getInstance().getGame(0).getStars();
		// Picture 0 earns 3 stars at 30 moves or fewer, and 2 stars otherwise.
		assertEquals(firstMoves <= 30 ? 3 : 2, stars);
		// The stars image uses the drawable indexed by the star count; index 0 is never used.
		assertEquals(new int[] { 0, R.drawable.stars1, R.drawable.stars2, R.drawable.stars3 }[stars], shadowOf(((ImageView) grid.getChildAt(0).findViewById(R.id.game_stars)).getDrawable()).getCreatedFromResId());
		// Picture 4, which was not solved, shows no stars.
		assertEquals(View.INVISIBLE, grid.getChildAt(4).findViewById(R.id.game_stars).getVisibility());
		assertEquals("Best: " + firstMoves, text(play(stage, 0), R.id.best_result));

		// Backing out of the puzzle and then the stage returns to the launcher, where row 1 now
		// opens the next stage.
		back();
		Activity home = back();
		tap((ListView) home.findViewById(R.id.stages), 1);
		assertEquals("Cities", text(next(home), R.id.stage_name));
	}
}
