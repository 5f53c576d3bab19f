/*
 * Hosts a running puzzle: it either starts a new PlayGame from the intent extras or loads the
 * saved one, then wraps it in a PuzzleSurface and fills the header with stage name, board size,
 * best result and move count, plus a banner ad. A static instance gives other code the live
 * activity. setMovements updates the counter, and completeGame finishes and saves the game, then
 * opens CompleteActivity with its id. The game is saved on pause and on Back, and onPause clears
 * NEW_GAME_FLAG so the same intent later loads the saved game instead of starting over.
 */
package nutzen.photopuzzle.core;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.Game;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.StageController;
import nutzen.photopuzzle.core.utils.Constants;

public class PuzzleActivity extends SherlockActivity implements Constants{
	/**
	 * Cleared in onDestroy only if it still points to this activity, so a late destroy of an older
	 * instance does not wipe a newer one.
	 */
	private static PuzzleActivity instance = null; 
	
	private PuzzleSurface mPuzzleSurface;
	EditText nameInput;
	private PlayGame mGame;
	private AdView adView;
	
	public static PuzzleActivity getContext(){
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and cleared when this activity is destroyed.
		instance = this;
		
		super.onCreate(savedInstanceState);
				
		//Show UI
		setContentView(R.layout.puzzle);

		// A new game reads LEVEL; a loaded game takes its own level below.
		int level = LEVEL_DEFAULT;
		// NO_GAME is a long and the GAME_ID extra is an int, hence the cast.
		int gameId = (int)PlayGame.NO_GAME;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		//Instance game
		if(extras == null){
			// With no extras there is nothing to start, so the saved game resumes.
			mGame = PlayGame.loadPlayGame();
		}else{
			boolean newGame = extras.getBoolean(NEW_GAME_FLAG, false);
			
			if(newGame){
				// A missing LEVEL extra reads as 0.
				level = extras.getInt(LEVEL);
				gameId = extras.getInt(GAME_ID, (int)PlayGame.NO_GAME);
				mGame = PlayGame.newPlayGame(level, gameId);
			}else{
				mGame = PlayGame.loadPlayGame();
			}
		}
		// Taking level and id from the game makes a loaded game show its own board size and best
		// result.
		level = mGame.getLevel();
		gameId = (int)mGame.getGameId();

		//PuzzleSurface
		mPuzzleSurface = new PuzzleSurface(this, mGame);
		
		String stageName = intent.getStringExtra(STAGE_NAME);
		// No stage name means a free game, labelled with R.string.free_game.
		if(stageName == null){
			stageName = getString(R.string.free_game);
		}
		((TextView)findViewById(R.id.stage_name)).setText(stageName);
		((TextView)findViewById(R.id.stage_level)).setText(level+"x"+level);
		String best = getString(R.string.best_result);
		// A free game has no stage game, and an unsolved one no result, so "-" replaces the %d
		// placeholder literally. A stage id must resolve to a game, or getBestResult throws.
		if(gameId==PlayGame.NO_GAME || !StageController.getInstance().getGame(gameId).isComplete()){
			best = best.replace("%d", "-");
		}else{
			Game game = StageController.getInstance().getGame(gameId);
			best = String.format(best, game.getBestResult());
		}
		
		((TextView)findViewById(R.id.best_result)).setText(best);
		((TextView)findViewById(R.id.movements)).setText(String.format(getString(R.string.current_movements), mGame.getMovements()));

		//Add puzzle
		((RelativeLayout)findViewById(R.id.game_layout)).addView(mPuzzleSurface);
		// Focus lets the surface receive key events.
		mPuzzleSurface.requestFocus();
		
		//AdMob
		adView = (AdView) findViewById(R.id.adMob);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	@Override
	protected void onDestroy() {
		// The ad view is released before super.onDestroy; adView stays null only if onCreate
		// stopped before it was found.
		if (adView != null) {
			adView.destroy();
		}
		if (instance == this) {
			instance = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Intent intent = getIntent();
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				// The flag is cleared and the extras are written back into the intent, so a
				// recreated activity follows the load branch of onCreate.
				extras.putBoolean(NEW_GAME_FLAG, false);
				intent.putExtras(extras);
			}
		}		
		mGame.save();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// super.onBackPressed finishes the activity, and onPause will save again.
		mGame.save();
	}
	
	/**
	 * PuzzleMenu
	 */
	@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);

	        MenuInflater inflater = getSupportMenuInflater();
	        inflater.inflate(R.menu.menu, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        super.onOptionsItemSelected(item);
	        
	        if(item.getItemId()==android.R.id.home){
	        	// Home finishes the activity but still falls through to return false.
	        	finish();
	        }else if(item.getItemId()==R.id.settings){
	        	startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
	        	return true;
	        }else if(item.getItemId()==R.id.reset){
	        	mPuzzleSurface.reset();
	        	return true;
	        }
	        
	        return false;
	    }
	    
	// GAME ACTIONS
	public void completeGame(){		
		// The game is marked finished and saved before the hand-off, because CompleteActivity
		// reloads it by id through PlayGame.getPlayGame.
		mGame.finish();
		mGame.save();

		Intent i = new Intent(getApplicationContext(), CompleteActivity.class);
		i.putExtra(GAME_ID, mGame.getId());
		startActivity(i);
		// Finishing removes the puzzle from the back stack, so Back from the result screen does
		// not return to a solved board.
		finish();
	}
	
	/**
	 * Uses the same current_movements format as onCreate, so the counter text matches from the
	 * first frame.
	 */
	public void setMovements(int movements){
		((TextView)findViewById(R.id.movements)).setText(String.format(getString(R.string.current_movements), movements));
	}
}
