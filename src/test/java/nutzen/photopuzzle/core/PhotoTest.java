/*
 * Tests that a photo from the camera or from a content provider becomes a free game of the size
 * picked in the level dialog, and that Continue reopens the saved game. Two test providers serve a
 * PNG written to the app's files directory. Gallery answers the query with a DATA column holding
 * the file path; Stream answers with no columns and gives the bytes through openFile. Each route
 * ends in chooseLevel, which waits for the level dialog, clicks a size and starts the puzzle the
 * launcher asked for. assertPicture then reads back the stored puzzle.jpg.
 */
package nutzen.photopuzzle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.PlayGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PhotoTest extends AppTestCase {

	/** The gallery's provider: its DATA column gives the image file. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath() });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A provider that gives no file path, only the image's content. */
	public static class Stream extends Gallery {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has no DATA column, so a path cannot be read from it and only openFile
			// yields the image.
			return new MatrixCursor(new String[0]);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the same file that Gallery's path points at, opened read-only.
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	private static Bitmap photo(int color) {
		// One solid colour lets any sampled pixel stand for the whole picture.
		Bitmap photo = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		return photo;
	}

	/** Hands the launcher the camera's photo and picks the size at the given place of the level dialog. */
	private Activity cameraPuzzle(Activity home, int size) throws Exception {
		home.findViewById(R.id.makephoto).performClick();
		Intent capture = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// ACTION_IMAGE_CAPTURE without an output URI returns its bitmap in the "data" extra, which
		// is simulated here.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo(Color.RED)));
		return chooseLevel(home, size);
	}

	private Activity chooseLevel(Activity home, int size) throws Exception {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise the click
		// could land on a progress dialog instead of the level list.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// In these tests item 0 gives 3x3, item 1 gives 4x4 and item 2 gives 5x5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(size);
		return next(home);
	}

	/** The puzzle's picture, as the photo thread stored it, is the photo's colour. */
	private void assertPicture(int color) {
		int pixel = BitmapFactory.decodeFile(new File(app.getFilesDir(), "puzzle.jpg").getPath()).getPixel(10, 10);
		// JPEG compression shifts channel values, so each channel is snapped to 0 or 255 at 128. A
		// decoded (3, 1, 250) becomes (0, 0, 255), which equals Color.BLUE.
		assertEquals(color, Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255));
	}

	private static void assertFreeGame(Activity puzzle, String size) {
		assertEquals("Your photo", text(puzzle, R.id.stage_name));
		assertEquals(size, text(puzzle, R.id.stage_level));
		assertEquals("Best: -", text(puzzle, R.id.best_result));
		assertEquals("Moves: 0", text(puzzle, R.id.movements));
	}

	/** Picks the photo file of that colour through the provider and returns the puzzle of the chosen size. */
	private Activity galleryPuzzle(String provider, int color, int size) throws Exception {
		// try-with-resources closes the stream, so the whole file is written before the app reads
		// it.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "photo.png"))) {
			photo(color).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity home = launch();
		home.findViewById(R.id.choosephoto).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's result carries only the content URI, and the provider registered under
		// that authority resolves it.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + provider + "/photo.png")));
		return chooseLevel(home, size);
	}

	@Test
	public void aGalleryPhotoBecomesAFreeGameOfTheChosenSize() throws Exception {
		// Registers the provider under the authority that galleryPuzzle builds into the URI.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		assertFreeGame(galleryPuzzle("gallery", Color.BLUE, 2), "5x5");
		assertEquals(5, PlayGame.loadPlayGame().getLevel());
		assertPicture(Color.BLUE);
	}

	@Test
	public void aPhotoWithoutAFilePathIsReadFromItsContent() throws Exception {
		Robolectric.setupContentProvider(Stream.class, "stream");
		assertFreeGame(galleryPuzzle("stream", Color.GREEN, 0), "3x3");
		assertPicture(Color.GREEN);
	}

	@Test
	public void aCameraPhotoBecomesAFreeGame() throws Exception {
		assertFreeGame(cameraPuzzle(launch(), 0), "3x3");
		assertPicture(Color.RED);
	}

	@Test
	public void continueReopensTheSavedGameWithItsSizeGridAndMoves() throws Exception {
		Activity home = launch();
		home.findViewById(R.id.cont).performClick();
		// With no saved game yet, Continue starts nothing.
		assertNull(shadowOf(home).peekNextStartedActivity());
		Activity puzzle = cameraPuzzle(home, 1);
		PlayGame start = PlayGame.loadPlayGame();
		// This is the empty cell's row-major index on the 4x4 board; for example, x 3 and y 2 give
		// 11.
		int empty = start.getEmptyY() * 4 + start.getEmptyX();
		// Drags the left neighbour into the empty cell, or the right one when the empty cell is in
		// column 0, so exactly one move is made.
		drag(surface(puzzle), 4, empty % 4 > 0 ? empty - 1 : empty + 1, empty);
		// Back leaves the puzzle, and the position read next is the one Continue must restore.
		home = back();
		String saved = PlayGame.loadPlayGame().encodePosition(false);

		home.findViewById(R.id.cont).performClick();
		puzzle = next(home);
		assertEquals("4x4", text(puzzle, R.id.stage_level));
		assertEquals("Moves: 1", text(puzzle, R.id.movements));
		// A further pause and resume must not change the stored grid or move count.
		pauseAndResume();
		assertEquals(saved, PlayGame.loadPlayGame().encodePosition(false));
		assertEquals(1, PlayGame.loadPlayGame().getMovements());
	}
}
