/*
 * Shows the settings screen built from the settings XML and offers static readers for the hint,
 * line and colour preferences, all kept in the default shared preferences. Clicking either colour
 * preference opens an AmbilWarnaDialog seeded with the saved colour, and confirming writes the
 * chosen colour back through the matching setter. The colour readers fill their defaults from
 * resources once and cache them in static fields.
 */
package nutzen.photopuzzle.core;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.ambilwarna.AmbilWarnaDialog;
import nutzen.photopuzzle.core.utils.Utils;

public class SettingsActivity extends SherlockPreferenceActivity  {

	private static final String	OPT_HINTS					= "showhints";
	private static final boolean	OPT_HINTS_DEF				= true;
	private static final String	OPT_LINES					= "showlines";
	private static final boolean	OPT_LINES_DEF				= true;
	private static final String	OPT_COLOR_BG				= "colorbg";
	private static final String	OPT_COLOR_HINTS				= "colorhints";

	// -1 means the default is loaded from resources on first use
	private static int				OPT_COLOR_BG_DEF			= -1;
	private static int				OPT_COLOR_HINTS_DEF			= -1;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, since those look up keys defined in this
        // XML.
        addPreferencesFromResource(R.xml.settings);
        
        // Each colour preference gets its own listener, told by id which setting it edits.
        findPreference(OPT_COLOR_BG).setOnPreferenceClickListener(new ColorListener(getApplicationContext(), ColorListener.BG_COLOR));
        findPreference(OPT_COLOR_HINTS).setOnPreferenceClickListener(new ColorListener(getApplicationContext(), ColorListener.HINTS_COLOR));
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

	public static boolean showHints(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_HINTS, OPT_HINTS_DEF);
	}

	public static boolean showLines(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_LINES, OPT_LINES_DEF);
	}	
	
	public void setColorBackground(int color){
		// commit() writes synchronously, so a following getColorBackground read already sees the
		// new value.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(OPT_COLOR_BG, color).commit();
	}
	
	public void setColorHints(int color){
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(OPT_COLOR_HINTS, color).commit();
	}
	
	public static int getColorBackground(Context context) {
		if(OPT_COLOR_BG_DEF == -1){
			// Loaded through Utils.getContext() rather than the passed context, so that context
			// must be available before the first call.
			OPT_COLOR_BG_DEF = Utils.getContext().getResources().getColor(R.color.game_background);
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_COLOR_BG, OPT_COLOR_BG_DEF);
	}
	
	public static int getColorHints(Context context) {
		if(OPT_COLOR_HINTS_DEF == -1){
			OPT_COLOR_HINTS_DEF = Utils.getContext().getResources().getColor(R.color.game_hint);
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_COLOR_HINTS, OPT_COLOR_HINTS_DEF);
	}
	
	/**
	 * Inner (non-static) so onOk can call the activity's setters and the dialog can use the
	 * activity as its context.
	 */
	class ColorListener implements Preference.OnPreferenceClickListener{
		public static final int MOVS_COLOR = 1;
		public static final int BG_COLOR = 2;
		public static final int HINTS_COLOR = 3;
		Context context;
		private int id;
		
		public ColorListener(Context ctx, int id) {
			this.context = ctx;
			this.id = id;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The dialog opens on the colour now saved for this listener's setting.
			final AmbilWarnaDialog dialog = new AmbilWarnaDialog(SettingsActivity.this, id == HINTS_COLOR ? getColorHints(context) : getColorBackground(context), 
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
	        	@Override
	        		public void onOk(AmbilWarnaDialog dialog, int color) {
	        			// Only BG_COLOR and HINTS_COLOR store anything; any other id, MOVS_COLOR
	        			// included, leaves the preferences unchanged.
	        			if(id == BG_COLOR){
	        				setColorBackground(color);
	        			}else if( id == HINTS_COLOR){
	        				setColorHints(color);
	        			}
	        		}  
	        	@Override
	        	   public void onCancel(AmbilWarnaDialog dialog) {
	                   // cancel was selected by the user
	               }       
	       
			});		
			dialog.show();    

			return true;
			
		}
		
	}


	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		super.onOptionsItemSelected(item);
		// The home (up) button closes this screen; other items only reach the super call above.
		switch (item.getItemId()) { 
        	case android.R.id.home:
            	this.finish();
            break;
		}
		return false;
	}
	
}
