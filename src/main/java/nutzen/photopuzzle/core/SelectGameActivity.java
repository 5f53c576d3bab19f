/*
 * Shows the games of one stage in a grid; the stage is chosen by the int extra "STAGE" and looked
 * up through StageController. Tapping a game reads its bitmap, prepares an intent for
 * PuzzleActivity in mIntent and hands the bitmap to an ImageThread, but the tap itself does not
 * start the puzzle. ProgressReceiver, registered only while the activity is resumed, shows a
 * loading dialog on SHOW_PROGRESS_DIALOG. On HIDE_PROGRESS_DIALOG it dismisses that dialog and
 * starts the prepared intent.
 */
package nutzen.photopuzzle.core;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.adapters.GameAdapter;
import nutzen.photopuzzle.core.background.ImageThread;
import nutzen.photopuzzle.core.domain.Stage;
import nutzen.photopuzzle.core.domain.StageController;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.Utils;

/**
 * Shows the games of a stage
 */
public class SelectGameActivity extends SherlockActivity implements View.OnClickListener, Constants {
	
	/**
	 * Rebuilt on each game tap and launched once when HIDE_PROGRESS_DIALOG arrives, so it always
	 * carries the last tapped game.
	 */
	private Intent mIntent = null;
	private AdView adView = null;

	/**
	 * Set once in onCreate; the click listener reads games and the level from it.
	 */
	private Stage mStage = null;
	
	private GridView mGrid = null;
	private GameAdapter mGameAdapter = null;
	
	private final BroadcastReceiver mReceiver = new ProgressReceiver();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_game);
        
        // Without the extra, the stage id defaults to 0.
        int stageid = this.getIntent().getIntExtra("STAGE", 0);
		mStage = StageController.getInstance().getStage(stageid);
        
		String name = getString(mStage.getNameId());
		int level = mStage.getLevel();
		
		TextView text = (TextView) findViewById(R.id.stage_name);
        text.setText(name);
        
        text = (TextView) findViewById(R.id.stage_level);
        text.setText(level + "x" + level);
        
        mGrid = (GridView) findViewById(R.id.imggrid);
        // The column width is the game_thumb dimension in pixels.
        mGrid.setColumnWidth(getColumnWidth());
        
        mGameAdapter = new GameAdapter(this, R.layout.game_icon, mStage.getGames());
        mGrid.setAdapter(mGameAdapter);
        
        mGrid.setOnItemClickListener(new GameItemClickListener());
        
        adView = (AdView) this.findViewById(R.id.adMob);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(SHOW_PROGRESS_DIALOG);
	    filter.addAction(HIDE_PROGRESS_DIALOG);
	    filter.addAction(SHOW_LEVEL_DIALOG);
	    registerReceiver(mReceiver, filter);
	    
	    // Redraws the grid from the stage's games each time the activity returns to the front.
	    mGameAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Once unregistered, broadcasts that arrive while the activity is paused never reach this
    	// receiver.
    	unregisterReceiver(mReceiver);
    }
    
    @Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		super.onDestroy();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		if (item.getItemId() == android.R.id.home) {
			this.finish();//Boton home
			
		} else if (item.getItemId() == R.id.settings) {
			startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 0);
		}
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.settings) {
			startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 0);
		}
	}
	
	public int getColumnWidth() {
		// getDimension already converts to pixels for the current screen; the cast drops the
		// fraction.
		return (int) getResources().getDimension(R.dimen.game_thumb);
	}
	
	/**
	 * Item click listener to launch new game
	 *
	 */
	class GameItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// The game is looked up by the tapped view's id, not by position, so each grid cell's
        	// view id must be its game id. The same id goes into GAME_ID, beside the stage's
        	// level, its translated name and NEW_GAME_FLAG set to true.
        	Bitmap bitmap = Utils.readBitmap(mStage.getGame(v.getId()).getDrawableId());
        	mIntent = new Intent(getApplicationContext(), PuzzleActivity.class);
			mIntent.putExtra(NEW_GAME_FLAG, true);
			mIntent.putExtra(LEVEL, mStage.getLevel());
			mIntent.putExtra(GAME_ID, v.getId());
			mIntent.putExtra(STAGE_NAME, mStage.getTranslatedName());
			
			// The thread gets the application context rather than this activity.
			new ImageThread(getApplicationContext(), bitmap).start();
        }
    }
	
	/**
	 * Progress Dialog Receiver
	 *
	 */
	class ProgressReceiver extends BroadcastReceiver {
		
		/**
		 * Keeps the dialog from the last SHOW so HIDE can dismiss it; a second SHOW dismisses the
		 * first.
		 */
		private ProgressDialog dialog;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Comparing with the constant first means an intent without an action falls through
            // both branches instead of throwing.
            if (SHOW_PROGRESS_DIALOG.equals(action)) {
            	if (dialog != null) dialog.dismiss();
            	this.dialog = ProgressDialog.show(context, "",context.getResources().getString(R.string.loading), true);
            	
            } else if (HIDE_PROGRESS_DIALOG.equals(action)) {
            	// An activity made after the tap, as on rotation, saw no SHOW and holds no intent.
            	if (dialog != null) dialog.dismiss();
            	if (mIntent != null) startActivityForResult(mIntent, 0);
            	// Cleared after launch, so a later HIDE with no new tap starts nothing.
            	mIntent = null;
            }
        }
    }
	
}
