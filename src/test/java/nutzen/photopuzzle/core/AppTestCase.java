package nutzen.photopuzzle.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.Configuration;
import nutzen.photopuzzle.core.domain.Game;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.Stage;
import nutzen.photopuzzle.core.domain.StageController;
import nutzen.photopuzzle.core.manager.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.RankingServer;

/**
 * Starts each test on a new app: fresh singletons and an empty ranking server stand-in that the
 * configuration points at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
	protected RankingServer server;
	protected Context app;
	private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<ActivityController<? extends Activity>>();

	@Before
	public void newApp() throws Exception {
		joinAppThreads();
		closeDatabase();
		set(StageController.class, "instance", null);
		set(Stage.class, "COUNT_ID", 0);
		set(Game.class, "COUNT_ID", 0L);
		server = RankingServer.start(0);
		Configuration.getInstance().getConfig().server = server.getAddress();
		app = RuntimeEnvironment.getApplication();
	}

	/** Lets the app's threads end, and the next app open its own database. */
	@After
	public void endApp() throws Exception {
		joinAppThreads();
		server.stop();
		closeDatabase();
	}

	private static void closeDatabase() throws Exception {
		Field field = DBManager.class.getDeclaredField("dbmanager");
		field.setAccessible(true);
		if (field.get(null) != null)
			((DBManager) field.get(null)).close();
		field.set(null, null);
	}

	/** Waits for the app's own threads, which are unnamed (Thread-N). */
	static void joinAppThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().matches("Thread-\\d+"))
				thread.join(5000);
	}

	static void set(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Lets the app's threads and the main looper run until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the manifest's launcher activity. */
	Activity launch() throws Exception {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Shows the intent's activity over the current one, which stops, or goes if it finished. */
	Activity start(Intent intent) throws Exception {
		ActivityController<? extends Activity> top = task.peek();
		if (top != null) {
			top.pause().stop();
			if (top.get().isFinishing())
				task.pop().destroy();
		}
		task.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
		shadowOf(Looper.getMainLooper()).idle();
		return task.peek().get();
	}

	/** Starts the activity that the given one asked for last, once it has asked. */
	Activity next(Activity from) throws Exception {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Closes the top activity and brings back the one below it. */
	Activity back() {
		task.pop().pause().stop().destroy();
		task.peek().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return task.peek().get();
	}

	static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** The puzzle's surface, once Android has given it a 300 px square. */
	static View surface(Activity puzzle) {
		PuzzleSurface surface = (PuzzleSurface) ((ViewGroup) puzzle.findViewById(R.id.game_layout)).getChildAt(0);
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 300, 300);
		return surface;
	}

	/** Drags the tile in cell from (y * level + x) onto cell to. */
	static void drag(View surface, int level, int from, int to) {
		float cell = 300 / level;
		touch(surface, MotionEvent.ACTION_DOWN, (from % level + 0.5f) * cell, (from / level + 0.5f) * cell);
		touch(surface, MotionEvent.ACTION_MOVE, (to % level + 0.5f) * cell, (to / level + 0.5f) * cell);
		touch(surface, MotionEvent.ACTION_UP, (to % level + 0.5f) * cell, (to / level + 0.5f) * cell);
	}

	/** The drags, as {from, to} cells, that solve a 3x3 game, found breadth-first. */
	static List<int[]> solution(PlayGame game) {
		String start = game.encodePosition(false), goal = "0:1:2:3:4:5:6:7:-1";
		Map<String, String> before = new HashMap<String, String>();
		ArrayDeque<String> queue = new ArrayDeque<String>(List.of(start));
		before.put(start, start);
		while (!before.containsKey(goal)) {
			List<String> cells = Arrays.asList(queue.poll().split(":"));
			int empty = cells.indexOf("-1");
			for (int cell : new int[] { empty - 3, empty + 3, empty % 3 > 0 ? empty - 1 : -1, empty % 3 < 2 ? empty + 1 : -1 }) {
				if (cell < 0 || cell > 8)
					continue;
				List<String> next = new ArrayList<String>(cells);
				Collections.swap(next, empty, cell);
				if (before.putIfAbsent(String.join(":", next), String.join(":", cells)) == null)
					queue.add(String.join(":", next));
			}
		}
		LinkedList<int[]> drags = new LinkedList<int[]>();
		for (String state = goal; !state.equals(start); state = before.get(state))
			drags.addFirst(new int[] { Arrays.asList(state.split(":")).indexOf("-1"), Arrays.asList(before.get(state).split(":")).indexOf("-1") });
		return drags;
	}

	/** Opens a stage from the launcher's list. */
	Activity stage(int row) throws Exception {
		Activity home = launch();
		tap((ListView) home.findViewById(R.id.stages), row);
		return next(home);
	}

	/** Taps a picture of the stage and returns the puzzle that it opens. */
	Activity play(Activity stage, int picture) throws Exception {
		tap((GridView) stage.findViewById(R.id.imggrid), picture);
		return next(stage);
	}

	/** Solves the 3x3 puzzle by dragging its tiles and returns the screen that the last move opens. */
	Activity solve(Activity puzzle) throws Exception {
		View surface = surface(puzzle);
		for (int[] drag : solution(PlayGame.loadPlayGame()))
			drag(surface, 3, drag[0], drag[1]);
		return next(puzzle);
	}

	/** Pauses the top activity and brings it back. */
	void pauseAndResume() {
		task.peek().pause().resume();
	}
}
