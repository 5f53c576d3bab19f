/*
 * Drives SettingsActivity under Robolectric: opens it from the home screen's settings menu item,
 * turns hints off by tapping the list's first row, and picks a background colour in the dialog the
 * third row opens. Both results are read back through SettingsActivity's static getters.
 */
package nutzen.photopuzzle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import nutzen.photopuzzle.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestCase {

	@Test
	public void settingsFromTheMenuSwitchHintsAndPickTheBackgroundColour() throws Exception {
		Activity home = launch();
		shadowOf(home).clickMenuItem(R.id.settings);
		Activity settings = next(home);
		assertTrue(settings instanceof SettingsActivity);
		ListView list = (ListView) settings.findViewById(android.R.id.list);

		assertTrue(SettingsActivity.showHints(app));
		tap(list, 0);
		assertFalse(SettingsActivity.showHints(app));

		tap(list, 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> bars = new ArrayList<SeekBar>();
		collect(dialog.getWindow().getDecorView(), bars);
		// The dialog has a red, a green and a blue bar in that order, so progress 10, 200, 30
		// gives rgb(10, 200, 30).
		assertEquals(3, bars.size());
		bars.get(0).setProgress(10);
		bars.get(1).setProgress(200);
		bars.get(2).setProgress(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the OK click posted to the main thread before the colour is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.rgb(10, 200, 30), SettingsActivity.getColorBackground(app));
	}

	/**
	 * Walks the views depth first in child order, so the bars come back in layout order.
	 */
	private static void collect(View view, List<SeekBar> bars) {
		if (view instanceof SeekBar)
			bars.add((SeekBar) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), bars);
	}
}
