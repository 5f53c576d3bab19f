/*
 * Shows the result screen for a solved puzzle: it loads the finished PlayGame by the id in the
 * intent and shows its move count and picture, with a name field filled from preferences. Whenever
 * the screen is paused, the cleaned name is stored, set on the game, the game is saved and handed
 * to Ranking. The ranking button opens RankingActivity. Continue, by button or Enter, closes the
 * screen, but after a stage unlock it first shows a rating dialog until RATE_APP is stored as
 * true.
 */
package nutzen.photopuzzle.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.domain.Game;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.Ranking;
import nutzen.photopuzzle.core.domain.StageController;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.Utils;

public class CompleteActivity extends SherlockActivity implements View.OnClickListener{
	private PlayGame mGame;
	
	/**
	 * Set only in onCreate when the finished stage has to unlock the next stage; continueGame
	 * reads it to decide whether to offer the rating dialog.
	 */
	private boolean unlockedMessage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.complete);

		// GAME_ID carries the PlayGame's own id, as put by PuzzleActivity.completeGame, with
		// NO_GAME as the fallback when the extra is absent.
		Intent i = getIntent();
		
		//Play Game
		mGame = PlayGame.getPlayGame(i.getLongExtra(Constants.GAME_ID, PlayGame.NO_GAME));
		
		//Movements
		((TextView)findViewById(R.id.movements)).setText(String.format(getString(R.string.num_movements), mGame.getMovements()));
		
		//User name
		EditText nameInput = (EditText)findViewById(R.id.name);
		SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
		// "YourName" is shown until a name is saved; onPause compares against the same default.
		String userName = sp.getString("USER_NAME", "YourName");
		nameInput.setText(userName);
		// Only the label is set here; KeyContinueListener does the actual handling of Enter.
		nameInput.setImeActionLabel(getString(R.string.continue_text), KeyEvent.KEYCODE_ENTER);
		
		//keyboardListener
		nameInput.setOnKeyListener(new KeyContinueListener());
		
		//Result image
		Game game = StageController.getInstance().getGame(mGame.getGameId());
		ImageView image = (ImageView)findViewById(R.id.image);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// When StageController has no game for this id, the picture is read through
		// Utils.readBitmap instead of a drawable resource.
		if(game!=null){
			image.setImageResource(game.getDrawableId());
			if(game.getStage().hasToUnlockNextStage()){
				unlockedMessage = true;
				Toast.makeText(getApplicationContext(), getString(R.string.unlock_stage), Toast.LENGTH_LONG).show();
			}
		}else{
			image.setImageBitmap(Utils.readBitmap(getApplicationContext()));
		}
		
		//Buttons
		findViewById(R.id.ranking).setOnClickListener(this);
		findViewById(R.id.cont).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		//Save user name
		EditText nameInput = (EditText)findViewById(R.id.name);
		// Ends are trimmed and both quote characters removed, so "  'x'  " becomes x.
		String userName = nameInput.getText().toString().trim();
		userName = userName.replace("\"", "");
		userName = userName.replace("'", "");
		
		SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
		String spname = sp.getString("USER_NAME", "YourName");

		// Preferences are written only for a non-empty name that differs from the stored one; an
		// empty field falls back to the stored name or "YourName", so the game never gets an empty
		// name.
		if(!userName.equals("") && !userName.equals(spname)){
			sp.edit().putString("USER_NAME", userName).commit();
		}else{
			userName = spname;
		}
		
		//PlayGame
		mGame.setName(userName);
		// This runs on every pause, not only when leaving for good, so the save and the ranking
		// send repeat each time the screen is paused.
		mGame.save();

		//Send result to ranking
		Ranking.sendGame(mGame);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.ranking){
			startActivity(new Intent(getApplicationContext(), RankingActivity.class));
			// Finishing here means Back from the ranking screen does not return to this result.
			finish();
		}else if(v.getId()==R.id.cont){
			continueGame();
		}
	}
	
	/**
	 * Quit activity and continue game
	 */
	private void continueGame(){
		SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
		// The rating prompt needs both a stage unlock on this screen and no earlier "rate now";
		// otherwise the screen just closes.
		if(unlockedMessage && !sp.getBoolean("RATE_APP", false)){
			showDialog(0);
		}else{
			finish();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
    	// There is only one dialog, so the id is ignored; dialogs created through showDialog are
    	// kept by the activity and reused.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.vote));
    	builder.setMessage(getString(R.string.vote_desc));
    	builder.setPositiveButton(getString(R.string.rate_now), new RateNowClickListener());
    	builder.setNegativeButton(getString(R.string.rate_later), new RateLaterClickListener());  
    	
    	return builder.create();
    }
	
    /**
     * Leaves RATE_APP unset, so the prompt comes back after the next unlock.
     */
    class RateLaterClickListener implements android.content.DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
    }
	
	class RateNowClickListener implements android.content.DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences sp = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
			
			// The flag is committed before the store is opened, so the prompt stays off even if
			// opening the store fails.
			sp.edit().putBoolean("RATE_APP", true).commit();
			
			String appName = getPackageName();
			
			// The market: scheme needs a store app; with no handler, ActivityNotFoundException
			// leads to the web page for the same package id.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
			}
		}
    	
    }
	
	class KeyContinueListener implements View.OnKeyListener{
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean result = false;
			
			// Only Enter is consumed; other keys return false so the EditText still receives
			// typing.
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				continueGame();
				result = true;
				break;
			}
			return result;
		}
		
	}
}
