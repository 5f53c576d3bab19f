/*
 * Lists the stages, and three buttons start a puzzle from a gallery image, from a camera photo, or
 * from the saved game. Tapping an available stage opens SelectGameActivity with the stage id in
 * the "STAGE" extra. onActivityResult passes a picked or taken image to an ImageThread and
 * prepares mIntent for PuzzleActivity with NEW_GAME_FLAG set. The puzzle starts only after a
 * SHOW_LEVEL_DIALOG broadcast opens the level dialog and the user picks a level, which
 * LevelDialogClickListener adds to mIntent before launching it. ProgressReceiver listens only
 * while the activity is resumed.
 */
package nutzen.photopuzzle.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileNotFoundException;

import nutzen.photopuzzle.R;
import nutzen.photopuzzle.core.adapters.StageAdapter;
import nutzen.photopuzzle.core.background.ImageThread;
import nutzen.photopuzzle.core.domain.PlayGame;
import nutzen.photopuzzle.core.domain.Stage;
import nutzen.photopuzzle.core.domain.StageController;
import nutzen.photopuzzle.core.utils.Constants;
import nutzen.photopuzzle.core.utils.Utils;

/**
 * Lists the stages and lets the user play with an own photo
 */
public class SelectStageActivity extends SherlockActivity implements View.OnClickListener, Constants {
	
	/**
	 * Holds the puzzle intent built in onActivityResult until a level is chosen; while it is null,
	 * a level choice starts nothing.
	 */
	private Intent mIntent = null;
	private AdView adView = null;

	private ListView mList = null;
	private StageAdapter mAdapter = null;
	
	private final BroadcastReceiver mReceiver = new ProgressReceiver();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.select_stage);
        
        //Set listeners
        findViewById(R.id.choosephoto).setOnClickListener(this);
        findViewById(R.id.makephoto).setOnClickListener(this);
        findViewById(R.id.cont).setOnClickListener(this);
        
        mAdapter = new StageAdapter(this, R.layout.stage_row, StageController.getInstance().getStages());
        
        mList = (ListView) findViewById(R.id.stages);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new StageItemClickListener());
        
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
	    
	    // Rebuilds the rows from the stages each time the activity returns to the front.
	    mAdapter.notifyDataSetInvalidated();
	    mList.invalidate();
    }

    @Override
    protected void onPause() {
    	super.onPause();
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
		if(v.getId() == R.id.choosephoto) {
			// Picking alone leaves the field mIntent unchanged until onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		    intent.setType("image/*");
		    // The request code PICK_FILE routes the result to the gallery branch of
		    // onActivityResult.
		    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.choosephoto)), PICK_FILE); 
			
		} else if(v.getId() == R.id.makephoto) {
			// The camera app is given no output location, so the photo comes back as a small
			// bitmap in the result's "data" extra, which onActivityResult reads.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICK_CAMERA);
			
		} else if(v.getId() == R.id.cont && PlayGame.continuePlayGame() != PlayGame.NO_GAME){
			startActivity(new Intent(getApplicationContext(), PuzzleActivity.class));
			
		} else if(v.getId() == R.id.settings) {
			startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 0);
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent imagedReturned) { 
	    super.onActivityResult(requestCode, resultCode, imagedReturned);
	    
	    Bitmap bitmap = null;
	    
	    // Without returned data, or for a result other than RESULT_OK, nothing is started and
	    // mIntent keeps its previous value.
	    if(imagedReturned != null) {
	    	if (resultCode == RESULT_OK && requestCode == PICK_FILE) {  
	        	Uri selectedImage = imagedReturned.getData();
			    String[] projection = { MediaStore.Images.Media.DATA };
		
			    // managedQuery ties the cursor to the activity's lifecycle, so it is not closed
			    // here; if the query gives no cursor, the pick is dropped without any message.
			    Cursor cursor = managedQuery(selectedImage, projection, null, null, null);
		    	if(cursor != null) {
			    	// The DATA column holds the image's file path. A provider without one gives the
			    	// image's content, which is stored as the puzzle image and read from there.
			    	int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			    	String filePath = (column_index >= 0 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
			    	if (filePath != null) {
			    		bitmap = Utils.readBitmap(filePath);
			    	} else {
			    		try {
			    			Utils.writeInputStream(getApplicationContext(), getContentResolver().openInputStream(selectedImage));
			    		} catch (FileNotFoundException e) {
			    			// If the content cannot be opened, the method returns before starting
			    			// ImageThread or preparing mIntent.
			    			return;
			    		}
			    	}
			    	
			    	// In the stream branch, bitmap is still null at this point, so the thread gets
			    	// no bitmap.
			    	new ImageThread(getApplicationContext(), bitmap).start();
				    
			    	mIntent = new Intent(getApplicationContext(), PuzzleActivity.class);
				    mIntent.putExtra(NEW_GAME_FLAG, true);
		    	} 
	        }
	
	        if (resultCode == RESULT_OK && requestCode == PICK_CAMERA) {  
	        	// The camera branch needs no cursor; the two request-code checks are separate, but
	        	// at most one can match.
	        	bitmap = (Bitmap)imagedReturned.getExtras().get("data");
			    	
			    new ImageThread(getApplicationContext(), bitmap).start();
				    
			    mIntent = new Intent(getApplicationContext(), PuzzleActivity.class);
			    mIntent.putExtra(NEW_GAME_FLAG, true);
			}
	    }
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_CHOOSE_LEVEL builds a dialog; for any other id, dialog stays null and
        // nothing is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = null;
        
        switch(id) {
        	case DIALOG_CHOOSE_LEVEL:
        		builder.setTitle(R.string.level);
        		builder.setItems(R.array.levels, new LevelDialogClickListener());
        		dialog = builder.create();
        		break;
        }
        
        return dialog;
	}
	
	public int getColumnWidth() {
		int width=100;
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Maps screen density to a pixel width: 150 for medium, 200 for high and 100 for every
		// other density.
		switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_MEDIUM:
				width = 150;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				width = 200;
				break;
			default:
				width = 100;
				break;
		}
		return width;
	}
	
	/**
	 * Item click listener to open the games of a stage
	 *
	 */
	class StageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// Looks the stage up by the tapped view's id, which is also passed on as "STAGE", so
        	// row views must carry their stage id; taps on a stage whose available() is false are
        	// ignored.
        	Stage stage = StageController.getInstance().getStage(v.getId());
        	
        	if(stage.available()) {
        		Intent intent = new Intent(getApplicationContext(), SelectGameActivity.class);
        		intent.putExtra("STAGE", v.getId());
        		startActivity(intent);
        	}
        }
    }
	
	/**
	 * Progress Dialog Receiver
	 *
	 */
	class ProgressReceiver extends BroadcastReceiver {
		
		private ProgressDialog dialog;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (SHOW_PROGRESS_DIALOG.equals(action)) {
            	// Each SHOW replaces the stored reference, and a HIDE is ignored until some SHOW
            	// has stored a dialog.
            	this.dialog = ProgressDialog.show(context, "",context.getResources().getString(R.string.loading), true);
            	
            } else if (HIDE_PROGRESS_DIALOG.equals(action) && dialog != null) {
            	dialog.dismiss();
            	
            } else if (SHOW_LEVEL_DIALOG.equals(action)) {
            	// The level dialog opens on this broadcast rather than directly from
            	// onActivityResult, so the level is asked for only when SHOW_LEVEL_DIALOG is sent.
            	showDialog(DIALOG_CHOOSE_LEVEL);
            }
        }
    }
	
	
	class LevelDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int select) {
			if(mIntent != null) {
				// Utils.positionToLevel turns the tapped position into a level before it is added
				// under LEVEL.
				mIntent.putExtra(LEVEL, Utils.positionToLevel(select));
				startActivityForResult(mIntent, 0);
			}
        }
    }
	
}
