/*
 * Shows the filter preference screen from R.xml.filters and offers static helpers that read and
 * write three options, level, period and source, in the default shared preferences. Each option is
 * stored as a one-letter prefix followed by a number, such as "L3". Setters prepend the prefix and
 * getters strip it and parse the rest, so values written by the setters read back as the same
 * ints.
 */
package nutzen.photopuzzle.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.utils.Constants;

public class FilterActivity extends SherlockPreferenceActivity implements Constants{
	/**
	 * Each prefix must match the first letter of its default, since getters cut exactly
	 * prefix.length() characters.
	 */
	private static final String LEVEL_PREFIX = "L";
	private static final String OPT_LEVEL = "showlevel";
	/**
	 * With nothing stored, getLevel parses this default and returns 3.
	 */
	private static final String OPT_LEVEL_DEF = "L3";
	private static final String OPT_PERIOD = "showperiod";
	private static final String OPT_PERIOD_DEF = "P2";
	private static final String OPT_SOURCE = "showsource";
	private static final String OPT_SOURCE_DEF = "S0";
	private static final String PERIOD_PREFIX = "P";
	private static final String SOURCE_PREFIX = "S";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.filters);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public static int getLevel(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sp.getString(OPT_LEVEL, OPT_LEVEL_DEF);
		// "L3".substring(1) gives "3", parsed to 3; a stored value whose tail is not an integer
		// throws NumberFormatException.
		return Integer.parseInt(value.substring(LEVEL_PREFIX.length()));
	}

	public static void setLevel(Context context, int level){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // setLevel(context, 4) stores "L4"; commit writes synchronously.
        sp.edit().putString(OPT_LEVEL, LEVEL_PREFIX + level).commit();
	}

	public static int getPeriod(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sp.getString(OPT_PERIOD, OPT_PERIOD_DEF);
		// With nothing stored, the "P2" default yields 2.
		return Integer.parseInt(value.substring(PERIOD_PREFIX.length()));
	}

	public static void setPeriod(Context context, int period){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(OPT_PERIOD, PERIOD_PREFIX + period).commit();
	}

	public static int getSource(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sp.getString(OPT_SOURCE, OPT_SOURCE_DEF);
		// With nothing stored, the "S0" default yields 0.
		return Integer.parseInt(value.substring(SOURCE_PREFIX.length()));
	}

	public static void setSource(Context context, int source){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(OPT_SOURCE, SOURCE_PREFIX + source).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Returns false even after handling Home.
		return false;
	}
}
